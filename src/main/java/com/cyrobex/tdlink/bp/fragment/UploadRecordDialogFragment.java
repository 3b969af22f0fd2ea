/*
 * Shows a full-screen, non-cancelable progress view while records are uploaded by
 * UploadRecordService. onStart registers a receiver for the service's upload broadcasts. If the
 * service's static state already holds a final message, onStart shows that message in an alert;
 * otherwise it binds the service, and on connection starts the upload thread and notifies the
 * hosting activity. The receiver maps each broadcast action to spinner and status visibility and
 * may open a result alert, whose only button reports onUploadFinished to the activity. The static
 * flags serviceBound and broadcastSuppressed on UploadRecordService are shared with the service
 * and set both here and there.
 */
package com.cyrobex.tdlink.bp.fragment;

import app.callbacks.ConnectionListener;
import app.callbacks.LifecycleListener;

import app.date.ViewUtils;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.cyrobex.tdlink.bp.R;
import com.cyrobex.tdlink.bp.UploadActivity;
import com.cyrobex.tdlink.bp.UploadRecordService;

public class UploadRecordDialogFragment extends FullScreenDialogFragmentBase
{
    /**
     * Spinner and status text, looked up in onCreateView and toggled by showAlertDialog and
     * StatusReceiver.
     */
    public ProgressBar progressBar;
    public TextView statusText;
    /**
     * Created in onStart and set back to null once it is unregistered, so it is never unregistered
     * twice.
     */
    public StatusReceiver statusReceiver;

    /**
     * The hosting activity, set in onAttach; used for keep-screen-on and upload start callbacks.
     */
    public LifecycleListener listener;
    /**
     * Set from the binder in onServiceConnected; stays null until the service connects.
     */
    public UploadRecordService uploadService;
    public RelativeLayout rootLayout;

    /**
     * Consumes every key except home and power, so back cannot leave the screen while the upload
     * runs.
     */
    public final KeyBlocker keyBlocker = new KeyBlocker();

    /**
     * Builds the progress layout, shows the spinner with the service's last stored message and
     * routes hardware keys to keyBlocker.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // get layout view
        View v = inflater.inflate(R.layout.upload_record_progress_dialog, container, false);

        progressBar = (ProgressBar) v.findViewById(R.id.loading_progress_bar);
        statusText = (TextView) v.findViewById(R.id.status_text);

        rootLayout = v.findViewById(R.id.upload_record_root);
        // Key listeners only receive events while their view has focus, so the root must be
        // focusable in touch mode and take focus.
        rootLayout.setFocusableInTouchMode(true);
        rootLayout.requestFocus();

        // keep spinner running
        progressBar.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.VISIBLE);
        // The text starts as the service's static uploadMessage, so the view shows the current
        // state even before the next broadcast arrives.
        statusText.setText(UploadRecordService.uploadMessage);

        // filter hardware keys and set up the spinner
        rootLayout.setOnKeyListener(keyBlocker);
        progressBar.setIndeterminate(false);
        // The same spinner drawable is used for both progress modes, so the look does not depend
        // on the indeterminate flag.
        progressBar.setProgressDrawable(getResources()
                .getDrawable(R.anim.progress_bar_spinner_drawable)
        );
        progressBar.setIndeterminateDrawable(getResources()
                .getDrawable(R.anim.progress_bar_spinner_drawable)
        );
        // setMinimumHeight takes pixels, not density-independent units.
        progressBar.setMinimumHeight(20);

        // return view
        return v;
    }

    /**
     * Registers the status receiver, then either shows a stored final message or binds the upload
     * service.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // create status receiver
        statusReceiver = new UploadRecordDialogFragment.StatusReceiver();

        // create intent filters
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.cyrobex.tdlink.bp.UPLOADING");
        filter.addAction("com.cyrobex.tdlink.bp.ONE_RECORD_UPLOAD_DONE");
        filter.addAction("com.cyrobex.tdlink.bp.UPLOAD_DONE");
        filter.addAction("com.cyrobex.tdlink.bp.UPLOAD_FAIL");
        filter.addAction("com.cyrobex.tdlink.bp.NO_RECORD_TO_UPLOAD");
        filter.addAction("com.cyrobex.tdlink.bp.NO_INTERNET");
        filter.addAction("com.cyrobex.tdlink.bp.UPLOAD_PARAMS_ERROR");
        filter.addAction("com.cyrobex.tdlink.bp.UPLOAD_EXCEPTION");
        filter.addAction("com.cyrobex.tdlink.bp.KEEP_SCREEN_ON");
        filter.addAction("com.cyrobex.tdlink.bp.FINISH_UPLOAD");
        filter.addAction("com.cyrobex.tdlink.bp.CONNECT_FAIL");

        // register broadcast receiver
        getActivity().registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        // show the stored message directly instead of binding the service
        if (UploadRecordService.uploadState == 10
                || getString(R.string.no_record_upload).equals(UploadRecordService.uploadMessage)) {
            // release connection and show dialog only
            if (UploadRecordService.serviceBound && uploadService != null) {
                // Unbinding uses the application context because the binding below was made with
                // it, and unbindService must receive the same context and connection object.
                getActivity().getApplicationContext()
                        .unbindService(serviceConnection);
                UploadRecordService.serviceBound = false;
                UploadRecordService.broadcastSuppressed = false;
            }

            showAlertDialog(UploadRecordService.uploadMessage);
        } else {
            // bind service if not yet bind
            if (!UploadRecordService.serviceBound) {
                Intent intent = new Intent(getActivity(), UploadRecordService.class);
                getActivity().getApplicationContext()
                        .bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Dismisses any result alert and unregisters the receiver registered in onStart, so each start
     * and stop pair adds and removes exactly one receiver.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        ViewUtils.dismissDialogFragment(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");

        if (statusReceiver != null) {
            getActivity().unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
    }

    /**
     * Kept as a single final instance because unbindService must receive the same connection
     * object that was passed to bindService.
     */
    public final ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cast holds only when the service runs in the same process and returns its
            // LocalBinder.
            UploadRecordService.LocalBinder binder = (UploadRecordService.LocalBinder) service;
            uploadService = binder.getService();

