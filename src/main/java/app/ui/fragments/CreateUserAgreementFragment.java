/*
 * Builds the agreement step of account creation: a downloaded terms PDF, a privacy policy shown in
 * a web view or the PDF view, three approval checkboxes, an optional guardian email and a Next
 * button. The checkboxes and the email are cleared each time the view is built, and Next starts
 * disabled. onStart enables Next only when all three boxes are checked. validateForm fills the
 * caller's form map and returns an error message or null.
 */
package app.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.clinic.model.ConsentInfo;
import app.network.DownloadCallback;
import app.network.FileDownloadTask;
import com.fenlevio.fenlevio.R;
import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;
import java.util.Map;
import common.util.helper.AppHelper;

public class CreateUserAgreementFragment extends Fragment implements DownloadCallback {

	public Button nextButton = null;

	public EditText guardianEmail = null;
	public View guardianInfo = null;
	public View guardianInfoSecond = null;

	/**
	 * Nothing in this class sets it; callers change it and then call updateGuardianVisibility so
	 * the guardian fields follow.
	 */
	public boolean needsGuardian = false;

	public CheckBox eulaApprovalCheck = null;
	public CheckBox privacyApprovalCheck = null;
	public CheckBox updateApprovalCheck = null;

	public PDFView pdfView;
	public WebView webView;

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_create_user_step_agreement,
				container, false);

		pdfView = v.findViewById(R.id.user_eula_pdf_view);
		webView = v.findViewById(R.id.user_privacy_policy_web_view);

		// The download starts as soon as the view is built. Its result comes back later through
		// onFileLoaded or onLoadFailed.
		FileDownloadTask fileDownloadTask =
				new FileDownloadTask(getActivity().getApplicationContext().getCacheDir(), this);
		fileDownloadTask.execute("https://docs.vendor.example/docs/gtc.pdf", "eula_pdf_file");

		nextButton = (Button) v.findViewById(R.id.btn_next_user_create_step_agreement);

		guardianInfo = v.findViewById(R.id.guardian_info);
		guardianInfoSecond = v.findViewById(R.id.guardian_info_2);
		eulaApprovalCheck = (CheckBox) v.findViewById(R.id.user_eula_approval_check);
		privacyApprovalCheck = (CheckBox) v.findViewById(R.id.user_privacy_approval_check);
		updateApprovalCheck = (CheckBox) v.findViewById(R.id.user_receive_update_check);

		guardianEmail = (EditText) v.findViewById(R.id.guardian_email);

		updateGuardianVisibility();

		if (eulaApprovalCheck != null) eulaApprovalCheck.setChecked(false);
		if (privacyApprovalCheck != null) privacyApprovalCheck.setChecked(false);
		if (updateApprovalCheck != null) updateApprovalCheck.setChecked(false);

		if (guardianEmail != null) guardianEmail.setText("");

		setNextEnabled(false);

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Every checkbox has to exist and be checked; a missing one keeps Next disabled.
		setNextEnabled(eulaApprovalCheck != null && privacyApprovalCheck != null && updateApprovalCheck != null &&
				eulaApprovalCheck.isChecked() && privacyApprovalCheck.isChecked() && updateApprovalCheck.isChecked());
	}

	public final void updateGuardianVisibility() {
		// Both guardian views share one visibility, so they show or hide together.
		int visibility = this.needsGuardian ? View.VISIBLE : View.GONE;
		if (guardianInfo != null) {
			guardianInfo.setVisibility(visibility);
		}
		if (guardianInfoSecond != null) {
			guardianInfoSecond.setVisibility(visibility);
		}
	}

	public String validateForm(Map<String, Object> form) {
		boolean anyFieldEmpty = false;

		Context applicationContext = getActivity().getApplicationContext();

		// A non-empty email is stored whether or not a guardian is needed, while an empty one
		// counts as an error only when needsGuardian is set. Example: with needsGuardian true and
		// an empty field, the field is marked and the "no fields can be empty" message is
		// returned.
		if (guardianEmail.getText().toString().compareTo("") != 0)
			form.put("guardianemail", "" + guardianEmail.getText());
		else if (needsGuardian) {
			boolean emailEmpty = guardianEmail.getText().toString().equalsIgnoreCase("");
			AppHelper.setFieldError(applicationContext, guardianEmail, emailEmpty);
			anyFieldEmpty = anyFieldEmpty || emailEmpty;
		}

		// The marketing consent is always added, as "agreed" when the update box is checked and
		// "disagreed" otherwise, even when the method then returns an error.
		ConsentInfo marketingConsent = new ConsentInfo("marketing", false,
				updateApprovalCheck.isChecked() ? "agreed" : "disagreed", "");

		form.put("consents", new ConsentInfo[] { marketingConsent });

		if (anyFieldEmpty) {
			return getResources().getString(R.string.no_fields_can_be_empty);
		}
		else {
			return null;
		}
	}

	public void setNextEnabled(Boolean nextEnabled) {
		if (nextButton != null) {
			nextButton.setEnabled(nextEnabled);
		}
	}


	@Override
	public void onFileLoaded(File pdfFile) {
		// The download can finish after the user has left, in which case the PDF is not loaded
		// into a view that is going away.
		if (getActivity() == null || getActivity().isFinishing() || isDetached()) {
			return;
		}

		pdfView.fromFile(pdfFile)
			.load();
	}

	@Override
	public void onLoadFailed() {
		// Posting to the main looper puts the toast on the UI thread, whatever thread reports the
		// failure.
		Handler mainThread = new Handler(Looper.getMainLooper());
		mainThread.post(new Runnable() {
			@Override
			public void run() {
				// The user may have left the screen meanwhile; then there is no one to tell.
				if (getActivity() == null) {
					return;
				}
				Toast.makeText(
						getActivity().getApplicationContext(),
						getResources().getText(R.string.server_or_internet_problem), Toast.LENGTH_LONG)
					.show();
			}
		});
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void showPrivacyPolicy(Boolean show, Boolean international) {
		// The international case shows the web page; otherwise the PDF view is shown with whatever
		// the download loaded into it. Hiding blanks the web page and hides both views.
		if (show) {
			if (international) {
				webView.loadUrl("https://www.vendor-group.example/privacy/");
				webView.setVisibility(View.VISIBLE);
			}
			else {
				pdfView.setVisibility(View.VISIBLE);
			}
		}
		else {
			webView.loadUrl("about:blank");
			webView.setVisibility(View.GONE);
			pdfView.setVisibility(View.GONE);
		}
	}
}
