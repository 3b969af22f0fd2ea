/*
 * A full-screen tip overlay that locks the screen orientation while open and asks for portrait
 * when closed. onCreate locks the orientation and turns off cancelling. The focused root receives
 * clicks and keys. A tap on the root or the Back key dismisses the tip and requests portrait,
 * while every other key except Home and Power is swallowed.
 */
package com.cyrobex.tdlink.bp.view;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.cyrobex.tdlink.bp.R;
import com.cyrobex.tdlink.bp.fragment.FullScreenDialogFragmentBase;

public class RecordSymbolTip extends FullScreenDialogFragmentBase
{
  public RelativeLayout rootLayout;
  public final View.OnKeyListener keyListener = new View.OnKeyListener()
  {
    public final boolean onKey(View v, int keyCode, KeyEvent event)
    {
      // Home, Power and Back return false and stay unconsumed; Back is acted on here first.
      boolean handled = false;
      if ((KeyEvent.KEYCODE_HOME != keyCode) && (KeyEvent.KEYCODE_POWER != keyCode))
      {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
          dismiss();
          // Portrait replaces the lock set in onCreate, so the activity must still be attached
          // here.
          getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else
        {
          handled = true;
        }
      }
      return handled;
    }
  };
  public final View.OnClickListener clickListener = new View.OnClickListener()
  {
    public final void onClick(View v)
    {
      dismiss();
      getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
  };

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.record_symbol_tip, container, false);
    this.rootLayout = ((RelativeLayout)view.findViewById(R.id.overlay_root));
    this.rootLayout.setFocusableInTouchMode(true);
    this.rootLayout.requestFocus();
    this.rootLayout.setOnClickListener(this.clickListener);
    this.rootLayout.setOnKeyListener(this.keyListener);

    return view;
  }

  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Holds the current orientation while the tip shows.
    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    // Non-cancellable, so only the two listeners here close the tip.
    setCancelable(false);
  }
}
