/*
 * Consumes every key event except Home and Power, so a focused view swallows Back and all other
 * keys.
 */
package com.cyrobex.tdlink.bp.view;

import android.view.KeyEvent;
import android.view.View;

public final class BackKeyListener
  implements View.OnKeyListener
{
  public final boolean onKey(View v, int keyCode, KeyEvent event)
  {
    return (KeyEvent.KEYCODE_HOME != keyCode) && (KeyEvent.KEYCODE_POWER != keyCode);
  }
}
