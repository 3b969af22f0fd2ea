/*
 * Shows a full-screen, non-cancelable dialog that follows a pressure measurement run by
 * MeasurementService, and reports the outcome to the host activity's SessionListener. Arguments
 * from newInstance are read back in onAttach, which in listen mode calls connectService to bind
 * the service. serviceConnection then gives the service this fragment's connection, address, modes
 * and child FragmentManager, and starts a MeasurementThread if none is stored. Between onStart and
 * onStop, MeasurementReceiver turns the service's broadcasts into gauge, pressure and seconds
 * updates, or into an AlertDialogFragment. Binding and thread state live in static fields of
 * MeasurementService, so they are shared by every instance of this fragment.
 */
package com.cyrobex.tdlink.bp.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.bluetooth.BluetoothConnection;
import app.callbacks.ConnectionListener;
import app.callbacks.SessionListener;
import app.date.DateUtils;
import app.date.PrefsStore;
import app.date.ViewUtils;

import com.cyrobex.tdlink.bp.MeasurementActivity;
import com.cyrobex.tdlink.bp.MeasurementService;
import com.cyrobex.tdlink.bp.MonitorMeterConnectionService;
import com.cyrobex.tdlink.bp.R;
import com.cyrobex.tdlink.bp.view.BPMeasureView;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The host activity must implement SessionListener, and the fragment should be created through
 * newInstance so that onAttach finds its arguments.
 */
public class MeasurementDialogFragment extends FullScreenDialogFragmentBase {

    /**
     * These view references are filled in onCreateView and then updated by MeasurementReceiver.
     */
    public RelativeLayout rootLayout;
    public TextView dateText;
    public TextView pressureText;
    public BPMeasureView measureView;
    public TextView measuringText;
    public LinearLayout resultLayout;
    public TextView secondsText;
    public TextView statusText;
    public ImageButton stopButton;

    /**
     * Taken from the host's getConnection in connectService and passed to the service as
     * meterLink; once it is non-null, onAttach does not bind again.
     */
    public BluetoothConnection connection;
    public SessionListener callback;
    /**
     * The next four fields are read from the arguments in onAttach, set again by connectService
     * before binding, and copied onto the service in onServiceConnected.
     */
    public String meterAddress;
    public boolean bleMode;
    public boolean startByListen;
    public int measurementMode;
    /**
     * Non-null only while registered, and set back to null after unregistering; onStop and
     * onServiceDisconnected both check it, because unregistering twice throws
     * IllegalArgumentException.
     */
    public MeasurementReceiver receiver;

    /**
     * Set in onServiceConnected; disconnectService unbinds only once this is non-null.
     */
    public MeasurementService service;

    public final KeyFilterListener keyListener = new KeyFilterListener();
    /**
     * On click, StopClickListener asks the stored MeasurementThread to stop, but only while it is
     * measuring with a meter link.
     */
    public final StopClickListener stopClickListener = new StopClickListener();

