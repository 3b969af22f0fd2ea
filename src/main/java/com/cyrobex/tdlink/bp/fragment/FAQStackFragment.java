/*
 * Holds the FAQ pages in a child fragment manager and shows the FAQ home page as its first page,
 * on first creation only.
 */
package com.cyrobex.tdlink.bp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cyrobex.tdlink.bp.R;

public class FAQStackFragment extends FAQFragmentBase {
    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // attachToRoot is false because the fragment manager attaches the view itself.
        return layoutInflater.inflate(R.layout.fragment_tab_faq, viewGroup, false);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // a recreated stack has its pages restored
        if (bundle != null) return;
        // The home page is added without addToBackStack, so popBackStack on this manager cannot
        // remove it.
        FAQHomeFragment homeFragment = new FAQHomeFragment();
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.layout_main, homeFragment, "FRAGMENT_FAQ_HOME");
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commit();
    }
}
