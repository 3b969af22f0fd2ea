/*
 * Handles a tap on a row of the device-list dialog by passing the chosen Bluetooth device's
 * address to the dialog's activity, then closing the dialog.
 */
package com.cyrobex.tdlink.bp.view;

import app.callbacks.MessageListener;

import com.cyrobex.tdlink.bp.R;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;

public final class DeviceItemClickListener
  implements AdapterView.OnItemClickListener
{
  public final ListViewDialog dialog;

  public DeviceItemClickListener(ListViewDialog dialog)
  {
    this.dialog = dialog;
  }

  public final void onItemClick(AdapterView parent, View view, int position, long id)
  {
    CheckedTextView itemView = (CheckedTextView)view.findViewById(R.id.paired_meter_name);
    // The row position indexes dialog.devices directly, so the rows must follow that list's order.
    BluetoothDevice device = (BluetoothDevice)dialog.devices.get(position);
    String address = device.getAddress();
    // The activity, which must implement MessageListener, is told only when the address is neither
    // "N/A" nor empty; the dialog closes either way.
    if (!address.equals("N/A") && !TextUtils.isEmpty(address))
    {
      ((MessageListener)dialog.activity).onMessage(address);
    }
    dialog.dismiss();
  }
}