    /**
     * 提供外部呼叫此功能使用的 Factory 方法.
     */
    public static MeasurementDialogFragment newInstance(final String address,
                                                        final int measurementMode,
                                                        final boolean bleMode,
                                                        final boolean startByListen) {
        // The arguments are stored under the keys that onAttach and connectService read back. measurementMode is
        // stored as MEASUREMENT_MODE and startByListen as START_MEASUREMENT_BY_LISTEN_MODE.
        final MeasurementDialogFragment fragment = new MeasurementDialogFragment();
        final Bundle args = new Bundle();
        args.putString("METER_MAC_ADDRESS", address);
        args.putInt("MEASUREMENT_MODE", measurementMode);
        args.putBoolean("START_MEASUREMENT_BY_LISTEN_MODE", startByListen);
        args.putBoolean("BLE_MODE", bleMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater,
                  final ViewGroup container,
                  final Bundle savedInstanceState) {
        final View view = layoutInflater.inflate(R.layout.fragment_measurement_dialog,
                container, false);

        rootLayout = view.findViewById(R.id.measurement_fragment_layout);
        dateText = view.findViewById(R.id.date_text);
        pressureText = view.findViewById(R.id.result_text);
        measureView = view.findViewById(R.id.measure_view);
        measuringText = view.findViewById(R.id.measuring_text);
        resultLayout = view.findViewById(R.id.measurement_result_layout);
        secondsText = view.findViewById(R.id.seconds_text);
        statusText = view.findViewById(R.id.measuring_seconds_status_text);
        stopButton = view.findViewById(R.id.stop_button);

        //禁用物理鍵
        rootLayout.setOnKeyListener(keyListener);

        //量測中斷
        stopButton.setOnClickListener(stopClickListener);

        //鍵盤焦點
        rootLayout.setFocusableInTouchMode(true);
        // The key listener only receives key events while rootLayout has focus, which is why
        // rootLayout is made focusable in touch mode first.
        rootLayout.requestFocus();

        //設定日期
        final Locale locale = getResources().getConfiguration().locale;
        // The date is taken once, when the view is created, and is not refreshed afterward.
        final Date currentTime = Calendar.getInstance().getTime();
        final String dateString = DateUtils.formatDate(getActivity(), locale, currentTime, false);

        dateText.setText(dateString);

        //顯示壓力單位
        final String pressureUnitValue =
                String.valueOf(PrefsStore.restore(getActivity(), "PRESSURE_UNIT", "0"));
        // A stored PRESSURE_UNIT of "1" shows the placeholder with one decimal, "0.0"; the default
        // "0" or any other value shows "0".
        if (pressureUnitValue.equals("1")) {
            pressureText.setText("0.0");
        } else {
            pressureText.setText("0");
        }
        return view;
    }

    /**
     * Registering here and unregistering in onStop means broadcasts only reach the views while the
     * fragment is started.
     */
    @Override
    public void onStart() {
        super.onStart();

        //註冊 Receiver
        receiver = new MeasurementReceiver();
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.cyrobex.tdlink.bp.READY_START_MEASUREMENT");
        filter.addAction("com.cyrobex.tdlink.bp.UNKNOWN_EXCEPTION");
        filter.addAction("com.cyrobex.tdlink.bp.EXCEED_RETRY_TIMES");
        filter.addAction("com.cyrobex.tdlink.bp.MEASURING");
        filter.addAction("com.cyrobex.tdlink.bp.MEASURING_SECOND");
        filter.addAction("com.cyrobex.tdlink.bp.MEASUREMENT_SUCCESSFUL");
        filter.addAction("com.cyrobex.tdlink.bp.COMMUICATION_TIMEOUT");
        filter.addAction("com.cyrobex.tdlink.bp.FINISH_MEASUREMENT");
        filter.addAction("com.cyrobex.tdlink.bp.BT_NOT_ENABLED_EXCEPTION");
        filter.addAction("com.cyrobex.tdlink.bp.NOT_SUPPORT_METER");
        filter.addAction("com.cyrobex.tdlink.bp.TURN_OFF_METER");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app; the receiver is
        // registered on the activity, so it must also be unregistered from the activity.
        getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onStop() {
        super.onStop();

        //關閉警告訊息對話盒
        ViewUtils.dismissDialogFragment(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");

        //反註冊 Receiver
        if(receiver != null) {
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Reads the arguments back each time the fragment attaches; if the host is not a
     * SessionListener, the cast fails and a ClassCastException naming the required interface is
     * thrown.
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            this.meterAddress = getArguments().getString("METER_MAC_ADDRESS");
            this.measurementMode = getArguments().getInt("MEASUREMENT_MODE");
            this.startByListen = getArguments().getBoolean("START_MEASUREMENT_BY_LISTEN_MODE");
            this.bleMode = getArguments().getBoolean("BLE_MODE");
            this.callback = (SessionListener) activity;
            // Only listen mode binds on attach; in other modes connectService has to be called
            // later, after attach has set callback. connectService sets connection, so an instance
            // that has already connected does not bind again.
            if (startByListen) {
                if (connection == null) {
                    connectService(meterAddress, startByListen, measurementMode);
                }
            }
        } catch (final ClassCastException e) {
            throw new ClassCastException(
                    activity.toString()
                            + " must implement "
                            + SessionListener.class.getName());
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside touches do not dismiss this dialog.
        setCancelable(false);
    }

    /**
     * Stores the meter and modes, then either reports an error or binds MeasurementService, and
     * the binding finishes asynchronously in onServiceConnected. It needs callback from onAttach
     * and the arguments from newInstance, which always supply bleMode.
     */
    public void connectService(final String address,
                               final boolean startByListen,
                               final int measurementMode) {
        // 初始化傳送資料用訊息服務呼叫的欄位
        this.connection = this.callback.getConnection();
        this.meterAddress = address;
        this.startByListen = startByListen;
        this.bleMode = getArguments().getBoolean("BLE_MODE");
        this.measurementMode = measurementMode;

        // 建立連線
        if (callback != null) {
            this.connection = this.callback.getConnection();
            // If the service's last event code is 8 or 11, this fragment drops its binding and the
            // host gets onError instead of a new bind.
            if (MeasurementService.lastEventWhat == 8 ||
                    MeasurementService.lastEventWhat == 11) {
                disconnectService();
                callback.onError();
            } else {
                // 設定Service連線
                if (connection != null && !TextUtils.isEmpty(meterAddress) && !MeasurementService.serviceBound) {
                    final Intent serviceIntent = new Intent(getActivity(), MeasurementService.class);
                    getActivity().getApplicationContext().bindService(serviceIntent,
                            serviceConnection,
                            Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Unbinds with the same application context that bindService used, as the platform requires,
     * then clears the shared flag. onServiceDisconnected is not called after an explicit unbind,
     * which is why the flag is cleared here.
     */
    public void disconnectService() {
        if (MeasurementService.serviceBound && this.service != null) {
            this.getActivity().getApplicationContext().unbindService(serviceConnection);
            MeasurementService.serviceBound = false;
        }
    }

    //ServiceConnection - Service已連線與離線 事件掛載
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs on the main thread once the bind from connectService completes; the binder cast
        // assumes a local, in-process MeasurementService. The connection, activity, child
        // FragmentManager and meter settings are all copied onto the service before any new thread
        // is started.
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            final MeasurementService.LocalBinder binder = (MeasurementService.LocalBinder) iBinder;
            service = binder.getService();
            MeasurementService.serviceBound = true;
            final FragmentActivity host = getActivity();
            final FragmentManager manager = getChildFragmentManager();
            service.connection = serviceConnection;
            service.context = host;
            service.fragmentHost = manager;
            service.meterLink = connection;
            service.deviceAddress = meterAddress;
            service.measurementMode = measurementMode;
            // paused starts true for mode 6, or when MonitorMeterConnectionService reports a
            // connected meter; for example, mode 4 with no connected meter leaves it false.
            MeasurementService.paused = (measurementMode == 6);
            if (MonitorMeterConnectionService.meterConnected) {
                MeasurementService.paused = true;
            }
            service.listenMode = startByListen;
            service.bleMode = bleMode;
            // A thread is created only when none is stored and nothing is measuring, so rebinding
            // does not start a second one; the new thread is an inner instance tied to this
            // service.
            if (MeasurementService.currentThread == null) {
                if (!MeasurementService.measuring) {
                    MeasurementService.currentThread = service.new MeasurementThread();
                    MeasurementService.currentThread.start();
                }
            }
            // The host is notified through onDisconnect after the service has been configured.
            callback.onDisconnect();
        }

        // The platform calls this when the bound service's process is lost, not after
        // unbindService. It clears the bound flag and MeasurementActivity.measuring, and stops
        // broadcasts reaching this fragment.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            MeasurementService.serviceBound = false;
            MeasurementActivity.measuring = false;
            if (receiver != null) {
                getActivity().unregisterReceiver(receiver);
                receiver = null;
            }
        }
    };

    //Receiver - 進行傳輸資料交換
    public final class MeasurementReceiver extends BroadcastReceiver {
        /**
         * Dispatches on the action; each broadcast must carry a MEASUREMENT_MESSAGE extra whose
         * format depends on the action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String message = intent.getExtras().getString("MEASUREMENT_MESSAGE");
            // Broadcasts that arrive while the fragment is not added are ignored, since the views,
            // getString and getChildFragmentManager below all need an attached fragment.
            if (MeasurementDialogFragment.this.isAdded()) {
                boolean isAlertAction = false;
                if (action.equals("com.cyrobex.tdlink.bp.READY_START_MEASUREMENT") ||
                        action.equals("com.cyrobex.tdlink.bp.MEASUREMENT_SUCCESSFUL") ||
                        action.equals("com.cyrobex.tdlink.bp.EXCEED_RETRY_TIMES") ||
                        action.equals("com.cyrobex.tdlink.bp.COMMUICATION_TIMEOUT") ||
                        action.equals("com.cyrobex.tdlink.bp.UNKNOWN_EXCEPTION") ||
                        action.equals("com.cyrobex.tdlink.bp.BT_NOT_ENABLED_EXCEPTION") ||
                        action.equals("com.cyrobex.tdlink.bp.NOT_SUPPORT_METER")) {
                    //這些狀態不更新畫面
                } else if (action.equals("com.cyrobex.tdlink.bp.MEASURING")) {
                    // The first MEASURING after a MEASURING_SECOND swaps the result layout back to
                    // the measuring text.
                    if (measuringText.getVisibility() == View.INVISIBLE) {
                        resultLayout.setVisibility(View.INVISIBLE);
                        measuringText.setVisibility(View.VISIBLE);
                        if (statusText != null) {
                            statusText.setVisibility(View.INVISIBLE);
                        }
                    }
                    // The message must hold at least four colon-separated fields. For "85:3:7:1",
                    // fields[3] is "1", so measureView.setValues(7, 3) runs and pressureText shows
                    // "85". In modes other than 1, 4 and 6, only the visibility changes above take
                    // effect.
                    final String[] fields = message.split(":");
                    if (MeasurementDialogFragment.this.measurementMode == 1 ||
                            MeasurementDialogFragment.this.measurementMode == 4 ||
                            MeasurementDialogFragment.this.measurementMode == 6) {
                        if (fields[3].equals("1")) {
                            measureView.setValues(Integer.valueOf(fields[2]), Integer.valueOf(fields[1]));
                        }
                        pressureText.setText(fields[0]);
                    }
                } else if (action.equals("com.cyrobex.tdlink.bp.MEASURING_SECOND")) {
                    // Switches to the seconds display: calls the no-argument setValues on the
                    // gauge, clears the pressure text and shows the message as-is in secondsText.
                    measureView.setValues();
                    pressureText.setText("");
                    secondsText.setText(message);
                    resultLayout.setVisibility(View.VISIBLE);
                    measuringText.setVisibility(View.INVISIBLE);
                    if (statusText != null) {
                        statusText.setVisibility(View.VISIBLE);
                    }
                } else if (action.equals("com.cyrobex.tdlink.bp.FINISH_MEASUREMENT")) {
                    // FINISH_MEASUREMENT and TURN_OFF_METER both unbind first, so the service is
                    // released before the host reacts.
                    disconnectService();
                    callback.onError();
                } else if (action.equals("com.cyrobex.tdlink.bp.TURN_OFF_METER")) {
                    disconnectService();
                    // The message must be an integer string, or NumberFormatException is thrown.
                    // -1 calls onError with no alert; other codes pick a text, so "4" gives
                    // meter_off_while_measuring and an unlisted "7" gives measurement_ended.
                    final int status = Integer.valueOf(message);
                    if (status == -1) {
                        callback.onError();
                    } else {
                        switch (status) {
                            case 1:
                                message = MeasurementDialogFragment.this.getString(R.string.meter_off_before_start);
                                break;
                            case 4:
                                message = MeasurementDialogFragment.this.getString(R.string.meter_off_while_measuring);
                                break;
                            case 14:
                                message = MeasurementDialogFragment.this.getString(R.string.measurement_connection_failed);
                                break;
                            case 10:
                                message = MeasurementDialogFragment.this.getString(R.string.measurement_meter_not_supported);
                                break;
                            case 11:
                                message = MeasurementDialogFragment.this.getString(R.string.meter_turned_off);
                                break;
                            default:
                                message = MeasurementDialogFragment.this.getString(R.string.measurement_ended);
                                break;
                        }
                        isAlertAction = true;
                    }
                }

                // On the alert path, the host gets onConnect first and the alert then shows the
                // chosen text; the alert's OK button later calls the host's onError.
                if (isAlertAction) {
                    MeasurementDialogFragment.this.callback.onConnect();
                    AlertDialogFragment fragment = new AlertDialogFragment();
                    // The text is passed through fragment arguments so the alert reads it in
                    // onCreate, and it survives if the alert is recreated.
                    Bundle args = new Bundle();
                    args.putString("MESSAGE", message);
                    fragment.setArguments(args);
                    // Shown under the tag that onStop dismisses, so it goes away with this dialog.
                    fragment.show(
                            MeasurementDialogFragment.this.getChildFragmentManager(),
                            "FRAGMENT_ALERT_DIALOG");
                }
            }
        }
    }

    //AlertDialog - 訊息提示框
    public static class AlertDialogFragment extends DialogFragment {

        /**
         * Set in onAttach from the host activity, which must implement SessionListener; the OK
         * button uses it.
         */
        public SessionListener callback;

        /**
         * Read from the MESSAGE argument in onCreate, which runs before onCreateDialog uses it.
         */
        public String message;

        /**
         * The public no-argument constructor lets the framework recreate the fragment, which is
         * why the text comes from arguments and not from constructor parameters.
         */
        public AlertDialogFragment() {
        }

        /**
         * Builds a titled alert with one OK button, and that button's only action is
         * callback.onError.
         */
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            // 初始化警告對話框內顯示的訊息字串
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            callback.onError();
                        }
                    }).setCancelable(false);
            return builder.create();
        }

        @Override
        public void onAttach(final Activity activity) {
            super.onAttach(activity);
            try {
                this.callback = (SessionListener) activity;
            } catch (final ClassCastException e) {
                throw new ClassCastException(
                        activity.toString()
                                + " must implement "
                                + ConnectionListener.class.getName());
            }
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            //取得訊息字串
            this.message = getArguments().getString("MESSAGE");
            // The fragment is made non-cancelable as well as the builder, so a back press does not
            // dismiss the alert; only the OK button closes it.
            setCancelable(false);
        }
    }
}
