package app.ui;

import android.os.Handler;
import android.view.View;

import app.clinic.model.ServerCountry;

public class DelayedClickListener implements View.OnClickListener
{
    public final CountryAdapter adapter;
    public final ServerCountry country;

    public DelayedClickListener(CountryAdapter adapter, ServerCountry country)
    {
        this.adapter = adapter;
        this.country = country;
    }

    @Override
    public void onClick(View view)
    {
        adapter.selectedCountry = country.countryName;
        adapter.listener.onSelect();
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // This reads the shared field when the task runs, not this row's country, so two
                // clicks within 500 ms both route to the country picked last.
                adapter.router.onResult(adapter.selectedCountry);
            }
        }, 500);
    }
}
