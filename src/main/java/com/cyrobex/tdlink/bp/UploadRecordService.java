/*
 * Uploads stored medical records to a telehealth gateway on a background thread and reports each
 * stage as a numbered state code. onCreate builds a GatewayUploader over three MedicalRecordDao
 * stores that share one writable database, plus two handlers: one on a background looper for bind
 * messages and one on the main looper for state codes. startUploadThread runs an UploadThread,
 * which collects parameters, checks the network and the parameters, runs the upload and maps each
 * exception type to a state code. UploadStateHandler turns every code into notification text,
 * static fields and a broadcast; state 10 ends the cycle.
 */
package com.cyrobex.tdlink.bp;

import app.data.UploadParams;

import app.medical.GatewayUploader;

import app.date.PrefsStore;

import app.ble.UuidStore;

import app.database.MedicalRecordDao;

import app.date.DatabaseHelper;

import app.meter.MeterUtil;

import meter.error.CodedException;

import meter.error.MessageException;

import meter.error.UploadParamsException;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import androidx.core.app.NavUtils;
import androidx.core.app.NotificationCompat;

public class UploadRecordService extends Service {

	/**
	 * Last state code handled by UploadStateHandler; reset to 0 when state 10 unbinds the service.
	 */
	public static int uploadState;
	public static String uploadMessage = "";
	
	/**
	 * At state 10 the handler unbinds only while this is true and connection is set, then clears
	 * it.
	 */
	public static boolean serviceBound;
	/**
	 * While true, UploadStateHandler sends no broadcasts; state 10 sets it back to false.
	 */
	public static boolean broadcastSuppressed;


	/**
	 * True from the start of UploadThread.run until its finally block; startUploadThread and
	 * onDestroy both check it.
	 */
	public static boolean uploading;

	public final LocalBinder binder = new LocalBinder();
	public ServiceConnection connection;
	public UploadThread uploadThread;
	public BindHandler workerHandler;
	public UploadStateHandler uiHandler;
	/**
	 * Text of the previous state; states 9 and 10 show it again instead of new text.
	 */
	public String lastMessage;
	public GatewayUploader uploader;

	public NotificationCompat.Builder notificationBuilder;

	public Looper looper;

	@Override
	public final IBinder onBind(Intent intent) {
		// Each bind posts message 0 to the background handler, which only logs it, and returns the
		// same binder.
		Message startMsg = workerHandler.obtainMessage();
		startMsg.what = 0;
		workerHandler.sendMessage(startMsg);

		return binder;
	}

