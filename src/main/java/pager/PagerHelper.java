/*
 * Holds only a nested abstract listener, whose unneeded page events stay inherited no-ops.
 */
package pager;

import androidx.viewpager.widget.ViewPager;

public final class PagerHelper {

    /**
     * Page-change listener for the records pager; onPageReset is an optional hook.
     */
    public abstract static class PageListener extends ViewPager.SimpleOnPageChangeListener {
        public void onPageReset() {
        }
    }
}
