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

import com.cyrobex.tdlink.bp.TDLinkActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * Picker for bonded meters. show() starts a background scan, and MessageHandler re-enters show()
 * with results. scanning tells the two calls apart.
 */
public final class ListViewDialog extends Dialog
{
  public ListView listView;
  public Button cancelButton;
  public ArrayList devices;
  public FragmentActivity activity;
  public MessageHandler handler;
  public boolean scanning;
  public ProgressDialog progressDialog;
  public DeviceItemClickListener itemClickListener;
  public CancelClickListener cancelClickListener;
  public MeterScanThread scanThread;

  public ListViewDialog(Context context)
  {
    super(context);
  }

  public final void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
  }

  /**
   * Returns without showing anything if there is no Bluetooth adapter. If Bluetooth is off, it
   * only sets TDLinkActivity.bluetoothDisabled.
   */
  public final void show()
  {
    // Runs on both the scan-starting call and the display call, so views and listeners are bound
    // again each time.
    setContentView(2131427394);
    listView = ((ListView)findViewById(2131231010));
    cancelButton = ((Button)findViewById(2131230802));
    listView.setOnItemClickListener(itemClickListener);
    cancelButton.setOnClickListener(cancelClickListener);
    BluetoothAdapter adapter = MeterUtil.getBluetoothAdapter();
    if (adapter == null)
    {
      return;
    }

    if (!adapter.isEnabled())
    {
      TDLinkActivity.bluetoothDisabled = true;
      return;
    }

    // The first call only starts the scan; the handler calls show() again once meters were found.
    if (!scanning)
    {
      scanning = false;

      // The handler clears scanThread after every outcome, so a later scan gets a new thread. A
      // Thread can be started only once.
      if (scanThread == null)
      {
        scanThread = new MeterScanThread();
      }

      scanThread.start();
    }
    else
    {
      // Reset so the next show() from outside begins a fresh scan instead of showing stale
      // results.
      scanning = false;
      super.show();
    }
  }

  /**
   * Message codes: 0 is a scan result with "PAIRED_METER", 1 a scan error, 2 no Bluetooth support,
   * 3 scan started and 4 no bonded devices. Messages are dropped once the referenced dialog is
   * gone.
   */
  public final class MessageHandler extends Handler
  {
    public final WeakReference<ListViewDialog> dialogRef;

    public MessageHandler(ListViewDialog paramListViewDialog1)
    {
      dialogRef = (new WeakReference<>(paramListViewDialog1));
    }

    /**
     * The text goes under "MESSAGE", the key AlertDialogFragment reads back in onCreate.
     */
    public final void showAlert(String paramString)
    {
      AlertDialogFragment localAlertDialog = new AlertDialogFragment();
      Bundle localBundle = new Bundle();
      localBundle.putSerializable("MESSAGE", paramString);
      localAlertDialog.setArguments(localBundle);
      localAlertDialog.show(activity.getSupportFragmentManager(), "FRAGMENT_ALERT_DIALOG");
    }

    public final void handleMessage(Message paramMessage) {
      ListViewDialog dialog = dialogRef.get();
      if (dialog != null) {
        switch (paramMessage.what) {
          case 0:
            // Each entry is "name/address" as built by MeterScanThread.
            final ArrayList strList = paramMessage.getData().getStringArrayList("PAIRED_METER");
            CharSequence[] deviceNameList = null;
            CharSequence[] addressList = null;
            Object extra;
            String noKnownDeviceMsg;
            String name;
            if (strList.size() > 0) {
              Configuration sysConfig = activity.getResources().getConfiguration();
              Locale locale = sysConfig.locale;
              extra = new ArrayList();
              ArrayList extraList = new ArrayList();
              Iterator extraIndex = strList.iterator();
              while (extraIndex.hasNext()) {
                String data = (String) extraIndex.next();
                // For example, "Meter/00:1A:7D:DA:71:13" gives the display text
                // "Meter/00:1A:7D:DA:71:13" and the lowered "00:1a:7d:da:71:13".
                String[] values = data.split("/");
                name = values[0] + "/" + values[1];
                String lowerName = values[1].toLowerCase(locale);
                ((ArrayList) extra).add(name);
                extraList.add(lowerName);
              }

              if (((ArrayList) extra).size() > 0) {
                deviceNameList = new CharSequence[((ArrayList) extra).size()];
                ((ArrayList) extra).toArray((Object[]) deviceNameList);
              }

              if (extraList.size() > 0) {
                addressList = new CharSequence[extraList.size()];
                extraList.toArray((Object[]) addressList);
              }
            }

            if (dialog.progressDialog != null) {
              dialog.progressDialog.dismiss();
            }

            // Lets the next show() create a new MeterScanThread.
            if (scanThread != null) {
              scanThread = null;
            }

            // Both arrays are non-null only if at least one entry passed the scan filter. An empty
            // list ends in the no-known-meter alert.
            if (deviceNameList != null && addressList != null) {
              // Set before show() so that call displays the dialog instead of starting another
              // scan.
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
              // With exactly one bonded device, its address is reported at once and the dialog
              // closes without a tap. An "N/A" or empty address is not reported.
              if (nameList.size() == 1) {
                extra = ((BluetoothDevice) devices.get(0)).getAddress();
                if (!((String) extra).equals("N/A") && !TextUtils.isEmpty((CharSequence) extra)) {
                  ((MessageListener) activity).onMessage((String) extra);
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
              noKnownDeviceMsg = activity.getString(2131623996);
              showAlert(noKnownDeviceMsg);
            }
            break;
          case 1:
            // Codes 1 and 2 show the same message. Both clear scanning so the next show() rescans.
            dialog.scanning = false;
            if (dialog.progressDialog != null) {
              dialog.progressDialog.dismiss();
            }

            extra = activity.getString(2131623982);
            showAlert((String) extra);
            if (scanThread != null) {
              scanThread = null;
            }
            break;
          case 2:
            dialog.scanning = false;
            if (dialog.progressDialog != null) {
              dialog.progressDialog.dismiss();
            }

            extra = activity.getString(2131623982);
            showAlert((String) extra);
            if (scanThread != null) {
              scanThread = null;
            }
            break;
          case 3:
            // The progress dialog is reused across scans. It is not cancelable, so it stays until
            // a result message dismisses it.
            if (dialog.progressDialog == null) {
              dialog.progressDialog = new ProgressDialog(activity);
            }

            // 0 is ProgressDialog.STYLE_SPINNER.
            dialog.progressDialog.setProgressStyle(0);
            name = activity.getString(2131624183);
            dialog.progressDialog.setMessage(name);
            dialog.progressDialog.setCancelable(false);
            dialog.progressDialog.show();
            break;
          case 4:
            dialog.scanning = false;
            if (dialog.progressDialog != null) {
              dialog.progressDialog.dismiss();
            }

            extra = activity.getString(2131623996);
            showAlert((String) extra);
            if (scanThread != null) {
              scanThread = null;
            }
          default:
        }
      }
    }
  }

  /**
   * Rows show the names in items. getItem returns the position, which callers use to index
   * devices.
   */
  public final class DeviceListAdapter extends BaseAdapter
  {
    public ArrayList items;
    public LayoutInflater inflater;

    public final int getCount()
    {
      return items.size();
    }


    public final Object getItem(int paramInt)
    {
      return Integer.valueOf(paramInt);
    }

    public final long getItemId(int paramInt)
    {
      return paramInt;
    }

    public final View getView(int paramInt, View paramView, ViewGroup paramViewGroup)
    {
      View view = paramView;
      if (paramView == null)
      {
        // Inflates only when there is no recycled row view to reuse.
        view = inflater.inflate(2131427395, null);
      }

      ((CheckedTextView)view.findViewById(2131230843)).setText((CharSequence)((String)items.get(paramInt)).toString());
      return view;
    }
  }

  /**
   * Simple message dialog. The OK button does nothing beyond the default dismiss.
   */
  public static class AlertDialogFragment extends DialogFragment
  {
    public String message;

    @Override
    public final void onCreate(Bundle savedState)
    {
      super.onCreate(savedState);
      // Reads the key showAlert stores.
      this.message = getArguments().getString("MESSAGE");
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(2131624234).setMessage(this.message).setPositiveButton(2131624108, new OkClickListener());
      return builder.create();
    }
  }

  /**
   * Runs off the main thread and reports only through handler messages. The first message is
   * always 3.
   */
  public final class MeterScanThread extends Thread
  {
    public final void run()
    {
      try
      {
        handler.sendEmptyMessage(3);
        Bundle bundle = new Bundle();
        devices = MeterUtil.getBondedDevices();
        // Walks backwards so removing an item does not shift indexes still to be visited. A bonded
        // device with no name is no meter, and is removed too.
        for (int i = -1+devices.size(); i >= 0; --i)
          if (((BluetoothDevice)devices.get(i)).getName() == null || ((BluetoothDevice)devices.get(i)).getName().toLowerCase(Locale.US).contains("taidoc"))
            devices.remove(i);

        ArrayList localArrayList = new ArrayList();
        Locale localLocale = getContext().getResources().getConfiguration().locale;
        Iterator localIterator = devices.iterator();
        while (localIterator.hasNext())
        {
          BluetoothDevice localBluetoothDevice = (BluetoothDevice)localIterator.next();
          // Kept entries are known meters plus names containing "test-" or "tng", each formatted
          // as "name/address".
          if (MeterUtil.isKnownDevice(localBluetoothDevice.getName().toLowerCase(Locale.US)))
          {
            localArrayList.add(localBluetoothDevice.getName() + "/" + localBluetoothDevice.getAddress());
            continue;
          }

          if ((localBluetoothDevice.getName().toLowerCase(Locale.US).contains("test-")) || (localBluetoothDevice.getName().toLowerCase(Locale.US).contains("tng")))
          {
            localArrayList.add(localBluetoothDevice.getName() + "/" + localBluetoothDevice.getAddress());
          }
        }

        // Tests the bonded list, not the filtered one. Bonded devices with no match still send 0
        // with an empty list.
        if (devices.size() > 0)
        {
          Message localMessage = handler.obtainMessage(0);
          bundle.clear();
          bundle.putStringArrayList("PAIRED_METER", localArrayList);
          localMessage.setData(bundle);
          handler.sendMessage(localMessage);
        }
        else
        {
          handler.sendEmptyMessage(4);
        }
      }
      catch (DataException localDataException)
      {
        // DataException maps to message 2. Any other exception maps to 1.
        Log.e(ListViewDialog.class.getName(), "not support bluetooth", localDataException);
        handler.sendEmptyMessage(2);
      }
      catch (Exception localException)
      {
        Log.e(ListViewDialog.class.getName(), "get paried meter error", localException);
        handler.sendEmptyMessage(1);
      }
    }
  }
}
