/*
 * Full-screen splash dialog that closes itself three seconds after it starts, then decides whether
 * a first-run user should be sent to the settings tab. onCreateView picks a locale-specific
 * background; onStart posts the close through handler and onStop cancels it. activityHolder must
 * be set before the delayed close runs, since it supplies the host activity.
 */
package com.cyrobex.tdlink.bp.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.cyrobex.tdlink.bp.R;
import com.cyrobex.tdlink.bp.TDLinkActivity;
import com.cyrobex.tdlink.bp.preference.MeterPreferenceDialog;

import java.util.Locale;

public class StartDialogFragment extends FullScreenDialogFragmentBase {
	public TDLinkActivity.ActivityHolder activityHolder;
	// runs the close 3 s after the splash shows; a stop cancels it, the next start posts it again
	public final Handler handler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		Locale locale = getResources().getConfiguration().locale;
		// Only the exact locales en_US and en_CA get the alternate background; every other locale
		// keeps the layout's own.
		if (locale.toString().equals("en_US") || locale.toString().equals("en_CA")) {
			View v = inflater.inflate(R.layout.start_layout_dialog, container, false);
			RelativeLayout background = (RelativeLayout) v.findViewById(R.id.linearLayoutBackground);
			background.setBackgroundResource(R.drawable.splash_screen000_ansiosense);
			return v;
		} else {
			View v = inflater.inflate(R.layout.start_layout_dialog, container, false);
			return v;
		}

	}

	@Override
	public void onStart() {
		super.onStart();

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				TDLinkActivity mainHost = activityHolder.getActivity();
				StartDialogFragment.this.dismiss();
				TDLinkActivity.splashDialog = null;
				// The redirect happens only when help is not yet handled and no meters or paired
				// devices exist; setting helpState to 1 keeps later splashes from redirecting
				// again while it stays 1.
				if (SettingFragment.helpState == 0
						&& MeterPreferenceDialog.getMeterCount(mainHost) == 0
						&& MeterPreferenceDialog.getPairedDeviceCount() == 0) {
					SettingFragment.helpState = 1;
					//switch to the setting tab
					if (mainHost.tabHost != null) {
						mainHost.tabHost.setCurrentTabByTag("TAB_SETTING");
					}
				}
				// settingsReady is set whether or not the redirect happened.
				mainHost.settingsReady = true;
			}
		}, 3000);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Passing null removes every pending callback and message on this handler, not just the
		// close runnable.
		handler.removeCallbacksAndMessages(null);
	}
}
