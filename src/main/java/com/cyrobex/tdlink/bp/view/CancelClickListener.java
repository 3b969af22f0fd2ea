/*
 * Closes the device-list dialog it was built with when its view is clicked.
 */
package com.cyrobex.tdlink.bp.view;

import android.view.View;

public final class CancelClickListener
  implements View.OnClickListener
{
  public final ListViewDialog dialog;

  public CancelClickListener(ListViewDialog dialog)
  {
    this.dialog = dialog;
  }

  public final void onClick(View v)
  {
    dialog.dismiss();
  }
}
