package com.cyrobex.tdlink.bp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.i_2;

import com.cyrobex.tdlink.bp.R;

public class FAQStackFragment extends FAQFragmentBase {
    @Override
    public final View A(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        return layoutInflater.inflate(R.layout.fragment_tab_faq, viewGroup, false);
    }

    @Override
    public final void z(Bundle bundle) {
        super.z(bundle);
        FAQHomeFragment homeFragment = new FAQHomeFragment();
        i_2 fragmentManager = m();
        androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(fragmentManager);
        // Places the FAQ home page into layout_main under the tag FRAGMENT_FAQ_HOME.
        transaction.e(R.id.layout_main, homeFragment, "FRAGMENT_FAQ_HOME", 1);
        transaction.f = 4099;
        transaction.h(false);
    }
}
