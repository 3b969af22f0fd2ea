package app.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps every link inside the WebView: each URL is loaded into the same view and reported as
 * handled.
 */
public final class UrlLoadingWebViewClient extends WebViewClient {

	@Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        view.loadUrl(url);
        return true;
    }
}
