/*
 * Shows the upload progress dialog fragment and, when the upload ends, resets the upload service's
 * static state, cancels notification 7831 and returns to TDLinkActivity with the last state. The
 * LifecycleListener callbacks mark the upload started, clear the keep-screen-on flag or finish;
 * inForeground is true only between onResume and onStop.
 */
package com.cyrobex.tdlink.bp;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.callbacks.LifecycleListener;

import com.cyrobex.tdlink.bp.fragment.UploadRecordDialogFragment;

/**
 * Activity that hosts the upload progress dialog.
 */
public class UploadActivity extends FragmentActivity implements LifecycleListener {
	/**
	 * True between onUploadStarted and onUploadFinished.
	 */
	public static boolean uploadStarted;
	public static boolean inForeground;

	@Override
	public void clearKeepScreenOn() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onUploadStarted() {
		uploadStarted = true;
	}

	@Override
	public void onUploadFinished() {
		uploadStarted = false;
		// The state is read before being reset to 0 so it can still go out as UPLOAD_LAST_STATE.
		int uploadState = UploadRecordService.uploadState;
		UploadRecordService.uploadState = 0;
		UploadRecordService.uploadMessage = "";
		NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(7831);
		Intent intent = new Intent(this, TDLinkActivity.class);
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK;
		flags |= Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT;
		intent.setFlags(flags);
		intent.putExtra("BACK_FROM_UPLOAD_ACTIVITY", true);
		intent.putExtra("UPLOAD_LAST_STATE", uploadState);
		startActivity(intent);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inForeground = false;
    	NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
    	// Notification 7831 is cancelled on entry as well as in onUploadFinished.
    	notificationManager.cancel(7831);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			boolean sync = bundle.getBoolean("START_BY_UPLOAD_SERVICE", false);
			int state = bundle.getInt("STATE", 0);
			// When started by the upload service with state 10, this hands off to TDLinkActivity
			// at once. finish() does not end onCreate, so it returns before the layout and fragment
			// below are set up.
			if (sync && state == 10) {
				onUploadFinished();
				return;
			}
		}
		setContentView(R.layout.activity_upload);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		String FRAGMENT_UPLOAD_DIALOG = "FRAGMENT_UPLOAD_DIALOG";
		// A fragment already held under the tag, as after recreation, is attached again; otherwise
		// a new dialog fragment is added into upload_dialog with a fade.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_UPLOAD_DIALOG);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		if (fragment == null) {
			fragmentTransaction.add(R.id.upload_dialog, new UploadRecordDialogFragment(), FRAGMENT_UPLOAD_DIALOG);
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		} else {
			fragmentTransaction.attach(fragment);
		}
		fragmentTransaction.commit();
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		inForeground = true;
	}

	/**
	 * Drops the keep-screen-on flag set in onCreate once the activity is no longer visible.
	 */
	@Override
	public void onStop() {
		super.onStop();
		inForeground = false;
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}
