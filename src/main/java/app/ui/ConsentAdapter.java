/*
 * Binds the consent list to switch rows and keeps it in step with the profile. Each toggle writes
 * agreed or disagreed into the ConsentInfo and saves it through DataManager. A local broadcast
 * carrying the userinfo command later refills the list from the stored consents and redraws every
 * row. The field is the list passed in, so clear and addAll change the caller's list too.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlevio.fenlevio.R;

import java.util.List;

import app.clinic.model.ConsentInfo;
import app.clinic.model.DataManager;
import app.ui.fragments.ConsentDialogFragment;

/**
 * One row per stored consent with a switch. Switching saves the consent to the profile; tapping
 * the row shows the consent text read-only. The receiver is registered here and unregistered by
 * the owning fragment.
 */
public class ConsentAdapter extends RecyclerView.Adapter<ConsentAdapter.ViewHolder> {

    public final List<ConsentInfo> consents;
    public final AppCompatActivity context;
    public final FragmentManager fragmentManager;

    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // After a save the profile is fetched again, and its consents replace the shown ones.
            if ("userinfo".equals(intent.getStringExtra("command"))) {
                // Clearing and then refilling from consentsByType.values() puts the rows in that
                // map's iteration order. The full notifyDataSetChanged rebinds every row, which
                // resets each switch through onBindViewHolder.
                consents.clear();
                consents.addAll(DataManager.getInstance(context).stats.consentsByType.values());
                notifyDataSetChanged();
            }
        }
    };

    /**
     * Caches the title and switch of one consent_list_item row, so binding does not look them up
     * again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final SwitchCompat toggle;

        public ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.consent_item_title);
            toggle = view.findViewById(R.id.consent_item_switch);
        }
    }

    public ConsentAdapter(List<ConsentInfo> consents, AppCompatActivity context, FragmentManager fragmentManager) {
        this.consents = consents;
        this.context = context;
        this.fragmentManager = fragmentManager;
        // Only the local broadcast named here reaches the receiver; its command extra then decides
        // whether anything changes.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
                new IntentFilter("newDataReceivedFromServer"));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.consent_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Made final so the listeners below can capture it. They act on the consent bound at this
        // position, not on whatever the row shows later.
        final ConsentInfo consent = consents.get(position);
        holder.title.setText(consent.buildDialogText(context).privacyTitle);

        // The listener is removed first, so showing the stored state of a reused row saves nothing.
        holder.toggle.setOnCheckedChangeListener(null);
        // The switch is on only for the exact text agreed; any other stored value, including
        // disagreed, shows it off.
        holder.toggle.setChecked(consent.consent.equals("agreed"));
        holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The object is changed in place before saving, so the list holds the new state
                // even before the refreshed profile arrives.
                consent.consent = isChecked ? "agreed" : "disagreed";
                DataManager.getInstance(context).stats.saveConsent(context, consent);
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putParcelable("consent", consent);
                args.putBoolean("view_only", true);
                ConsentDialogFragment dialog = new ConsentDialogFragment();
                dialog.setArguments(args);
                dialog.show(fragmentManager, "Consent Dialog");
            }
        });
    }

    @Override
    public int getItemCount() {
        return consents.size();
    }
}
