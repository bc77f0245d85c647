/*
 * Starts a FileDownloadTask each time the view is created. The task gets the app cache directory,
 * the "URL" argument and the file name "terms_pdf_file", with this fragment as its callback. If
 * the download succeeds, onFileLoaded gives the file to the PDFView held in pdfView. If it fails,
 * onLoadFailed shows a long toast about a server or connection problem.
 */
package app.ui.legal;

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

/**
 * Shows the terms and conditions: the PDF at the "URL" argument is downloaded to the cache and
 * shown.
 */
public class TermsFragment extends Fragment implements DownloadCallback {

    public PDFView pdfView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_terms, container, false);
        pdfView = root.findViewById(R.id.terms_pdf_view);

        // The result comes back through onFileLoaded or onLoadFailed.
        new FileDownloadTask(getActivity().getApplicationContext().getCacheDir(), this)
                .execute(getArguments().getString("URL"), "terms_pdf_file");
        return root;
    }

    @Override
    public void onFileLoaded(File file) {
        // The download can finish after the screen was left; the file is then not shown.
        if (isAdded()) {
            pdfView.fromFile(file).load();
        }
    }

    @Override
    public void onLoadFailed() {
        // isAdded guards getActivity() and getResources(), both of which need the fragment to be
        // attached to an activity.
        if (isAdded()) {
            Toast.makeText(getActivity().getApplicationContext(),
                    getResources().getText(R.string.server_or_internet_problem), Toast.LENGTH_LONG).show();
        }
    }
}
