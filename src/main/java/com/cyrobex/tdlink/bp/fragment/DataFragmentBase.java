/*
 * Gives subclasses a writable database and a DataAccess built from it in onCreate, before their
 * views exist; AnalysisViewPagerFragment extends it.
 */
package com.cyrobex.tdlink.bp.fragment;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.date.DatabaseHelper;

import app.demo.ConvertUtils;

import app.medical.DataAccess;
import app.medical.SettingsRepository;

import java.util.Locale;

/**
 * Base fragment for data-layer operations. Initializes database, data manager,
 * and settings repository for all child fragments.
 */
public class DataFragmentBase extends Fragment {
    
    public SQLiteDatabase database;
    public DataAccess dataManager;

    @Override
    public void onStart() {
        super.onStart();
        Locale locale = getResources().getConfiguration().locale;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(getActivity());
        database = dbHelper.getWritableDatabase();
        boolean demoMode = ConvertUtils.getDemoFlag(getActivity(), "DEMO_MODE", false);
        dataManager = DataAccess.create(database);
        // The demo flag read above is passed in, and the returned instance is not kept.
        SettingsRepository.getInstance(database, demoMode);
    }
}
