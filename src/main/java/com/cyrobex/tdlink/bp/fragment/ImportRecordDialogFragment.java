/*
 * Full-screen, non-cancelable progress dialog for importing meter records, driven by broadcasts
 * from the import service. onStart reads the meter address and mode flags from the arguments and
 * registers ImportStatusReceiver. The receiver maps each status action to progress bar and text
 * visibility and decides whether to raise an error alert or finish. Errors and completion go to
 * the host activity through ConnectionListener, which the host must implement.
 * MeterServiceConnection fills in service when binding completes, unbindMeterService releases it,
 * and onStop dismisses any alert and unregisters the receiver.
 */
package com.cyrobex.tdlink.bp.fragment;

import app.callbacks.ConnectionListener;
import app.bluetooth.BluetoothConnection;
import app.date.ViewUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.cyrobex.tdlink.bp.ImportMeterRecordService;
import com.cyrobex.tdlink.bp.R;

public class ImportRecordDialogFragment extends FullScreenDialogFragmentBase {
    public final KeyFilter keyFilter = new KeyFilter();

    public RelativeLayout root;
    public TextView messageText;
    public ProgressBar progressBar;

    /**
     * Taken from the host activity in onAttach; a host that does not implement ConnectionListener
     * fails there with a ClassCastException.
     */
    public ConnectionListener listener;

    public ImportMeterRecordService service;

    public BluetoothConnection meter;

    public String meterMacAddress;

    public boolean listenMode;

    public boolean bleMode;

    /**
     * Built with this fragment as owner so the connection can pass the service its settings;
     * unbinding must use this same instance.
     */
    public final MeterServiceConnection serviceConnection = new MeterServiceConnection(this);
    public ImportStatusReceiver statusReceiver;


