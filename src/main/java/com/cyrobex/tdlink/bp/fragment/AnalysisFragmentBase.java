/*
 * Base for the analysis pages that sets up shared data access. onCreate sets the default period to
 * Thirdty, opens the writable database through DatabaseHelper, and gets the statistics and
 * settings repositories for it, passing the demo flag to the settings one. onStart refreshes the
 * locale used for the date labels.
 */
package com.cyrobex.tdlink.bp.fragment;

import app.data.TrialPeriod;

import app.date.DatabaseHelper;

import app.demo.ConvertUtils;

import app.medical.MedicalRecordStats;
import app.medical.SettingsRepository;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.Locale;

public class AnalysisFragmentBase extends Fragment {
   public Locale locale;
   public MedicalRecordStats recordRepository;
   public SQLiteDatabase database;
   public TrialPeriod scaleDays;

   public AnalysisFragmentBase() {
   }

   @Override
   public void onStart() {
      super.onStart();
      // The locale is refreshed on every onStart, so date labels follow a language change.
      this.locale = this.getResources().getConfiguration().locale;
   }

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.scaleDays = TrialPeriod.Thirdty;
      this.database = DatabaseHelper.getInstance(this.getActivity()).getWritableDatabase();
      boolean isDemo = ConvertUtils.getDemoFlag(this.getActivity(), "DEMO_MODE", Boolean.FALSE);
      this.recordRepository = MedicalRecordStats.getInstance(this.database);
      // The returned instance is not stored.
      SettingsRepository.getInstance(this.database, isDemo);
   }
}
