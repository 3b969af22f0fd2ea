/*
 * Shows Bluetooth devices in a dialog and reports the choice through selectListener. A row's
 * connect button passes that device, the close button passes null, and both dismiss the dialog.
 * show() sets the layout and creates the list view, close button and adapter, so it must run
 * before setDevices, which uses the adapter and the button. DeviceAdapter reads the devices field
 * for every row.
 */
package app.widget;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.callbacks.DeviceListener;

import com.cyrobex.tdlink.bp.R;

import java.util.ArrayList;

public final class DeviceListDialog extends Dialog {

    /**
     * Constructor with a Context parameter.
     */
    public DeviceListDialog(FragmentActivity context) {
        super(context);
    }

    public final void setDevices(ArrayList<BluetoothDevice> devices) {
        // The dialog keeps its own list and copies the given devices into it, so later changes to
        // the caller's list do not show.
        if (this.devices == null) {
            this.devices = new ArrayList<BluetoothDevice>();
        }
        else {
            this.devices.clear();
        }
        this.devices.addAll(devices);
        this.deviceAdapter.notifyDataSetChanged();

        // An empty result behaves as a cancel: the simulated click sends null to the listener and
        // closes the dialog.
        if (devices.isEmpty() == true) {
            this.closeButton.performClick();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void show() {
        // The layout is set on every show and the views are looked up after it. Each show
        // therefore builds a fresh adapter.
        this.setContentView(R.layout.activity_device_list);
        super.show();
        this.deviceList = (ListView) this.findViewById(R.id.device_list);
        this.closeButton = (Button) this.findViewById(R.id.close_button);
        this.closeButton.setOnClickListener(this.cancelListener);
        this.deviceAdapter = new DeviceAdapter(this.getContext());
        this.deviceList.setAdapter(this.deviceAdapter);
    }

    public final class DeviceAdapter extends BaseAdapter {
        /**
         * Constructor with a Context parameter.
         */
        public DeviceAdapter(Context context) {
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public final int getCount() {
            // A null list counts as zero rows, so the adapter can be attached before any devices
            // arrive.
            return ((devices != null) ? devices.size() : 0);
        }
        @Override
        public final Object getItem(int position) {
            // The item returned is the position itself and not the device. Callers needing the
            // device read devices by that position.
            return position;
        }
        @Override
        public final long getItemId(int position) {
            return position;
        }


        @Override
        public final View getView(final int position, View convertView, ViewGroup parent) {
            DeviceViewHolder viewHolder = null;
            // A new row view is inflated only when there is none to recycle, and its views are
            // stored in a holder tag. Recycled rows reuse the holder.
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.content_device_list, null);
                viewHolder = new DeviceViewHolder();
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.device_name);
                viewHolder.connectButton = (Button) convertView.findViewById(R.id.connect_button);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (DeviceViewHolder) convertView.getTag();
            }
            viewHolder.nameView.setText(devices.get(position).getName());
            // The listener is set again on every bind so it picks up this row's position, since
            // the recycled view may have belonged to another row.
            viewHolder.connectButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        BluetoothDevice device = devices.get(position);
                        String address = device.getAddress();
                        // A device whose address is "N/A" or empty is not reported, yet the dialog
                        // still closes.
                        if (address.equals("N/A") == false) {
                            if (TextUtils.isEmpty(address) == false) {
                                if (selectListener != null) selectListener.onDeviceFound(device);
                            }
                        }
                        dismiss();
                    }
                }
            );
            return convertView;
        }

        public LayoutInflater inflater = null;
    }

    public final class DeviceViewHolder {
        public TextView nameView;
        public Button connectButton;
    }


    /**
     * Container for the callback receiving the selected device.
     */
    public DeviceListener selectListener;
    /**
     * Container for all detected devices.
     */
    public ArrayList<BluetoothDevice> devices;
    /**
     * Container for the list view used to show the scanned device list.
     */
    public ListView deviceList = null;
    /**
     * Container for the DeviceAdapter instance.
     */
    public DeviceAdapter deviceAdapter;
    /**
     * Container for the button used to cancel selection action.
     */
    public Button closeButton;

    public final View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Passing null tells the listener that no device was chosen.
                if (selectListener != null) selectListener.onDeviceFound(null);
                dismiss();
            }
        };
}