    /**
     * Error alert shown as a child of the import dialog. Its text comes from the MESSAGE argument,
     * back and outside touches cannot close it, and its only button reports onError to the host
     * activity.
     */
    public static class AlertDialogFragment extends DialogFragment {
        public String message;
        public ConnectionListener listener;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.error).setMessage(this.message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AlertDialogFragment.this.listener.onError();
                }
            }).setCancelable(false);


            return builder.create();
        }


        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);

            try {
                this.listener = (ConnectionListener)activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement " + ConnectionListener.class.getName());
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            this.message = getArguments().getString("MESSAGE");

            setCancelable(false);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.import_record_fragment, container, false /* attachToRoot */);

        this.progressBar = (ProgressBar) rootView.findViewById(R.id.ir_progress_status);
        this.messageText = (TextView) rootView.findViewById(R.id.ir_text_status_message);

        this.root = (RelativeLayout) rootView.findViewById(R.id.ir_root);
        // The root must be focusable and focused so that keyFilter receives key events and
        // swallows them.
        this.root.setFocusableInTouchMode(true);
        this.root.requestFocus();

        this.progressBar.setVisibility(android.view.View.VISIBLE);
        this.messageText.setVisibility(android.view.View.VISIBLE);

        // Shows the import service's static importMessage until the first broadcast replaces it.
        this.messageText.setText(ImportMeterRecordService.importMessage);

        this.root.setOnKeyListener(this.keyFilter);
        this.progressBar.setIndeterminate(false);

        this.progressBar.setProgressDrawable(getResources().getDrawable(R.anim.progress_bar_spinner_drawable));
        this.progressBar.setIndeterminateDrawable(getResources().getDrawable(R.anim.progress_bar_spinner_drawable));

        this.progressBar.setMinimumHeight(20);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            this.listener = (ConnectionListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " + ConnectionListener.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setCancelable(false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Arguments are read again on every start, so they must be set before the dialog is shown.
        this.meterMacAddress = getArguments().getString("METER_MAC_ADDRESS");
        this.listenMode = getArguments().getBoolean("START_IMPORT_BY_LISTEN_MODE");
        this.bleMode = getArguments().getBoolean("BLE_MODE");

        // When the Bluetooth stack failed, no receiver is registered and an alert appears at once;
        // onStop then finds statusReceiver null and skips unregistering.
        if (!getArguments().getBoolean("BLUETOOTH_STACK_FAIL")) {
            this.statusReceiver = new ImportStatusReceiver();

            IntentFilter filter = new IntentFilter();

            filter.addAction("com.cyrobex.tdlink.bp.READY_START_IMPORT");
            filter.addAction("com.cyrobex.tdlink.bp.NEED_TO_PAIR_DEVICE");
            filter.addAction("com.cyrobex.tdlink.bp.UNKNOWN_EXCEPTION");
            filter.addAction("com.cyrobex.tdlink.bp.NEED_TO_SELECT_ONE_METER_TO_IMPORT");
            filter.addAction("com.cyrobex.tdlink.bp.CONNECTED_METER_NOT_CORRECT");
            filter.addAction("com.cyrobex.tdlink.bp.CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE");
            filter.addAction("com.cyrobex.tdlink.bp.EXCEED_RETRY_TIMES");
            filter.addAction("com.cyrobex.tdlink.bp.NOT_SUPPORT_METER");
            filter.addAction("com.cyrobex.tdlink.bp.CONNECTING_METER");
            filter.addAction("com.cyrobex.tdlink.bp.CONNECT_METER_SUCCESS");
            filter.addAction("com.cyrobex.tdlink.bp.IMPORTING");
            filter.addAction("com.cyrobex.tdlink.bp.IMPORT_SUCCESSFUL");
            filter.addAction("com.cyrobex.tdlink.bp.NO_RECORD_TO_IMPORT");
            filter.addAction("com.cyrobex.tdlink.bp.COMMUICATION_TIMEOUT");
            filter.addAction("com.cyrobex.tdlink.bp.NOT_SUPPORT_BLUETOOTH");
            filter.addAction("com.cyrobex.tdlink.bp.FINISH_IMPORT");
            filter.addAction("com.cyrobex.tdlink.bp.BT_NOT_ENABLED_EXCEPTION");
            filter.addAction("com.cyrobex.tdlink.bp.TURN_OFF_METER");

            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent by this app.
            getActivity().registerReceiver(this.statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        } else {
            showAlert(getString(R.string.bluetooth_pair_failed));
        }
    }


    @Override
    public void onStop() {
        super.onStop();

        // Uses the same tag as showAlert, so an open alert closes together with this dialog.
        ViewUtils.dismissDialogFragment(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");

        if (this.statusReceiver != null) {
            getActivity().unregisterReceiver(this.statusReceiver);

            this.statusReceiver = null;
        }
    }

    /**
     * Reports onConnect to the host first, hides the progress bar and text, and then shows the
     * message in an AlertDialogFragment whose OK button calls onError.
     */
    public void showAlert(String message) {
        this.listener.onConnect();

        this.progressBar.setVisibility(android.view.View.INVISIBLE);
        this.messageText.setVisibility(android.view.View.INVISIBLE);

        AlertDialogFragment alertFragment = new AlertDialogFragment();

        Bundle args = new Bundle();

        args.putString("MESSAGE", message);
        alertFragment.setArguments(args);

        alertFragment.show(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
    }

    public final class ImportStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();

            // The message from the extras is applied for every action, even when the text view is
            // hidden afterwards.
            String importMessage = extras.getString("IMPORT_MESSAGE");

            // Broadcasts that arrive after the fragment is detached are ignored.
            if (isAdded()) {
                boolean showProgressBar = false;
                boolean showText = false;

                boolean showAlert = false;

                boolean doneImport = false;

                // Each branch sets flags that start false, so an unlisted action hides both views
                // and raises no alert. For example, COMMUICATION_TIMEOUT hides the bar, shows the
                // text, unbinds the service and then raises an alert with the message.
                if (action.equals("com.cyrobex.tdlink.bp.READY_START_IMPORT")) {
                    showProgressBar = true;
                    showText = true;
                } else if ((action.equals("com.cyrobex.tdlink.bp.EXCEED_RETRY_TIMES"))
                        || (action.equals("com.cyrobex.tdlink.bp.COMMUICATION_TIMEOUT"))
                        || (action.equals("com.cyrobex.tdlink.bp.UNKNOWN_EXCEPTION"))
                        || (action.equals("com.cyrobex.tdlink.bp.BT_NOT_ENABLED_EXCEPTION"))
                        ) {
                    showProgressBar = false;
                    showText = true;
                    showAlert = true;

                    unbindMeterService();
                } else if ((action.equals("com.cyrobex.tdlink.bp.NEED_TO_PAIR_DEVICE"))
                        || (action.equals("com.cyrobex.tdlink.bp.NEED_TO_SELECT_ONE_METER_TO_IMPORT"))
                        || (action.equals("com.cyrobex.tdlink.bp.CONNECTED_METER_NOT_CORRECT"))
                        || (action.equals("com.cyrobex.tdlink.bp.CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE"))
                        || (action.equals("com.cyrobex.tdlink.bp.NOT_SUPPORT_METER"))
                        ) {
                    // Pairing and meter-selection problems raise an alert but leave the service
                    // bound.
                    showProgressBar = false;
                    showText = true;
                    showAlert = true;
                } else if (action.equals("com.cyrobex.tdlink.bp.CONNECTING_METER")) {
                    showProgressBar = true;
                    showText = true;
                } else if (action.equals("com.cyrobex.tdlink.bp.CONNECT_METER_SUCCESS")) {
                    showProgressBar = true;
                    showText = true;
                } else if (action.equals("com.cyrobex.tdlink.bp.IMPORTING")) {
                    showProgressBar = true;
                    showText = true;
                } else if (action.equals("com.cyrobex.tdlink.bp.IMPORT_SUCCESSFUL")) {
                    // Success unbinds the service but neither alerts nor closes; the dialog waits
                    // for FINISH_IMPORT or TURN_OFF_METER.
                    showProgressBar = false;
                    showText = true;

                    unbindMeterService();
                } else if (action.equals("com.cyrobex.tdlink.bp.NO_RECORD_TO_IMPORT")) {
                    showProgressBar = false;
                    showText = true;
                } else if ((action.equals("com.cyrobex.tdlink.bp.FINISH_IMPORT"))
                        || (action.equals("com.cyrobex.tdlink.bp.TURN_OFF_METER"))) {
                    showProgressBar = false;
                    showText = false;

                    doneImport = true;

                    unbindMeterService();
                } else if (action.equals("com.cyrobex.tdlink.bp.NOT_SUPPORT_BLUETOOTH")) {
                    showProgressBar = false;
                    showText = true;
                    showAlert = true;
                }

                // Visibility is changed only when it differs from the wanted state.
                if (showProgressBar) {
                    if (ImportRecordDialogFragment.this.progressBar.getVisibility() != View.VISIBLE) {
                        ImportRecordDialogFragment.this.progressBar.setVisibility(android.view.View.VISIBLE);
                    }
                } else if (ImportRecordDialogFragment.this.progressBar.getVisibility() != View.INVISIBLE) {
                    ImportRecordDialogFragment.this.progressBar.setVisibility(android.view.View.INVISIBLE);
                }



                ImportRecordDialogFragment.this.messageText.setText(importMessage);
                if (showText) {
                    if (ImportRecordDialogFragment.this.messageText.getVisibility() != View.VISIBLE) {

                        ImportRecordDialogFragment.this.messageText.setVisibility(android.view.View.VISIBLE);
                    }
                } else if (ImportRecordDialogFragment.this.messageText.getVisibility() != View.INVISIBLE) {
                    ImportRecordDialogFragment.this.messageText.setVisibility(android.view.View.INVISIBLE);
                }

                // doneImport is checked first, so a finish or meter-off action never shows an
                // alert and instead reports onError to the host.
                if (doneImport) {
                    ImportRecordDialogFragment.this.listener.onError();
                } else if (showAlert) {
                    ImportRecordDialogFragment.this.showAlert(importMessage);
                }
            }
        }
    }

    /**
     * Unbinds only when the static flag says a binding exists and this fragment has received the
     * service. Clearing the flag makes a second call do nothing.
     */
    public void unbindMeterService() {
        if (ImportMeterRecordService.bindUploadService) {
            if (this.service != null) {
                // Uses the application context and serviceConnection, so the binding must have
                // been made through that context with this same connection.
                getActivity().getApplicationContext().unbindService(this.serviceConnection);

                ImportMeterRecordService.bindUploadService = false;
            }
        }
    }
}