            UploadRecordService.serviceBound = true;
            UploadRecordService.broadcastSuppressed = false;

            if (UploadRecordService.serviceBound) {
                // Gives the service this connection, then starts the upload and tells the
                // activity; listener must already be set by onAttach.
                uploadService.connection = this;
                uploadService.startUploadThread();
                listener.onUploadStarted();
            }
        }

        // Clears the shared bound and started flags and drops the receiver, so the broadcast path
        // stops along with the connection.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            UploadRecordService.serviceBound = false;
            UploadActivity.uploadStarted = false;
            UploadRecordService.broadcastSuppressed = false;

            // release the status receiver
            if (statusReceiver != null) {
                getActivity().unregisterReceiver(statusReceiver);
                statusReceiver = null;
            }
        }
    };

    /**
     * Hides the spinner and status text, then adds the alert under the tag that onStop() dismisses. The
     * text travels in the arguments bundle under "MESSAGE".
     */
    public void showAlertDialog(String message)
    {
        // Called before the progress views are hidden, so the screen may turn off once the result
        // is shown.
        listener.clearKeepScreenOn();

        // hide progress views
        progressBar.setVisibility(View.INVISIBLE);
        statusText.setVisibility(View.INVISIBLE);

        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString("MESSAGE", message);

        fragment.setArguments(args);

        fragment.show(
                getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG"
        );
    }

    /**
     * Turns each upload broadcast into spinner, status and alert settings, then applies them in
     * one pass. For example, UPLOAD_DONE hides the spinner, shows the status with UPLOAD_MESSAGE
     * and opens the alert, while UPLOADING shows spinner and status without an alert.
     */
    public final class StatusReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            String message = extras.getString("UPLOAD_MESSAGE");

            // Broadcasts that arrive while isAdded() is false leave the views untouched.
            if (!isAdded()) {
                return;
            }

            // All three start false, so any action that sets none of them, such as FINISH_UPLOAD,
            // hides both views.
            boolean isLocalShowProgressBar = false;
            boolean isLocalShowDialog = false;
            boolean isLocalShowStatus = false;

            if (action.equals("com.cyrobex.tdlink.bp.UPLOADING") ||
                    action.equals("com.cyrobex.tdlink.bp.ONE_RECORD_UPLOAD_DONE")) {
                // set UI params
                isLocalShowProgressBar = true;
                isLocalShowStatus = true;
            } else if (action.equals("com.cyrobex.tdlink.bp.UPLOAD_DONE") ||
                    action.equals("com.cyrobex.tdlink.bp.UPLOAD_FAIL")) {
                isLocalShowDialog = true;
                isLocalShowStatus = true;
            } else if (action.equals("com.cyrobex.tdlink.bp.NO_RECORD_TO_UPLOAD") ||
                    action.equals("com.cyrobex.tdlink.bp.UPLOAD_PARAMS_ERROR") ||
                    action.equals("com.cyrobex.tdlink.bp.UPLOAD_EXCEPTION") ||
                    action.equals("com.cyrobex.tdlink.bp.NO_INTERNET")) {
                // set UI params
                isLocalShowDialog = true;
            } else if (action.equals("com.cyrobex.tdlink.bp.KEEP_SCREEN_ON")) {
                // only hides progress and status below
            } else if (action.equals("com.cyrobex.tdlink.bp.FINISH_UPLOAD")) {
                // stop service upload connection
                if (UploadRecordService.serviceBound && uploadService != null) {
                    // Same unbind path as in onStart(). Clearing serviceBound lets a later start bind
                    // again.
                    getActivity().getApplicationContext()
                            .unbindService(serviceConnection);
                    UploadRecordService.serviceBound = false;
                    UploadRecordService.broadcastSuppressed = false;
                }
            } else if (action.equals("com.cyrobex.tdlink.bp.CONNECT_FAIL")) {
                // set UI params
                isLocalShowDialog = true;
            }

            //
            // apply all props
            //

            if (isLocalShowProgressBar) {
                // Visibility is changed only when it differs, which avoids needless layout
                // requests for repeated broadcasts.
                if (progressBar.getVisibility() != View.VISIBLE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            } else {
                if (progressBar.getVisibility() != View.INVISIBLE) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }

            if (isLocalShowStatus) {
                if (statusText.getVisibility() != View.VISIBLE) {
                    statusText.setVisibility(View.VISIBLE);
                }
            } else {
                if (statusText.getVisibility() != View.INVISIBLE) {
                    statusText.setVisibility(View.INVISIBLE);
                }
            }

            // The text is replaced for every action, including those that hide it.
            statusText.setText(message);

            if (isLocalShowDialog) {
                showAlertDialog(message);
            }
        }
    }

    /**
     * Fails early with a message naming the interface if the activity does not implement
     * LifecycleListener.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try {
            listener = (LifecycleListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement " + LifecycleListener.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A non-cancelable dialog ignores back presses and outside touches, so only the upload
        // flow closes it.
        setCancelable(false);
    }

    /**
     * Modal result dialog. setCancelable(false) leaves the positive button as the only way to
     * close it, and that button reports through listener.onUploadFinished().
     */
    public static class AlertDialogFragment extends DialogFragment
    {
        /**
         * Set in onAttach to the hosting activity; receives onUploadFinished from the positive
         * button.
         */
        public LifecycleListener listener;
        public String message;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.upload_busy_title)
                    .setMessage(message)
                    .setPositiveButton(R.string.upload_busy_accept, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The alert itself is not dismissed here; closing the flow is left to
                            // the activity's onUploadFinished.
                            listener.onUploadFinished();
                        }
                    })
                    .setCancelable(false);

            // return dialog
            return builder.create();
        }

        @Override
        public void onAttach (Activity activity)
        {
            super.onAttach(activity);

            try {
                listener = (LifecycleListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement " + ConnectionListener.class.getName());
            }
        }

        /**
         * Reads the message before onCreateDialog runs, and the arguments bundle must carry it.
         * Fragment arguments are kept when the fragment is recreated, so the text survives a
         * configuration change.
         */
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            Bundle args = getArguments();
            message = args.getString("MESSAGE");

            setCancelable(false);
        }
    }
}
