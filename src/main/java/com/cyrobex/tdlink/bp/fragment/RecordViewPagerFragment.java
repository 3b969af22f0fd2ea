/*
 * Pages through the stored readings with an empty page at each end, so for n readings the records
 * sit on pages 1..n out of n + 2. Landing on an end page moves the pager one step inward. onStart
 * builds a new adapter each time and picks the start page: a saved RECORD_RECORD_POS if present,
 * otherwise the last record. Then, if a last import/measure time is stored, it jumps to the
 * reading whose time, systolic, diastolic and pulse all match. onStop saves the current position
 * only when a share flag for that position is set, and clears the stored import time unless
 * LASTED_IMPORT_HAPPENED is 1.
 */
package com.cyrobex.tdlink.bp.fragment;

import app.date.DatabaseHelper;
import app.date.PrefsStore;

import app.database.BaseDao;
import app.database.MedicalRecordDao;

import app.demo.ConvertUtils;

import pager.PagerHelper;

import app.medical.DataAccess;

import app.reading.ReadingRecord;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.cyrobex.tdlink.bp.R;
import com.cyrobex.tdlink.bp.view.CustomViewPager;

import java.util.ArrayList;

public class RecordViewPagerFragment extends DataFragmentBase
{

    public CustomViewPager viewPager;

    public RecordPagerAdapter adapter;

    /**
     * Shared with the adapter: its constructor refills the list with placeholders, and getItem
     * stores record pages into it.
     */
    public ArrayList fragments;


    /**
     * Returns -1 when there is no adapter or there are no readings, which means pageCount is 2 or
     * less. For example, with 3 readings pageCount is 5 and valid results are 1 to 3.
     */
    public int getCurrentRecordPosition() {
        if (adapter != null && adapter.pageCount > 2) {
            return viewPager.getCurrentItem();
        }

        return -1;
    }

    public final PagerHelper.PageListener pageChangeListener = new PagerHelper.PageListener() {
        @Override
        public void onPageSelected(int position) {
            int pageCount = viewPager.getAdapter().getCount();
            // With 5 pages, selecting page 0 moves to 1 and selecting page 4 moves to 3. With 2 or
            // fewer pages nothing is redirected.
            if (pageCount > 2) {
                if (position == 0) {
                    viewPager.setCurrentItem(position + 1);
                } else if (position == pageCount - 1) {
                    viewPager.setCurrentItem(position - 1);
                }
            }
        }

        @Override
        public void onPageReset() {
            int max = viewPager.getAdapter().getCount();
        }
    };

    public final class RecordPagerAdapter extends FragmentStatePagerAdapter
    {

        public final int pageCount;

        public RecordPagerAdapter(FragmentManager manager, int count)
        {
            super(manager);

            pageCount = count;
            // Every construction replaces the outer fragments list with count placeholders, so it
            // always starts the same size as the page count.
            fragments = new ArrayList();

            for (int i = 0; i < count; i++)
            {
                // one placeholder per page
                fragments.add(new EmptyFragment());
            }
        }

        @Override
        public int getCount()
        {
            return pageCount;
        }

        @Override
        public Fragment getItem(int position)
        {
            Fragment fragment;

            // 0 and last are empty/dummy pages
            if (position == pageCount - 1 || position == 0)
            {
                fragment = new EmptyFragment();
            }
            else
            {
                // The page position goes unchanged into RECORD_POSITION. Because page 0 is empty,
                // record pages receive positions 1 to pageCount − 2.
                int recordCount = pageCount - 2; // two fake pages
                RecordFragment recordFragment = new RecordFragment();
                fragment = recordFragment;

                Bundle args = new Bundle();
                args.putInt("RECORD_POSITION", position);
                args.putInt("RECORD_TOTAL_COUNT", recordCount);
                fragment.setArguments(args);
                // The child gets a reference back to this pager fragment.
                // RecordSymbolFragment.onStop goes through that reference to re-enable paging.
                recordFragment.viewPagerFragment = RecordViewPagerFragment.this;

                // Positions below size − 1 replace the placeholder in place. Anything else is
                // inserted, which makes the list longer.
                if (position < fragments.size() - 1)
                    fragments.set(position, fragment);
                else
                    fragments.add(position, fragment);

            }
            return fragment;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_record_view_pager, container, false);
        viewPager = view.findViewById(R.id.view_pager);
        viewPager.setOnPageChangeListener(pageChangeListener);

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Two is added for the empty pages at each end.
        int recordCount = dataManager.countRecords(ConvertUtils.getDemoFlag(getActivity(), "DEMO_MODE", false)) + 2;
        adapter = new RecordPagerAdapter(getChildFragmentManager(), recordCount);
        viewPager.setAdapter(adapter);
        // The default is the page of the last reading. For example, 4 readings make 6 pages and
        // the start page is 4.
        int pageNum = adapter.pageCount - 2;
        // A saved position is used only once. It is immediately overwritten with the last-record
        // page, so later starts fall back to the last record unless onStop saves a position again.
        if (getActivity().getSharedPreferences("com.cyrobex.tdlink.bp._preferences", Context.MODE_PRIVATE).contains("RECORD_RECORD_POS")) {
            pageNum = Integer.valueOf(PrefsStore.restore(getActivity(), "RECORD_RECORD_POS", adapter.pageCount - 2).toString());
            PrefsStore.save(getActivity(), "RECORD_RECORD_POS", adapter.pageCount - 2);
        }
        viewPager.setCurrentItem(pageNum);

