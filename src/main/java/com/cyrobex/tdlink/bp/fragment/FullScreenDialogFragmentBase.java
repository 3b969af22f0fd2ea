package com.cyrobex.tdlink.bp.fragment;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class FullScreenDialogFragmentBase extends DialogFragment {
    @Override
    public void z(Bundle savedInstanceState) {
        super.z(savedInstanceState);
        this.a0(2131689745);
    }
}
