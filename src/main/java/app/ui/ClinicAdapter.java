/*
 * ListView adapter over a public mutable list that callers fill directly. It never notifies by
 * itself, so whoever changes clinics must call notifyDataSetChanged. Rows reuse convertView when
 * one is given and inflate clinic_list_item otherwise.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenlevio.fenlevio.R;

import java.util.ArrayList;
import java.util.List;

import app.clinic.model.ClinicInfo;

/**
 * Rows of the clinics the user shares data with: the clinic ID and its description.
 */
public class ClinicAdapter extends BaseAdapter {

    public final List<ClinicInfo> clinics = new ArrayList<>();
    public final LayoutInflater inflater;

    public ClinicAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return clinics.size();
    }

    @Override
    public Object getItem(int position) {
        return clinics.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item ID, so IDs do not stay stable when the list changes
        // order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflating with the parent but attachToRoot false gives the row the parent's layout
        // params without adding it to the parent.
        View view = convertView != null ? convertView
                : inflater.inflate(R.layout.clinic_list_item, parent, false);
        ClinicInfo clinic = clinics.get(position);
        ((TextView) view.findViewById(R.id.clinic_item_id)).setText(clinic.clinicId);
        // A clinic added on this device has no description until the profile is fetched again.
        ((TextView) view.findViewById(R.id.clinic_item_description)).setText(clinic.clinicDescription);
        return view;
    }
}
