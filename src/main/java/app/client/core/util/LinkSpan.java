/*
 * A clickable span holding a URL. Tapping it sends an ACTION_VIEW intent for the parsed URL
 * through the tapped view's context, and the app that handles such links opens it.
 */
package app.client.core.util;

import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A link in a text; a tap opens its URL.
 */
public class LinkSpan extends ClickableSpan {
    public final String url;

    public LinkSpan(String url) {
        this.url = url;
    }

    @Override
    public void onClick(View widget) {
        widget.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
