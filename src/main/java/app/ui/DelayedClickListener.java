package app.ui;

import android.os.Handler;
import android.view.View;

import app.clinic.model.ServerCountry;

public class DelayedClickListener implements View.OnClickListener
{
    public final CountryAdapter presenter;
    public final ServerCountry setting;

    public DelayedClickListener(CountryAdapter presenter, ServerCountry setting)
    {
        this.presenter = presenter;
        this.setting = setting;
    }

    @Override
    public void onClick(View view)
    {
        presenter.selectedCountry = setting.countryName;
        presenter.listener.onSelect();
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // This reads the shared field when the task runs, not this row's setting, so two
                // clicks within 500 ms both route to the country picked last.
                presenter.router.onResult(presenter.selectedCountry);
            }
        }, 500);
    }
}
