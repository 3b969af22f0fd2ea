/*
 * Hosts the analysis pages in a four-page pager. Pages 0 and 3 are blank EmptyFragments, and pages
 * 1 and 2 are AnalysisFragments given RECORD_POSITION 1 and 2. Selecting a blank edge page moves
 * the pager to the neighbouring analysis page. onStart builds a fresh adapter and opens on a page
 * restored from ANALYSIS_RECORD_POS, or on page 2. onStop saves the current page there only when
 * that page's share flags are set.
 */
package com.cyrobex.tdlink.bp.fragment;

import app.date.PrefsStore;

import app.demo.ConvertUtils;

import fragmentstate.PageCallbacks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.cyrobex.tdlink.bp.R;
import com.cyrobex.tdlink.bp.view.CustomViewPager;

public class AnalysisViewPagerFragment extends DataFragmentBase {

    /**
     * Created in each onStart, so getCurrentPosition returns -1 before the first start.
     */
    public AnalysisPagerAdapter pagerAdapter;
    /**
     * Filled by getItem at indexes 1 and 2 only; slots 0 and 3 stay null.
     */
    public Fragment[] pageFragments;
    public CustomViewPager viewPager;
    
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View pagerView = inflater.inflate(R.layout.fragment_analysis_view_pager, container, false);
        
        viewPager = (CustomViewPager) pagerView.findViewById(R.id.vp_analysis);
        viewPager.setOnPageChangeListener(pageChangeListener);
        
        pageFragments = new Fragment[4];
        return pagerView;
    }
    
    public final PageCallbacks.PageListener pageChangeListener = new PageCallbacks.PageListener() {     
        @Override
        public final void onPagerReady() {
            viewPager.getAdapter();
        }
        
        @Override
        public final void onPageSelected(int page) {
            int pageCount = viewPager.getAdapter().getCount();
            
            // Auto-navigate to keep users on actual data pages
            if(pageCount > 2) {
                // With 4 pages, selecting page 0 jumps to 1 and selecting page 3 jumps to 2. With
                // 2 or fewer pages nothing moves.
                if (page == 0)
                    viewPager.setCurrentItem(page + 1);      
                
                if (page == pageCount - 1)
                    viewPager.setCurrentItem(page - 1);    
            }
        }
    };
    
    @Override
    public final void onStart() {
        super.onStart();
        pagerAdapter = new AnalysisPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        
        // With 4 pages both indexes are 2, the second analysis page.
        int defaultIndex = pagerAdapter.pageCount - 2;
        int resetIndex = pagerAdapter.pageCount - 2;
        int pageIndex = defaultIndex;
        
        // Restore last visited page
        SharedPreferences prefs = getActivity().getSharedPreferences("com.cyrobex.tdlink.bp._preferences", Context.MODE_PRIVATE);
        String key = "ANALYSIS_RECORD_POS";
        // A saved position is used once and then overwritten with the default, so the next start
        // opens on page 2 unless onStop saves again.
        if(prefs.contains(key)) {
            Object savedValue = PrefsStore.restore(getActivity(), key, defaultIndex);
            pageIndex = Integer.valueOf(savedValue.toString());
            PrefsStore.save(getActivity(), key, resetIndex);
        }
        
        viewPager.setCurrentItem(pageIndex);
    }
    
    @Override
    public final void onStop() {
        super.onStop();
        
        Context ctx = getActivity();
        
        // Track if user shared screenshot
        StringBuilder keyBuilder = new StringBuilder("ANALYSIS_SHARE_BTN_CLICKED");
        // getCurrentPosition can return -1, in which case both keys below end in -1.
        String key = String.valueOf(getCurrentPosition());
        // The key is the share prefix plus the page number, the same prefix AnalysisTrendFragment
        // combines with its recordPosition.
        boolean isShared = ConvertUtils.getDemoFlag(ctx, keyBuilder.append(key).toString(), false);
        
        keyBuilder = new StringBuilder("ANALYSIS_SHARE_BTN_CLICKED_SYMBOL_DIALOG");
        key = String.valueOf(getCurrentPosition());
        boolean isDialogShown = Boolean.valueOf(PrefsStore.restore(getActivity(), keyBuilder.append(key).toString(), false).toString());
        
        // If neither flag is set, the reset value written in onStart stays in place.
        if(isShared || isDialogShown)
            PrefsStore.save(getActivity(), "ANALYSIS_RECORD_POS", Integer.valueOf(getCurrentPosition()));
    }
    
    public final int getCurrentPosition() {
        // Returns -1 when there is no adapter or it has 2 or fewer pages; with the fixed count of
        // 4, it returns the current item.
        if(pagerAdapter != null && pagerAdapter.pageCount > 2)
            return viewPager.getCurrentItem();
        else
            return -1;
    }
    
    // Pager adapter: total pages = 4 (empty | analysis | analysis | empty)
    public final class AnalysisPagerAdapter extends FragmentStatePagerAdapter {

        public final int pageCount = 4;
        public AnalysisPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        
        @Override
        public final int getCount() {
            return pageCount;
        }
        
        @Override
        public final Fragment getItem(int pos) {
            // Edge pages are blank. Middle pages get RECORD_POSITION equal to their index and
            // RECORD_TOTAL_COUNT 2, plus a back reference to this pager fragment.
            Fragment page = null;
            
            if(pos == pageCount -1 || pos == 0) {
                page = new EmptyFragment();
            } else {
                int totalPages = pageCount - 2;
                page = new AnalysisFragment();
                Bundle args = new Bundle();
                args.putInt("RECORD_POSITION", pos);
                args.putInt("RECORD_TOTAL_COUNT", totalPages);
                page.setArguments(args);
                
                AnalysisFragment fragment = (AnalysisFragment) page;
                fragment.viewPagerFragment = AnalysisViewPagerFragment.this;
                pageFragments[pos] = page;
            }
            
            return page;
        }
    }
}
