package com.cyrobex.tdlink.bp.fragment;

import android.content.DialogInterface;

/**
 * Dialog button listener that does nothing.
 */
public final class NoOpClickListener implements DialogInterface.OnClickListener {
  /**
   * Clicking an AlertDialog button dismisses the dialog anyway, so nothing else is needed.
   */
  @Override
  public void onClick(DialogInterface dialogInterface, int i) {}
}
