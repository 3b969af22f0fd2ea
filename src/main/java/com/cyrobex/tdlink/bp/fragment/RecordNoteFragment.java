/*
 * Shows a note passed in the "RECORD_NOTE" argument as read-only text in a frameless dialog, which
 * closes when its close icon is tapped.
 */
package com.cyrobex.tdlink.bp.fragment;

import com.cyrobex.tdlink.bp.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class RecordNoteFragment extends NoFrameDialogFragmetBase implements View.OnClickListener {

    public EditText noteEdit;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View contentView = inflater.inflate(R.layout.fragment_custom_dialog, container, false);

        RelativeLayout rootView = (RelativeLayout) contentView.findViewById(R.id.frag_custom_dialog);

        this.noteEdit = (EditText) contentView.findViewById(R.id.hint_text);

        ImageView closeIcon = (ImageView) contentView.findViewById(R.id.close_icon);
        closeIcon.setOnClickListener(this);

        // Removing the key listener stops keyboard input from editing the shown note.
        this.noteEdit.setKeyListener(null);

        return contentView;

    }

    @Override
    public void onClick(View v) {

        dismiss();

    }

    @Override
    public void onStart() {

        super.onStart();

        Bundle bundle = getArguments();

        // The arguments must be set before show(), as RecordListFragment does; without them,
        // bundle is null here.
        String memo = bundle.getString("RECORD_NOTE");

        this.noteEdit.setText(memo);

    }

}
