package com.cyrobex.tdlink.bp.fragment;

import androidx.fragment.app.d_2;

/**
 * Blank page placed at both ends of the analysis pager.
 */
public class EmptyFragment extends d_2 {

    public EmptyFragment() {
    	
    }
}
