/*
 * Inflates the notice layout and points its WebView at the "URL" argument each time the view is
 * created. The fragment must be given an arguments bundle: without one getArguments() returns null
 * and creating the view throws NullPointerException.
 */
package app.ui.legal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.fenlevio.fenlevio.R;

/**
 * Shows the privacy notice: the page at the "URL" argument in a WebView.
 */
public class PrivacyNoticeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_privacy_notice, container, false);
        WebView webView = root.findViewById(R.id.privacy_notice_web_view);
        webView.loadUrl(getArguments().getString("URL"));
        return root;
    }
}
