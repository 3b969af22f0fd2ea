package com.cyrobex.tdlink.bp.view;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.cyrobex.tdlink.bp.fragment.FullScreenDialogFragmentBase;

public class RecordSymbolTip extends FullScreenDialogFragmentBase
{
  public RelativeLayout rootLayout;
  /**
   * Back closes the tip and returns to portrait without consuming the event. Home and Power pass
   * through, and all other keys are consumed.
   */
  public final View.OnKeyListener keyListener = new View.OnKeyListener()
  {
    public final boolean onKey(View v, int keyCode, KeyEvent event)
    {
      boolean handled = false;
      if ((KeyEvent.KEYCODE_HOME != keyCode) && (KeyEvent.KEYCODE_POWER != keyCode))
      {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
          dismiss();
          // 1 is ActivityInfo.SCREEN_ORIENTATION_PORTRAIT.
          getActivity().setRequestedOrientation(1);
        }
        else
        {
          handled = true;
        }
      }
      return handled;
    }
  };
  /**
   * A tap anywhere on the root closes the tip and restores portrait.
   */
  public final View.OnClickListener clickListener = new View.OnClickListener()
  {
    public final void onClick(View v)
    {
      dismiss();
      getActivity().setRequestedOrientation(1);
    }
  };

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View localView = inflater.inflate(2131427414, container, false);
    this.rootLayout = ((RelativeLayout)localView.findViewById(2131231089));
    // Focus lets the root receive key events for keyListener.
    this.rootLayout.setFocusableInTouchMode(true);
    this.rootLayout.requestFocus();
    this.rootLayout.setOnClickListener(this.clickListener);
    this.rootLayout.setOnKeyListener(this.keyListener);

    return localView;
  }

  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // 0xE (14) is ActivityInfo.SCREEN_ORIENTATION_LOCKED. It holds the current orientation while
    // the tip shows.
    getActivity().setRequestedOrientation(0xE);
    setCancelable(false);
  }
}
