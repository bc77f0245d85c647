/*
 * Downloads a PDF from the URL in the fragment arguments into the app cache directory and shows it
 * in a PDF view, with a wait dialog up during the download. onCreate reads the URL. onCreateView
 * builds and shows the dialog and starts a FileDownloadTask with this fragment as its
 * DownloadCallback. The task then calls back onFileLoaded or onLoadFailed. Both callbacks dismiss
 * the dialog only while its owner activity is still alive.
 */
package app.ui.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.network.DownloadCallback;
import app.network.FileDownloadTask;
import com.fenlevio.fenlevio.R;
import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;

public class InstructionsFragment extends Fragment implements DownloadCallback {

    public PDFView pdfView;
    public String url;
    public ProgressDialog progressDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getArguments().getString("URL");
    }

    @Override
    @SuppressLint({"SetTextI18n", "SetJavaScriptEnabled"})
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dialog is created per view and kept in a field so onDestroyView and both callbacks
        // can dismiss it. setCancelable(false) stops a back press from closing it before the
        // download ends.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setOwnerActivity(getActivity());
        progressDialog.setTitle(getActivity().getString(R.string.app_name));
        progressDialog.setMessage(getActivity().getString(R.string.wait));
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);

        View root = inflater.inflate(R.layout.fragment_meter_instructions, container, false);
        // The dialog is shown only on a live activity window; the download below starts either
        // way.
        if (progressDialog.getOwnerActivity() != null
                && !progressDialog.getOwnerActivity().isFinishing()
                && !progressDialog.getOwnerActivity().isDestroyed()) {
            progressDialog.show();
        }
        pdfView = root.findViewById(R.id.pdf_view);

        FileDownloadTask task =
                new FileDownloadTask(getActivity().getApplicationContext().getCacheDir(), this);
        // The task gets the URL and a fixed name, and reports back through this fragment's two
        // callbacks.
        task.execute(new String[]{url, "instruction_file"});

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The screen goes before the download ends: its wait dialog goes with it.
        progressDialog.dismiss();
    }

    @Override
    public void onFileLoaded(File file) {
        if (progressDialog.getOwnerActivity() != null
                && !progressDialog.getOwnerActivity().isFinishing()
                && !progressDialog.getOwnerActivity().isDestroyed()) {
        progressDialog.dismiss();
        }

        // The PDF is loaded only while the host activity exists, is not finishing, and the fragment
        // is not detached.
        if (getActivity() != null && !getActivity().isFinishing() && !isDetached()) {
            pdfView.fromFile(file).load();
        }
    }

    @Override
    public void onLoadFailed() {
        if (progressDialog.getOwnerActivity() != null
                && !progressDialog.getOwnerActivity().isFinishing()
                && !progressDialog.getOwnerActivity().isDestroyed()) {
            progressDialog.dismiss();
        }

        // On failure only a long toast is shown, and the PDF view stays empty. A screen the user
        // has left shows nothing.
        if (getActivity() == null) {
            return;
        }
        Toast.makeText(getActivity().getApplicationContext(),
                getResources().getText(
                        R.string.server_or_internet_problem),
                Toast.LENGTH_LONG).show();
    }
}
