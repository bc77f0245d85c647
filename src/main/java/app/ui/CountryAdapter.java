/*
 * Backs a RecyclerView with one row per entry of Constants.countryCodes, copied once into a list
 * in the map's iteration order when the adapter is built. onBindViewHolder fills each row's flag
 * and label from resource ids and marks the row activated when its country matches
 * selectedCountry. Each bind attaches a new DelayedClickListener that holds this adapter and the
 * row's country. listener lets that click path ask for a full redraw, which re-runs the activated
 * check on every row.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenlevio.fenlevio.R;

import java.util.ArrayList;
import java.util.List;

import app.clinic.model.ResultListener;
import app.clinic.model.ServerCountry;
import app.constants.Constants;

/**
 * Lists the server countries. A tapped row is marked as selected and, through
 * DelayedClickListener, its country code is handed to the router.
 */
public class CountryAdapter extends RecyclerView.Adapter<CountryAdapter.CountryHolder> {

    public interface SelectListener {
        void onSelect();
    }

    public final Context context;
    public final ResultListener router;
    /**
     * This is a snapshot, so entries added to countryCodes later never appear, and adapter
     * positions index this list.
     */
    public final List<ServerCountry> countries = new ArrayList<>(Constants.countryCodes.values());
    public String selectedCountry;
    // Redraws the rows so the tapped one shows as selected while the choice is routed.
    public final SelectListener listener = this::notifyDataSetChanged;

    public CountryAdapter(Context context, ResultListener router) {
        this.context = context;
        this.router = router;
    }

    public static class CountryHolder extends RecyclerView.ViewHolder {
        public final ImageView flag;
        public final TextView label;

        public CountryHolder(View row) {
            super(row);
            flag = row.findViewById(R.id.country_row_flag);
            label = row.findViewById(R.id.country_row_label);
        }
    }

    @Override
    public CountryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CountryHolder(LayoutInflater.from(context).inflate(R.layout.item_country, parent, false));
    }

    @Override
    public void onBindViewHolder(CountryHolder holder, int position) {
        ServerCountry country = countries.get(position);
        holder.flag.setImageResource(country.imageResourceId);
        holder.label.setText(country.labelResourceId);
        // A null selectedCountry activates no row. The comparison uses countryName, so
        // selectedCountry must hold a value in that same form.
        holder.itemView.setActivated(country.countryName.equals(selectedCountry));
        holder.itemView.setOnClickListener(new DelayedClickListener(this, country));
    }

    @Override
    public int getItemCount() {
        return countries.size();
    }
}
