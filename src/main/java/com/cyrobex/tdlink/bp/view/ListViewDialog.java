/*
 * Lets the user pick a bonded Bluetooth meter and hands its address to the hosting activity
 * through MessageListener. show() checks the adapter and starts MeterScanThread, which reads
 * bonded devices off the main thread and reports back to MessageHandler with codes 0 to 4. Code 3
 * raises a spinner, and code 0 carries the found entries. After code 0 the handler sets scanning
 * and calls show() again, so the dialog actually appears, or it sends a lone device straight to
 * the activity. Codes 1, 2 and 4 end the scan with an alert. The devices list is written by the
 * scan thread and read by the handler and DeviceItemClickListener.
 */
package com.cyrobex.tdlink.bp.view;

import app.callbacks.MessageListener;
import app.error.DataException;
import app.meter.MeterUtil;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.cyrobex.tdlink.bp.R;
import com.cyrobex.tdlink.bp.TDLinkActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public final class ListViewDialog extends Dialog
{
  public ListView listView;
  public Button cancelButton;
  /**
   * Bonded devices left after the scan thread's filtering, assigned on that thread and read on the
   * main thread to build rows and to resolve a tapped row.
   */
  public ArrayList devices;
  public FragmentActivity activity;
  public MessageHandler handler;
  /**
   * False until the handler has results; show() reads it to choose between starting a scan and
   * really displaying the dialog.
   */
  public boolean scanning;
  public ProgressDialog progressDialog;
  public DeviceItemClickListener itemClickListener;
  public CancelClickListener cancelClickListener;
  /**
   * The handler sets this back to null when a scan ends, so the next show() builds a new thread,
   * since a Thread can be started only once.
   */
  public MeterScanThread scanThread;

  public ListViewDialog(Context context)
  {
    super(context);
  }

  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
  }

  public final void show()
  {
    // Layout and listeners are set up on every call, including the second call from the handler,
    // before any Bluetooth check.
    setContentView(R.layout.dialog_paired_meter_list);
    listView = ((ListView)findViewById(R.id.paired_meter_list));
    cancelButton = ((Button)findViewById(R.id.paired_meter_cancel));
    listView.setOnItemClickListener(itemClickListener);
    cancelButton.setOnClickListener(cancelClickListener);
    BluetoothAdapter adapter = MeterUtil.getBluetoothAdapter();
    // Without an adapter show() returns, with nothing scanned or shown.
    if (adapter == null)
    {
      return;
    }

    if (!adapter.isEnabled())
    {
      // Bluetooth switched off is only recorded in TDLinkActivity's static flag; no scan starts
      // and nothing is shown.
      TDLinkActivity.bluetoothDisabled = true;
      return;
    }

    // The first call only starts the scan; the handler calls show() again once meters were found.
    if (!scanning)
    {
      scanning = false;

      if (scanThread == null)
      {
        scanThread = new MeterScanThread();
      }

      scanThread.start();
    }
    else
    {
      // Clearing the flag here means a later outside call to show() starts a fresh scan.
      scanning = false;
      super.show();
    }
  }

  /**
   * Runs on the Looper of the thread that created it and drives the spinner, the alerts and the
   * device list from the scan thread's codes.
   */
  public final class MessageHandler extends Handler
  {
    /**
     * Weak, so a pending message does not keep a closed dialog alive; messages that arrive after
     * it is collected are ignored.
     */
    public final WeakReference<ListViewDialog> dialogRef;

    public MessageHandler(ListViewDialog dialog)
    {
      dialogRef = (new WeakReference<>(dialog));
    }

    /**
     * Needs the enclosing dialog's activity to be set, because the alert is a fragment shown on
     * its fragment manager.
     */
    public final void showAlert(String message)
    {
      AlertDialogFragment alertDialog = new AlertDialogFragment();
      Bundle arguments = new Bundle();
      // AlertDialogFragment.onCreate reads the text back under the same "MESSAGE" key.
      arguments.putSerializable("MESSAGE", message);
      alertDialog.setArguments(arguments);
      alertDialog.show(activity.getSupportFragmentManager(), "FRAGMENT_ALERT_DIALOG");
    }

    public final void handleMessage(Message message) {
      ListViewDialog dialog = dialogRef.get();
      if (dialog != null) {
        // The scan thread sends these codes: 0 results, 1 unexpected error, 2 DataException, 3
        // scan started, 4 no bonded device left.
        switch (message.what) {
          case 0:
            // Each entry is "name/address" as the scan thread builds it.
            final ArrayList entries = message.getData().getStringArrayList("PAIRED_METER");
            CharSequence[] deviceNameList = null;
            CharSequence[] addressList = null;
            String noKnownDeviceMsg;
            String name;
            if (entries.size() > 0) {
              Configuration sysConfig = activity.getResources().getConfiguration();
              Locale locale = sysConfig.locale;
              ArrayList names = new ArrayList();
              ArrayList addresses = new ArrayList();
              Iterator entryIterator = entries.iterator();
              while (entryIterator.hasNext()) {
                String data = (String) entryIterator.next();
                // Example: "Meter1/00:11:22:AA:BB:CC" gives the name "Meter1/00:11:22:AA:BB:CC"
                // and the address "00:11:22:aa:bb:cc", lowercased with the configuration locale.
                String[] values = data.split("/");
                name = values[0] + "/" + values[1];
                String lowerName = values[1].toLowerCase(locale);
                names.add(name);
                addresses.add(lowerName);
              }

              // Both arrays stay null when entries is empty, which leads to the not-paired alert
              // below.
              if (names.size() > 0) {
                deviceNameList = new CharSequence[names.size()];
                names.toArray(deviceNameList);
              }

              if (addresses.size() > 0) {
                addressList = new CharSequence[addresses.size()];
                addresses.toArray(addressList);
              }
            }

            if (dialog.progressDialog != null) {
              dialog.progressDialog.dismiss();
            }

            if (scanThread != null) {
              scanThread = null;
            }

            // Reached only when at least one known or test meter was found; otherwise the user
            // gets the meter_not_paired alert.
            if (deviceNameList != null && addressList != null) {
              // Setting scanning first makes show() take its display branch instead of starting
              // another scan.
              dialog.scanning = true;
              dialog.show();
              if (listView.getAdapter() != null && listView.getAdapter().getCount() > 0) {
                listView.removeAllViews();
              }

              final ArrayList nameList = new ArrayList();

              // Rows come from devices, the named bonded devices minus "taidoc" names, not from the
              // filtered entries. A row position therefore indexes devices, as
              // DeviceItemClickListener expects.
              for (int i = 0; i < devices.size(); ++i) {
                nameList.add(((BluetoothDevice) devices.get(i)).getName());
              }

              DeviceListAdapter adapter;
              // With one bonded device the list is skipped: its address goes straight to the
              // activity and the dialog closes.
              if (nameList.size() == 1) {
                String address = ((BluetoothDevice) devices.get(0)).getAddress();
                if (!address.equals("N/A") && !TextUtils.isEmpty(address)) {
                  ((MessageListener) activity).onMessage(address);
                }
                dismiss();
              } else {
                Context context = getContext();
                adapter = new DeviceListAdapter();
                adapter.inflater = null;
                adapter.items = nameList;
                adapter.inflater = ((LayoutInflater) context.getSystemService("layout_inflater"));

                listView.setAdapter(adapter);
                listView.setSelection(0);
              }
            } else {
              dialog.scanning = false;
              noKnownDeviceMsg = activity.getString(R.string.meter_not_paired);
              showAlert(noKnownDeviceMsg);
            }
            break;
          case 1:
            // Each failure code clears scanning, hides the spinner, shows an alert and drops the
            // finished thread.
            dialog.scanning = false;
            if (dialog.progressDialog != null) {
              dialog.progressDialog.dismiss();
            }

            showAlert(activity.getString(R.string.bluetooth_not_supported));
            if (scanThread != null) {
              scanThread = null;
            }
            break;
          case 2:
            dialog.scanning = false;
            if (dialog.progressDialog != null) {
              dialog.progressDialog.dismiss();
            }

            showAlert(activity.getString(R.string.bluetooth_not_supported));
            if (scanThread != null) {
              scanThread = null;
            }
            break;
          case 3:
            // The spinner is created once and reused across scans. The user cannot cancel it, so
            // only codes 0, 1, 2 and 4 close it.
            if (dialog.progressDialog == null) {
              dialog.progressDialog = new ProgressDialog(activity);
            }

            dialog.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.progressDialog.setMessage(activity.getString(R.string.searching_paired_meters));
            dialog.progressDialog.setCancelable(false);
            dialog.progressDialog.show();
            break;
          case 4:
            dialog.scanning = false;
            if (dialog.progressDialog != null) {
              dialog.progressDialog.dismiss();
            }

            showAlert(activity.getString(R.string.meter_not_paired));
            if (scanThread != null) {
              scanThread = null;
            }
          default:
        }
      }
    }
  }

  /**
   * Supplies one CheckedTextView row per device name.
   */
  public final class DeviceListAdapter extends BaseAdapter
  {
    public ArrayList items;
    public LayoutInflater inflater;

    public final int getCount()
    {
      return items.size();
    }


    public final Object getItem(int position)
    {
      // Returns the position, not the name; row taps resolve devices by position instead.
      return Integer.valueOf(position);
    }

    public final long getItemId(int position)
    {
      return position;
    }

    public final View getView(int position, View convertView, ViewGroup parent)
    {
      View view = convertView;
      // A recycled row from the ListView is reused, and a row is inflated only when none is
      // passed.
      if (convertView == null)
      {
        view = inflater.inflate(R.layout.item_paired_meter, null);
      }

      ((CheckedTextView)view.findViewById(R.id.paired_meter_name)).setText(((String)items.get(position)).toString());
      return view;
    }
  }

  /**
   * A one-button alert whose text comes from its arguments. It is static and keeps its text in
   * arguments, so the framework can recreate it.
   */
  public static class AlertDialogFragment extends DialogFragment
  {
    public String message;

    @Override
    public final void onCreate(Bundle savedState)
    {
      super.onCreate(savedState);
      // Arguments must be set before the fragment is shown, as showAlert does.
      this.message = getArguments().getString("MESSAGE");
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      // The OK listener does nothing; AlertDialog closes itself when the button is pressed.
      builder.setTitle(R.string.meter_notification_title).setMessage(this.message).setPositiveButton(R.string.ok, new OkClickListener());
      return builder.create();
    }
  }

  public final class MeterScanThread extends Thread
  {
    public final void run()
    {
      try
      {
        // Code 3 raises the spinner before the bonded-device lookup starts.
        handler.sendEmptyMessage(3);
        Bundle bundle = new Bundle();
        // Replaces the dialog's devices list, which later also indexes the rows.
        devices = MeterUtil.getBondedDevices();
        // Walks backwards so removing an item does not shift indexes still to be visited. A bonded
        // device with no name is no meter, and is removed too.
        for (int i = -1+devices.size(); i >= 0; --i)
          if (((BluetoothDevice)devices.get(i)).getName() == null || ((BluetoothDevice)devices.get(i)).getName().toLowerCase(Locale.US).contains("taidoc"))
            devices.remove(i);

        // Entries keep only known meters, plus names containing "test-" or "tng", each as
        // "name/address". devices keeps every remaining named device.
        ArrayList entries = new ArrayList();
        Locale locale = getContext().getResources().getConfiguration().locale;
        Iterator deviceIterator = devices.iterator();
        while (deviceIterator.hasNext())
        {
          BluetoothDevice device = (BluetoothDevice)deviceIterator.next();
          // Names are lowercased with Locale.US so matching does not depend on the user's
          // language.
          if (MeterUtil.isKnownDevice(device.getName().toLowerCase(Locale.US)))
          {
            entries.add(device.getName() + "/" + device.getAddress());
            continue;
          }

          if ((device.getName().toLowerCase(Locale.US).contains("test-")) || (device.getName().toLowerCase(Locale.US).contains("tng")))
          {
            entries.add(device.getName() + "/" + device.getAddress());
          }
        }

        // The result is sent when any device survives filtering, even if entries is empty; the
        // handler then shows the not-paired alert.
        if (devices.size() > 0)
        {
          Message message = handler.obtainMessage(0);
          bundle.clear();
          bundle.putStringArrayList("PAIRED_METER", entries);
          message.setData(bundle);
          handler.sendMessage(message);
        }
        else
        {
          handler.sendEmptyMessage(4);
        }
      }
      catch (DataException e)
      {
        // A DataException maps to code 2 and any other failure to code 1; both end in the same
        // bluetooth_not_supported alert.
        Log.e(ListViewDialog.class.getName(), "not support bluetooth", e);
        handler.sendEmptyMessage(2);
      }
      catch (Exception e)
      {
        Log.e(ListViewDialog.class.getName(), "get paried meter error", e);
        handler.sendEmptyMessage(1);
      }
    }
  }
}
