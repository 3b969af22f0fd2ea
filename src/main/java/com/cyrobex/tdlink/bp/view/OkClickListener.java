/*
 * Does nothing; the alert closes by itself when OK is pressed.
 */
package com.cyrobex.tdlink.bp.view;

import android.content.DialogInterface;

public final class OkClickListener
  implements DialogInterface.OnClickListener
{
  public final void onClick(DialogInterface dialog, int which)
  {
  }
}
