/*
 * Shows a help overlay whose layout the caller chooses, and closes it on any tap on its root, then
 * tells an optional listener. newInstance stores the layout id in the arguments and onCreateView
 * reads it back, so instances should come from newInstance rather than the bare constructor.
 */
package com.cyrobex.tdlink.bp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;

import com.cyrobex.tdlink.bp.R;

public class HelpDialogFragment extends DialogFragment {
    /**
     * Optional; the caller sets it after creation, and it is called only after dismiss() has been
     * requested.
     */
    public OnHelpDismissListener listener;

    public final View.OnClickListener 
        onHelpClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            HelpDialogFragment.this.dismiss();

            if (HelpDialogFragment.this.listener != null) {
                HelpDialogFragment.this.listener.onDismiss();
            }
        }
    };

    public static HelpDialogFragment newInstance(int layoutResourceId) {
        HelpDialogFragment fragment = new HelpDialogFragment();

        Bundle args = new Bundle();
        args.putInt("HELP_LAYOUT_RES_ID", layoutResourceId);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The chosen layout must contain a RelativeLayout with id help_root, because the tap
        // handler is attached to that view.
        int layoutResId = getArguments().getInt("HELP_LAYOUT_RES_ID");
        View rootView = inflater.inflate(layoutResId, container, false /* attachToRoot */);

        RelativeLayout root = (RelativeLayout) rootView.findViewById(R.id.help_root);
        root.setOnClickListener(onHelpClickListener);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.HelpDialog);
    }

    public interface OnHelpDismissListener {
        public void onDismiss();
    }
}
