package com.cyrobex.tdlink.bp.view;

import app.callbacks.MessageListener;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;

/**
 * Row position indexes dialog.devices, the same list and order the adapter was built from. The
 * activity must implement MessageListener.
 */
public final class DeviceItemClickListener
  implements AdapterView.OnItemClickListener
{
  public final ListViewDialog dialog;

  public DeviceItemClickListener(ListViewDialog paramListViewDialog)
  {
    dialog = paramListViewDialog;
  }

  public final void onItemClick(AdapterView paramAdapterView, View paramView, int paramInt, long paramLong)
  {
    CheckedTextView itemView = (CheckedTextView)paramView.findViewById(2131230843);
    BluetoothDevice device = (BluetoothDevice)dialog.devices.get(paramInt);
    String address = device.getAddress();
    // "N/A" or empty addresses are not reported, but the dialog closes either way.
    if (!address.equals("N/A") && !TextUtils.isEmpty(address))
    {
      ((MessageListener)dialog.activity).onMessage(address);
    }
    dialog.dismiss();
  }
}