        // Together these four values identify the last imported or measured reading. A time of 0
        // means none is stored, and the search is skipped.
        long import_time = (long) PrefsStore.restore(getActivity().getApplicationContext(), "LASTED_IMPORT_OR_MEASURE_DATETIME", 0L);
        int import_sys = (int) PrefsStore.restore(getActivity().getApplicationContext(), "LASTED_IMPORT_OR_MEASURE_SYS", 0);
        int import_dia = (int) PrefsStore.restore(getActivity().getApplicationContext(), "LASTED_IMPORT_OR_MEASURE_DIA", 0);
        int import_pulse = (int) PrefsStore.restore(getActivity().getApplicationContext(), "LASTED_IMPORT_OR_MEASURE_PLUSE", 0);
        if(import_time != 0){
            Boolean recordisDemo = Boolean.valueOf(PrefsStore.restore(getActivity(), "DEMO_MODE", false).toString());
            DataAccess dataAccess = DataAccess.create(DatabaseHelper.getInstance(getActivity()).getWritableDatabase());

            // blood pressure records of the current mode, oldest first
            String type = String.valueOf(2);
            BaseDao dao = dataAccess.dao;
            ArrayList queryArgs = new ArrayList<>();
            String columns = BaseDao.joinColumns(MedicalRecordDao.medicalRecordColumns());
            StringBuilder builder = new StringBuilder();
            builder.append(" SELECT " + columns);
            builder.append(" FROM medical_record WHERE 1 = 1 ");
            if (!TextUtils.isEmpty(type)) {
                builder.append(" AND m_type = ? ");
                queryArgs.add(type);
            }
            if (!TextUtils.isEmpty(type) && type.equals(String.valueOf(1))) {
                builder.append(" AND value_4 != 3 ");
            }
            builder.append(" AND isdemo = ? ");
            queryArgs.add(recordisDemo ? "1" : "0");
            // The literal is never empty, so results are always ordered by m_datetime ascending.
            // Index j then follows the same oldest-first order as the pages.
            if (!TextUtils.isEmpty("m_datetime")) {
                builder.append(" ORDER BY m_datetime ASC ");
            } else {
                builder.append(" ORDER BY _id ASC ");
            }
            ArrayList records = MedicalRecordDao.readRecords(dao.query(builder.toString(), queryArgs));
            if (records.size() > 0)
            {
                // Any exception while reading index j is swallowed and the loop continues. The
                // first reading that matches all four values selects page j + 1, because page 0 is
                // empty.
                for (int j=0;j<adapter.pageCount;j++){
                    try
                    {
                        ReadingRecord readingRecord = DataAccess.readRecord(j, records);
                        long tmp_time = readingRecord.timestamp.getTime();
                        int tmp_sys = (int) readingRecord.systolic;
                        int tmp_dia = (int) readingRecord.diastolic;
                        int tmp_pulse = (int) readingRecord.pulse;
                        if(tmp_time == import_time && tmp_sys == import_sys && tmp_dia == import_dia && tmp_pulse == import_pulse){
                            viewPager.setCurrentItem(j+1);
                            break;
                        }
                    }
                    catch (Exception e) {

                    }
                }

            }
        }



    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Both share flags are looked up for the current position, using -1 when there are no
        // readings. A flag set by either the record screen or the symbol dialog keeps the current
        // page for the next onStart.
        if(ConvertUtils.getDemoFlag(getActivity(), "RECORD_SHARE_BTN_CLICKED" + String.valueOf(getCurrentRecordPosition()), false) ||
                Boolean.valueOf(PrefsStore.restore(getActivity(), "RECORD_SHARE_BTN_CLICKED_SYMBOL_DIALOG" + String.valueOf(getCurrentRecordPosition()), false).toString())){
            PrefsStore.save(getActivity(), "RECORD_RECORD_POS", getCurrentRecordPosition());
        }
        // Unless LASTED_IMPORT_HAPPENED is 1, the stored time is cleared, so onStart() will not jump to
        // that record again.
        int lasted_import = (int) PrefsStore.restore(getActivity(), "LASTED_IMPORT_HAPPENED", 0);
        if(lasted_import != 1){ // only lasted_import will keep LASTED_IMPORT_OR_MEASURE_DATETIME
            PrefsStore.save(getActivity(), "LASTED_IMPORT_OR_MEASURE_DATETIME", 0);
        }
    }
}