	@Override
	public final void onCreate() {
		HandlerThread thread = new HandlerThread("UploadRecordServiceArguments",
				Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		// All three stores share this single database; UploadThread reads the telehealth URLs from
		// backupStore.
		SQLiteDatabase db = DatabaseHelper.getInstance(getApplicationContext()).getWritableDatabase();
		uploader = new GatewayUploader();
		uploader.database = new MedicalRecordDao(db, 0);
		uploader.noteStore = new MedicalRecordDao(db, 1);
		uploader.backupStore = new MedicalRecordDao(db, 3);

		looper = thread.getLooper();
		workerHandler = new BindHandler(looper, this);
		// Built with no looper on the thread that runs onCreate, so state messages are handled on
		// the main looper.
		uiHandler = new UploadStateHandler(this);
		// Creates the channel that UploadStateHandler's notifications post to.
		ImportMeterRecordService.createNotificationChannel(this);
	}

	@Override
	public final void onDestroy() {
		if ((uploadThread != null) && !uploading) {
			uploadThread = null;
		}
	}

	public final void startUploadThread() {
		// Starts at most one thread: does nothing while a thread reference exists or an upload is
		// running.
		if ((uploadThread == null) && !uploading) {
			uploadThread = new UploadThread();
			uploadThread.start();
		}
	}
	/**
	 * init true stores 0 under LAST_UPLOAD_TIME and false stores the current epoch millis; states
	 * 3 and 8 with rejected devices stamp the time, state 4 resets it.
	 */
	public static void updateLastUploadTime(UploadRecordService service, boolean init) {
		if (init)
			PrefsStore.save(service.getApplicationContext(), "LAST_UPLOAD_TIME", 0L);
		else
			PrefsStore.save(service.getApplicationContext(),
					"LAST_UPLOAD_TIME", Calendar.getInstance().getTimeInMillis());
	}
	/**
	 * Runs on the background looper and holds the service weakly, so queued messages do not keep
	 * it alive; only what 0 is acted on, by logging.
	 */
	public static final class BindHandler extends Handler {
		public final WeakReference<UploadRecordService> serviceRef;

		public BindHandler(Looper looper, UploadRecordService service) {
			super(looper);
			this.serviceRef = new WeakReference<>(service);
		}

		@Override
        public final void handleMessage(Message msg) {
			UploadRecordService service = serviceRef.get();
			if (service == null) {
				return;
			}
			if (msg.what == 0) {
				Log.i("UploadRecordService", "bind upload service");
			}
		}
	}

	public static final class UploadStateHandler extends Handler {
		public final WeakReference<UploadRecordService> serviceRef;

		public UploadStateHandler(UploadRecordService service) {
			this.serviceRef = new WeakReference<>(service);
		}

		@Override
		public final void handleMessage(Message msg) {
			if ((msg == null) || (serviceRef == null)) {
				return;
			}
			UploadRecordService service = serviceRef.get();
			if (service == null) {
				return;
			}
			String appName = service.getString(R.string.app_name);
			String content = "";
			// Codes outside 1 to 11 leave content empty.
			switch (msg.what) {
				case 1:
					content = service.getString(R.string.dialog_uploading);
					break;
				case 2:
					// With UPLOAD_RECORDS 3 the plural resource is chosen for quantity 3 and
					// formatted with 3.
					int totalRecords = msg.getData().getInt("UPLOAD_RECORDS");
					content = service.getResources().getQuantityString(R.plurals.numberOfRecords,
							totalRecords, totalRecords);
					break;
				case 3:
					content = service.getString(R.string.dialog_upload_done);
					updateLastUploadTime(serviceRef.get(), false);
					break;
				case 4:
					content = service.getString(R.string.dialog_upload_fail);
					updateLastUploadTime(serviceRef.get(), true);
					break;
				case 5:
					content = service.getString(R.string.dialog_no_records_to_upload);
					break;
				case 6:
					content = service.getString(R.string.dialog_no_internet);
					break;
				case 7:
					content = service.getString(R.string.dialog_upload_error);
					break;
				case 8:
					// With rejected devices the message object is shown as given; otherwise the
					// error code picks a fixed resource text.
					ArrayList <String> rejectedDeviceIds = service.uploader.rejectedDeviceIds;
					if (rejectedDeviceIds != null && rejectedDeviceIds.size() > 0) {
						updateLastUploadTime(serviceRef.get(), false);
						content = String.valueOf(msg.obj);
					} else {
						int errorCode = msg.arg1;
						String errorMessage  = String.valueOf(msg.obj);

						// Example: arg1 200 with text "2002" gives the wrong data format text, 200
						// with any other text gives the upload error text, and any other code
						// gives the upload fail text.
						if (errorCode == 200)
							errorMessage = errorMessage.equals("2002") ? service.getString(R.string.dialog_wrong_data_format) :
									service.getString(R.string.dialog_upload_error);
						else
							errorMessage = service.getString(R.string.dialog_upload_fail);

						content = errorMessage;
					}
					break;
				case 9:
				case 10:
					content = service.lastMessage;
					break;
				case 11:
					content = service.getString(R.string.dialog_connect_fail);
					break;
			}

			// A notification is built only while UploadActivity is not in the foreground.
			if (!UploadActivity.inForeground) {
				service.notificationBuilder = new NotificationCompat.Builder(service, ImportMeterRecordService.CHANNEL_ID);
				service.notificationBuilder.setSmallIcon(R.drawable.ft01);
				service.notificationBuilder.setAutoCancel(true);

				Intent intent = new Intent(service, UploadActivity.class);
				intent.putExtra("START_BY_UPLOAD_SERVICE", true);
				// Passes the state code on to the screen the notification opens.
				intent.putExtra("STATE", msg.what);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				ArrayList<Intent> stack = new ArrayList<Intent>();
				ComponentName parentComponent = new ComponentName(service, UploadActivity.class);
				// size is 0, so each parent found is inserted at the front: a chain UploadActivity
				// → A → B gives [B, A, upload screen].
				int size = stack.size();
				// Back stack: declared parent activities first, the upload screen last
				try {
					Intent parent = NavUtils.getParentActivityIntent(service, parentComponent);
					while (parent != null) {
						stack.add(size, parent);
						parent = NavUtils.getParentActivityIntent(service, parent.getComponent());
					}
				} catch (PackageManager.NameNotFoundException e) {
					Log.e("TaskStackBuilder", "Bad ComponentName while traversing activity parent metadata");
					// A missing component stops this message with an unchecked exception on the
					// main thread.
					throw new IllegalArgumentException(e);
				}
				stack.add(intent);

				// From API 31 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is
				// added there; FLAG_UPDATE_CURRENT puts this message's extras in.
				int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
				if (stack.isEmpty()) {
					throw new IllegalStateException("No intents added to TaskStackBuilder; cannot getPendingIntent");
				} else {
					Intent[] array = stack.toArray(new Intent[stack.size()]);
					// The first intent is copied and flagged to clear any existing task, so a tap
					// rebuilds the whole stack over the home screen.
					array[0] = (new Intent(array[0])).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
					// Request code 0 with FLAG_UPDATE_CURRENT makes each new notification refresh
					// the extras of the same pending intent.
					PendingIntent resultPendingIntent = PendingIntent.getActivities(service, 0, array, flags, null);
					service.notificationBuilder.setContentIntent(resultPendingIntent);

					service.notificationBuilder.setContentTitle(appName);
					service.notificationBuilder.setContentText(content);

					if (msg.what == 2) {
						// setProgress takes the maximum, then the current value:
						// UPLOAD_RECORD_SIZE 10 with UPLOAD_RECORDS 3 shows 3 of 10.
						service.notificationBuilder.setProgress(msg.getData().getInt("UPLOAD_RECORD_SIZE"), msg.getData().getInt("UPLOAD_RECORDS"), false);
					} else if (msg.what != 10) {
						// State 10 sets no progress on this new builder, so its notification has
						// no bar; the other states show an indeterminate one.
						service.notificationBuilder.setProgress(0, 0, true);
					}
					((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).notify(7831, service.notificationBuilder.build());
				}
			}

			// The static state is written before the broadcast, so receivers that read it see the
			// state just handled.
			service.lastMessage = content;
			UploadRecordService.uploadState = msg.what;
			UploadRecordService.uploadMessage = content;
			if (!UploadRecordService.broadcastSuppressed) {
				Intent broadcastIntent = new Intent();
				// Shadows the static field but holds the same content.
				String uploadMessage = service.lastMessage;
				switch (msg.what) {
					case 1:
						broadcastIntent.setAction("com.cyrobex.tdlink.bp.UPLOADING");
						break;
					case 2:
						broadcastIntent.setAction("com.cyrobex.tdlink.bp.ONE_RECORD_UPLOAD_DONE");
						break;
					case 3:
						broadcastIntent.setAction("com.cyrobex.tdlink.bp.UPLOAD_DONE");
						break;
					case 4:
						broadcastIntent.setAction("com.cyrobex.tdlink.bp.UPLOAD_FAIL");
						break;
					case 5:
						broadcastIntent.setAction("com.cyrobex.tdlink.bp.NO_RECORD_TO_UPLOAD");
						break;
					case 6:
						broadcastIntent.setAction("com.cyrobex.tdlink.bp.NO_INTERNET");
						break;
					case 7:
						broadcastIntent.setAction("com.cyrobex.tdlink.bp.UPLOAD_PARAMS_ERROR");
						break;
					case 8:
						broadcastIntent.setAction("com.cyrobex.tdlink.bp.UPLOAD_EXCEPTION");
						break;
					case 9:
						broadcastIntent.setAction("com.cyrobex.tdlink.bp.KEEP_SCREEN_ON");
						break;
					case 10:
						broadcastIntent.setAction("com.cyrobex.tdlink.bp.FINISH_UPLOAD");
						break;
					case 11:
						broadcastIntent.setAction("com.cyrobex.tdlink.bp.CONNECT_FAIL");
						break;
				}
				// States with no text, and codes outside 1 to 11 (sent with no action), still
				// carry UPLOAD_MESSAGE.
				broadcastIntent.putExtra("UPLOAD_MESSAGE", uploadMessage);
				service.getApplicationContext().sendBroadcast(broadcastIntent);
			}
			// Unbinding resets the static state for the next cycle; broadcastSuppressed is cleared
			// even when nothing was bound.
			if (msg.what == 10) {
				if (UploadRecordService.serviceBound) {
					if (service.connection != null) {
						service.getApplicationContext().unbindService(service.connection);
						UploadRecordService.serviceBound = false;
						UploadRecordService.uploadState = 0;
						UploadRecordService.uploadMessage = "";
					}
				}
				if (UploadRecordService.broadcastSuppressed) {
					UploadRecordService.broadcastSuppressed = false;
				}
			}
		}
	}
	public final class LocalBinder extends Binder {

		/**
		 * Lets a caller bound in the same process reach this instance directly.
		 */
		public UploadRecordService getService() {
			return UploadRecordService.this;
		}
	}
	/**
	 * Runs one upload; the run method posts state 9 first and, from its finally block, state 10
	 * last.
	 */
	public final class UploadThread extends Thread {
		public final HashMap params;

		/**
		 * Runs on the caller's thread before start and needs onCreate to have set uploader;
		 * TELEHEALTH_URL defaults to an empty string and GATEWAY_TYPE to "TDLink".
		 */
		public UploadThread() {
			params = new HashMap();

			params.put("TELEHEALTH_URL", String.valueOf(PrefsStore.restore(getApplicationContext(),
					"TELEHEALTH_URL", "")));
			params.put("GATEWAY_ID", UuidStore.getUuid(getApplicationContext()));
			params.put("GATEWAY_TYPE", String.valueOf(PrefsStore.restore(getApplicationContext(),
					"GATEWAY_TYPE", "TDLink")));
			params.put("TELE_HEALTH_SYSTEM_URL", uploader.backupStore.queryTeleHealthUrls());
		}

		@Override
		public final void run() {
			try {
				uploading = true;
				uiHandler.sendEmptyMessage(9);

				// No network becomes state 6 through the MessageException catch.
				if (!MeterUtil.isNetworkConnected(getApplicationContext())) {
					throw new MessageException("No Internet Exception");
				}

				UploadParams paramsResult = GatewayUploader.validateParams(params);
				// Any result other than NoError becomes state 7, with the result as the message
				// object.
				if (!paramsResult.equals(UploadParams.NoError)) {
					throw new UploadParamsException(paramsResult);
				}
				// The demo flag is true only when the stored value's text is "true", ignoring
				// case; uiHandler is passed so the uploader can post states itself.
				uploader.upload(params, uiHandler,
						Boolean.valueOf(PrefsStore.restore(getApplicationContext(), "DEMO_MODE", Boolean.FALSE).toString()),
						getApplicationContext());

				ArrayList <String> rejectedDeviceIds = uploader.rejectedDeviceIds;
				if (rejectedDeviceIds != null && rejectedDeviceIds.size() > 0) {
					uiHandler.obtainMessage(8);
				}
			} catch (MessageException e) {
				uiHandler.sendEmptyMessage(6);
			} catch (UploadParamsException e) {
				uiHandler.obtainMessage(7, 0, 0, e.params).sendToTarget();
			} catch (CodedException e) {
				ArrayList <String> rejectedDeviceIds = uploader.rejectedDeviceIds;
				// Chooses between the exception's getMessage text and its errorMessage field as
				// the message object.
				if (rejectedDeviceIds != null && rejectedDeviceIds.size() > 0) {
					// With rejected devices, the handler shows the exception message verbatim.
					// Otherwise errorMessage is the text compared with "2002" when arg1 is 200.
					uiHandler.obtainMessage(8, e.errorCode, 0, e.getMessage()).sendToTarget();
				} else {
					uiHandler.obtainMessage(8, e.errorCode, 0, e.errorMessage).sendToTarget();
				}
			} catch (IllegalArgumentException e) {
				// An IllegalArgumentException from any step above becomes state 11.
				uiHandler.sendEmptyMessage(11);
				Log.e("UploadRecordService", "connect web stie fail", e);
			} catch (Exception e) {
				// Any other exception becomes state 4, which resets LAST_UPLOAD_TIME to 0.
				uiHandler.sendEmptyMessage(4);
				Log.e("UploadRecordService", "upload fail", e);
			} finally {
				// The main looper handles messages in the order sent, so state 10 comes after
				// every state this run posted; it clears uploading for the next call to
				// startUploadThread.
				uiHandler.sendEmptyMessage(10);
				uploading = false;
			}
		}
	}
}
