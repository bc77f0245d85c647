/*
 * Shows the about screen: a version line made from a localized label and a fixed version number,
 * plus a logo that depends on the profile's country. A click sends an app-local
 * "aboutScreenToggle" broadcast with command "hide", and whatever listens for that action closes
 * the screen.
 */
package app.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenlevio.fenlevio.R;

import app.clinic.model.DataManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.content.res.ResourcesCompat;

public class AboutFragment extends Fragment implements View.OnClickListener {

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        TextView versionTV = (TextView)view.findViewById(R.id.app_version_about);
        // The version number is a fixed literal joined after the localized label, so each release
        // needs it changed here. This string concatenation is why SetTextI18n is suppressed.
        versionTV.setText(getActivity().getApplicationContext().getString(R.string.active_version_info) +
        " " + "1.11.2");

        Context context = getActivity();
        DataManager dataManager = DataManager.getInstance(context);
        // The logo is replaced only when the profile's country equals "sa" exactly. Any other
        // value keeps the layout's default logo.
        if(dataManager.stats.country.equals("sa")) {
            ImageView image = view.findViewById(R.id.logo);
            // Passing a null theme loads the drawable without resolving theme attributes.
            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.diasendbyglooko_mobile_copy, null);
            image.setImageDrawable(drawable);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        Intent i = new Intent("aboutScreenToggle");
        i.putExtra("command", "hide");
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(i);
    }


}
