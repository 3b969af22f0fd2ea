/*
 * Blank page used at both pager edges; it supplies no view.
 */
package com.cyrobex.tdlink.bp.fragment;

import androidx.fragment.app.Fragment;

public class EmptyFragment extends Fragment {

    public EmptyFragment() {
    	
    }
}
