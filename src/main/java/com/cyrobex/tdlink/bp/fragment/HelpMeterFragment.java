/*
 * Shows a meter help overlay that closes on any tap. Whenever it stops, it asks the settings
 * owner, reached through its listener, to reload the meter settings. It has no factory, so whoever
 * creates it must put the layout id under HELP_LAYOUT_RES_ID in its arguments.
 */
package com.cyrobex.tdlink.bp.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;

import com.cyrobex.tdlink.bp.R;

public class HelpMeterFragment extends DialogFragment {
    /**
     * When this is null, stopping reloads nothing.
     */
    public SettingFragment.MeterHelpListener listener;


    public final View.OnClickListener onHelpClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Log.i("HelpMeterFragment", "mHelpOnClickListener");
            HelpMeterFragment.this.dismiss();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutResId = getArguments().getInt("HELP_LAYOUT_RES_ID");

        View rootView = inflater.inflate(layoutResId, container, false /* attachToRoot */);

        RelativeLayout root = (RelativeLayout) rootView.findViewById(R.id.help_root);
        root.setOnClickListener(onHelpClickListener);

        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs on every stop, whether the overlay closed by a tap or the fragment stopped for
        // another reason.
        if (this.listener != null) {
            Log.i("SettingFragment", "mHelpOnClickListener");
            this.listener.owner.meterDialog.reloadMeterSettings();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.HelpDialog);
        
        Log.i("HelpMeterFragment", "onCreate");
    }
}
