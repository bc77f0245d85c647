/*
 * Shows one consent as a full-screen dialog, built from the ConsentInfo and the view-only flag
 * passed in its arguments. URL spans in the text are swapped for LinkSpan objects so the links can
 * be tapped. In answer mode, the agree and disagree buttons write "agreed" or "disagreed" into the
 * consent, store it in the profile's consentsByType under the consent's name, and close the
 * dialog. Whenever the fragment is destroyed, answered or not, it sends a local "consentUpdated"
 * broadcast.
 */
package app.ui.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.clinic.model.ConsentInfo;
import app.clinic.model.DataManager;
import app.clinic.model.UserProfile;
import app.client.core.util.LinkSpan;
import com.fenlevio.fenlevio.R;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ConsentDialogFragment extends DialogFragment implements View.OnClickListener {

    public ConsentInfo consent;
    public UserProfile userData;
    public boolean viewOnly;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The arguments bundle must carry a "consent" parcelable, because onCreateView
        // dereferences it; a missing "view_only" reads as false.
        consent = args.getParcelable("consent");
        viewOnly = args.getBoolean("view_only");
        DataManager dataManager = DataManager.getInstance(getActivity());
        // The profile reference is taken once here, and saveConsentAndDismiss writes into this
        // same object, the one that was DataManager's stats at creation.
        userData = dataManager.stats;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_consent_dialog, container, false);

        TextView title = (TextView) v.findViewById(R.id.consent_title);

        ConsentInfo.ConsentDialogText dialogText = consent.buildDialogText(getActivity());

        title.setText(dialogText.title);

        TextView text = (TextView) v.findViewById(R.id.consent_text);
        text.setText(dialogText.text);

        TextView question = (TextView) v.findViewById(R.id.consent_question);

        // Make spans clickable in TextView
        SpannableString sp = new SpannableString(text.getText());
        // Each URLSpan keeps its start and end but is replaced by a LinkSpan for the same URL, and
        // the rebuilt text is set back. The movement method set below is what lets the TextView
        // deliver the taps.
        URLSpan[] spans = sp.getSpans(0, sp.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = sp.getSpanStart(span);
            int end = sp.getSpanEnd(span);
            sp.removeSpan(span);
            sp.setSpan(new LinkSpan(span.getURL()), start, end, 0);
        }
        text.setText(sp);

        Button agreeButton = (Button) v.findViewById(R.id.consent_agree_button);
        Button disagreeButton = (Button) v.findViewById(R.id.consent_disagree_button);

        // In view-only mode no click listener is attached, so onClick can never record an answer.
        if (this.viewOnly) {
            question.setVisibility(View.GONE);
            agreeButton.setVisibility(View.GONE);
            disagreeButton.setVisibility(View.GONE);
        } else {
            question.setVisibility(View.VISIBLE);
            agreeButton.setVisibility(View.VISIBLE);
            disagreeButton.setVisibility(View.VISIBLE);

            question.setText(dialogText.question);
            agreeButton.setText(dialogText.agreeLabel);
            agreeButton.setOnClickListener(this);
            disagreeButton.setText(dialogText.disagreeLabel);
            disagreeButton.setOnClickListener(this);
        }

        text.setMovementMethod(LinkMovementMethod.getInstance());

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Intent refresh = new Intent("consentUpdated");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(refresh);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // MATCH_PARENT on both sides makes the dialog window fill the screen; this needs the
            // window to exist, hence it is done in onStart.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(width, height);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back never closes the dialog and only shows a hint. Together with setCancelable(false),
        // an answer is required.
        // A view-only dialog asks for no answer and has no buttons, so there Back closes it.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                if (viewOnly) {
                    ConsentDialogFragment.this.dismiss();
                    return;
                }
                Toast.makeText(getContext(), "Please provide an answer", Toast.LENGTH_SHORT).show();
            }
        };
        Window window = dialog.getWindow();
        if (window != null) {
            // requestFeature must be called before the dialog's content is set, so the title bar
            // is removed here, at creation.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.setCancelable(false);
        return dialog;
    }

    public void saveConsentAndDismiss() {
        // Replaces any earlier answer stored under the same consent name.
        userData.consentsByType.put(consent.name, consent);
        dismiss();
    }

    @Override
    public void onClick(View view) {
        // Only the two answer buttons are wired to this listener; any other id does nothing.
        switch (view.getId()) {
            case R.id.consent_agree_button:
                consent.consent = "agreed";
                saveConsentAndDismiss();
                break;
            case R.id.consent_disagree_button:
                consent.consent = "disagreed";
                saveConsentAndDismiss();
                break;
        }
    }
}
