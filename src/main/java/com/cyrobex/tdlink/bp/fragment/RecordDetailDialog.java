/*
 * Dialog fragment that shows a stored reading's details: three help-row indicator icons, an
 * overall status icon with its numeric level, and help rows that open FAQ pages. onCreateView
 * binds the views and the repository. onStart loads the record chosen by the "RECORD_POSITION"
 * argument (default 1) each time the fragment starts and sets the icons from pulse, ppisIhb, level
 * and warningFlag, with the level computed by RecordWaveDetailDialog. One shared click listener
 * handles close, back and the help rows; a help row builds a localized and an English asset URL,
 * and showFaqDialog opens an FAQ dialog for whichever page exists. mActionListener is called
 * without a null check, so it must be set before closing.
 */
package com.cyrobex.tdlink.bp.fragment;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.date.DatabaseHelper;
import app.demo.ConvertUtils;
import app.meter.MeterUtil;
import app.medical.DataAccess;
import app.medical.MedicalRecordStats;
import app.medical.SettingsRepository;
import app.reading.ReadingRecord;
import meter.MeterUtils;

import com.cyrobex.tdlink.bp.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;

public class RecordDetailDialog extends FullScreenDialogFragmentBase {

	public RecordFragment.DetailDialogListener mActionListener;
	public DataAccess mRecordRepository;
	public SQLiteDatabase mDatabase;
	public boolean demoMode;
	public int mRecordPosition;
	public ReadingRecord mRecord;
	public TextView mResultText;
	/**
	 * Set by showFaqDialog; while it is non-null, help taps open no further FAQ dialog.
	 */
	public FAQDialogFragmet mFaqDialog;
	public Locale mLocale;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_record_detail, container, false);

		mDatabase = DatabaseHelper.getInstance(getActivity()).getWritableDatabase();
		demoMode = ConvertUtils.getDemoFlag(getActivity(), "DEMO_MODE", Boolean.FALSE);
		mRecordRepository = DataAccess.create(mDatabase);
		SettingsRepository.getInstance(mDatabase, demoMode);

		mCloseButton = (ImageButton) view.findViewById(R.id.btn_detail_close);
		mBackButton = (ImageButton) view.findViewById(R.id.btn_back);
		mHelpLayout1 = (RelativeLayout) view.findViewById(R.id.layout_help_1);
		mHelpIcon1 = (ImageView) view.findViewById(R.id.icon_help_1);
		mHelpLayout2 = (RelativeLayout) view.findViewById(R.id.layout_help_2);
		mHelpIcon2 = (ImageView) view.findViewById(R.id.icon_help_2);
		mHelpLayout3 = (RelativeLayout) view.findViewById(R.id.layout_help_3);
		mHelpIcon3 = (ImageView) view.findViewById(R.id.icon_help_3);
		mHelpLayout4 = (RelativeLayout) view.findViewById(R.id.layout_help_4);
		ImageView helpIcon4 = (ImageView) view.findViewById(R.id.icon_help_4);
		mHelpLayout5 = (RelativeLayout) view.findViewById(R.id.layout_help_5);
		mStatusIcon = (ImageView) view.findViewById(R.id.icon_status);
		mResultText = (TextView) view.findViewById(R.id.txt_result);

		mCloseButton.setOnClickListener(this.mClickListener);
		mHelpLayout1.setOnClickListener(this.mClickListener);
		mHelpLayout2.setOnClickListener(this.mClickListener);
		mHelpLayout3.setOnClickListener(this.mClickListener);
		mHelpLayout4.setOnClickListener(this.mClickListener);

		// With framework cancelling off, the key listener below handles the back key.
		setCancelable(false);
		// Row 5 is hidden and gets no click listener.
		mHelpLayout5.setVisibility(View.INVISIBLE);
		// The back key is routed to the close button's action
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
				// Only the key-up of back closes; ACTION_DOWN and other keys return false.
				if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() == KeyEvent.ACTION_DOWN) {
					return false;
				}
				mClickListener.onClick(mCloseButton);
				return true;
			}
		});

		return view;
	}

	/**
	 * Runs on every start, so the record and icons are reloaded each time the dialog returns to
	 * the foreground.
	 */
	@Override
	public final void onStart() {
		int recordRank;
		super.onStart();
		if (getArguments() != null) {
			mRecordPosition = getArguments().getInt("RECORD_POSITION");
		} else {
			mRecordPosition = 1;
		}
		mLocale = getResources().getConfiguration().locale;
		this.mRecord = mRecordRepository.loadRecord(mRecordPosition, demoMode);
		// Both branches hide the back button and detach its listener.
		int count = this.mRecord.warningFlag;
		if (count == 0) {
			mBackButton.setVisibility(View.INVISIBLE);
			mBackButton.setOnClickListener(null);
		} else {
			mBackButton.setVisibility(View.INVISIBLE);
			mBackButton.setOnClickListener(null);
		}
		// Icon 3 shows none only when ppisIhb is not 1, level is 1 and warningFlag is 0.
		// Every other case is red.
		if (this.mRecord.ppisIhb == 1) {
			mHelpIcon3.setImageResource(R.drawable.icon_red);
		} else if (this.mRecord.level == 1) {
			if (this.mRecord.warningFlag == 0 && this.mRecord.level != 5) {
				mHelpIcon3.setImageResource(R.drawable.icon_none);
			} else {
				mHelpIcon3.setImageResource(R.drawable.icon_red);
			}
		} else {
			mHelpIcon3.setImageResource(R.drawable.icon_red);
		}
		// A pulse of 110 or more marks row 1 red, e.g. 110 gives red and 109.9 gives none.
		if (this.mRecord.pulse >= 110.0d) {
			mHelpIcon1.setImageResource(R.drawable.icon_red);
		} else {
			mHelpIcon1.setImageResource(R.drawable.icon_none);
		}
		// A pulse of 50 or less marks row 2 red, e.g. 50 gives red and 51 gives none; no single
		// pulse turns both rows red.
		if (this.mRecord.pulse <= 50.0d) {
			mHelpIcon2.setImageResource(R.drawable.icon_red);
		} else {
			mHelpIcon2.setImageResource(R.drawable.icon_none);
		}
		// The largest event found is passed through computeLevel with the activity, and the final
		// rank chooses the status icon and text.
		recordRank = RecordWaveDetailDialog.findMaxEvent(this.mRecord);
		recordRank = RecordWaveDetailDialog.computeLevel(getActivity(), this.mRecord, recordRank);
		// Ranks 2–3 show green, 4–5 orange and 6–8 red; any other value, such as 0, 1, 9 or a
		// negative, shows no icon.
		switch (recordRank) {
		case 2:
		case 3:
			mStatusIcon.setImageResource(R.drawable.icon_green);
			break;
		case 4:
		case 5:
			mStatusIcon.setImageResource(R.drawable.icon_orange);
			break;
		case 6:
		case 7:
		case 8:
			mStatusIcon.setImageResource(R.drawable.icon_red);
			break;
		default:
			mStatusIcon.setImageResource(R.drawable.icon_none);
			break;
		}
		// Any non-negative rank is shown as a number, so 0 or 1 still shows a digit beside
		// icon_none; a negative rank leaves the text blank.
		if (recordRank >= 0) {
			mResultText.setText(String.valueOf(recordRank));
		} else {
			mResultText.setText("");
		}
	}


	public final View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Stays 0 for close, back and row 5, so no FAQ page opens for them; note that rows 1
			// and 2 map to pages 2 and 1.
			int helpFileIdx = 0;
			switch (v.getId()) {
			case R.id.layout_help_1:
				helpFileIdx = 2;
				break;
			case R.id.layout_help_2:
				helpFileIdx = 1;
				break;
			case R.id.layout_help_3:
				helpFileIdx = 3;
				break;
			case R.id.layout_help_4:
				helpFileIdx = 4;
				break;
			case R.id.btn_back:
				mActionListener.onDialogResult(RecordDetailDialog.this, false, true);
				break;
			case R.id.btn_detail_close:
				mActionListener.onDialogResult(RecordDetailDialog.this, false, false);
				break;
			case R.id.layout_help_5:
				mActionListener.onDialogResult(RecordDetailDialog.this, true, false);
				break;
			}
			// Page names pad the index to two digits, e.g. index 3 gives
			// FAQ/medicine/<lang>/r03.html; the second URL is the same page under the English
			// language code.
			if (helpFileIdx != 0 && mFaqDialog == null) {
				URL[] urlArray = new URL[2];
				String lang = MeterUtils.getLanguageCode(mLocale);
				Log.e("RecordDetail ", "helpFileIdx " + helpFileIdx);
				Log.e("RecordDetail ", "mLang " + lang);
				try {
					urlArray[0] = new URL(String.format("file:///android_asset/FAQ/%1$s/%2$s/%3$s%4$s.html", "medicine", lang, "r", String.format("%02d", helpFileIdx)));
					urlArray[1] = new URL(String.format("file:///android_asset/FAQ/%1$s/%2$s/%3$s%4$s.html", "medicine", MeterUtils.getLanguageCode(Locale.ENGLISH), "r", String.format("%02d", helpFileIdx)));
					RecordDetailDialog.showFaqDialog(RecordDetailDialog.this, urlArray);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
		}
	};



	public static void showFaqDialog(RecordDetailDialog detail, URL[] urlArray) {
		// Any exception, including one from listing the assets, is swallowed; if it occurs before
		// mFaqDialog is assigned, the field stays null and a later tap can try again.
		try {
			String fullUrl = urlArray[0].toString();
			String realUrl = fullUrl.substring(fullUrl.indexOf("android_asset/") + 14);
			// Takes the text after the last "/r", e.g. "r03.html".
			String fileName = realUrl.substring(realUrl.lastIndexOf("/r") + 1);
			// Drops the file name and the slash before it, leaving "FAQ/medicine/<lang>" for the
			// asset listing.
			String parentDir = realUrl.substring(0, (realUrl.length() - fileName.length()) - 1);
			String validUrl = urlArray[0].toString();
			// Falls back to the English page when the localized one is missing
			if (!Arrays.asList(detail.getResources().getAssets().list(parentDir)).contains(fileName)) {
				validUrl = urlArray[1].toString();
			}
			MedicalRecordStats recordStats = new MedicalRecordStats(1, detail);
			FAQDialogFragmet faqFragment = new FAQDialogFragmet();
			faqFragment.holder = recordStats;
			Bundle args = new Bundle();
			args.putString("URL", validUrl);
			faqFragment.setArguments(args);
			// Stored before show, so taps that arrive while the dialog is opening are already
			// blocked.
			detail.mFaqDialog = faqFragment;
			faqFragment.show(detail.getChildFragmentManager(), "FRAGMENT_FAQ_DIALOG");
		} catch (Exception e) {
		}
	}

	/**
	 * Bound in onCreateView; mBackButton stays hidden by onStart.
	 */
	public ImageButton mCloseButton;
	public ImageButton mBackButton;
	public RelativeLayout mHelpLayout1;
	public RelativeLayout mHelpLayout2;
	public RelativeLayout mHelpLayout3;
	public RelativeLayout mHelpLayout4;
	public RelativeLayout mHelpLayout5;
	public ImageView mHelpIcon1;
	public ImageView mHelpIcon2;
	public ImageView mHelpIcon3;
	public ImageView mStatusIcon;
}
