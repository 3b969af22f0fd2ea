package com.cyrobex.tdlink.bp.view;

import android.view.View;

/**
 * Closes the picker without reporting any address.
 */
public final class CancelClickListener
  implements View.OnClickListener
{
  public final ListViewDialog dialog;

  public CancelClickListener(ListViewDialog paramListViewDialog)
  {
    dialog = paramListViewDialog;
  }

  public final void onClick(View paramView)
  {
    dialog.dismiss();
  }
}
