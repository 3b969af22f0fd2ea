package com.cyrobex.tdlink.bp.fragment;

import app.data.TrialPeriod;

import app.date.DatabaseHelper;

import prefs.PreferenceHelper;

import app.medical.MedicalRecordStats;
import app.medical.SettingsRepository;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import androidx.fragment.app.d_2;

import java.util.Locale;

/**
 * Holds the locale, database, statistics repository and period shared by the analysis pages.
 */
public class AnalysisFragmentBase extends d_2 {
   public Locale locale;
   public MedicalRecordStats recordRepository;
   public SQLiteDatabase database;
   public TrialPeriod scaleDays;

   public AnalysisFragmentBase() {
   }

   @Override
   public void I() {
      super.I();
      // The locale is refreshed on every I, so date labels follow a language change.
      this.locale = this.p().getConfiguration().locale;
   }

   @Override
   public final void z(Bundle savedInstanceState) {
      super.z(savedInstanceState);
      // The period defaults to 30 days until the layout listener reads the saved value.
      this.scaleDays = TrialPeriod.Thirdty;
      this.database = DatabaseHelper.getInstance(this.h()).getWritableDatabase();
      boolean isDemo = PreferenceHelper.getDemoFlag(this.h(), "DEMO_MODE", Boolean.FALSE);
      this.recordRepository = MedicalRecordStats.getInstance(this.database);
      SettingsRepository.getInstance(this.database, isDemo);
   }
}
