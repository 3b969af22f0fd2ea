/*
 * A callback interface with a single no-op default, so an implementation needs no overrides.
 */
package callbacks;

import com.cyrobex.tdlink.bp.view.HScrollView;

/**
 * Told by HScrollView when it scrolls. The default does nothing, so a listener overrides only
 * what it needs.
 */
public interface ScrollViewListener {
    default void onScrollChanged(HScrollView view, int x, int y, int oldX, int oldY) {
    }
}
