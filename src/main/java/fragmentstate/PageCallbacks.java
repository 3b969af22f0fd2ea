/*
 * Holds only a nested abstract listener; subclasses override the page events they need and inherit
 * no-ops for the rest.
 */
package fragmentstate;

import androidx.viewpager.widget.ViewPager;

public final class PageCallbacks {

    /**
     * Page-change listener for the analysis pager; onPagerReady is an optional hook.
     */
    public abstract static class PageListener extends ViewPager.SimpleOnPageChangeListener {
        public void onPagerReady() {
        }
    }
}
