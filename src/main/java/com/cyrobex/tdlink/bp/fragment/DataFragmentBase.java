package com.cyrobex.tdlink.bp.fragment;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import androidx.fragment.app.d_2;

import app.date.DatabaseHelper;

import app.demo.ConvertUtils;

import app.medical.DataAccess;
import app.medical.SettingsRepository;

import java.util.Locale;

/**
 * Base fragment for data-layer operations. Initializes database, data manager,
 * and settings repository for all child fragments.
 */
public class DataFragmentBase extends d_2 {
    
    public SQLiteDatabase database;
    public DataAccess dataManager;

    @Override
    public void I() {
        C = true;
        Locale locale = p().getConfiguration().locale;
    }
    
    @Override
    public void z(Bundle savedInstanceState) {
        // Opens the writable database once per create and initialises DataAccess and
        // SettingsRepository with it. The demo flag defaults to false.
        super.z(savedInstanceState);
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(h());
        database = dbHelper.getWritableDatabase();
        boolean demoMode = ConvertUtils.getDemoFlag(h(), "DEMO_MODE", false);
        dataManager = DataAccess.getInstance(database);
        SettingsRepository.getInstance(database, demoMode);
    }
}
