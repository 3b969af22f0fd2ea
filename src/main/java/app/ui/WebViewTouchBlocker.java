package app.ui;

/**
 * The medication page's name for WebViewTouchListener.
 */
public final class WebViewTouchBlocker extends WebViewTouchListener {
}
