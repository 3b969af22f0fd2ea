/*
 * A full-screen, non-cancellable loading overlay with a spinner and a message. onCreateView
 * inflates the layout, focuses the root so it receives key events, and attaches BackKeyListener,
 * so every key except Home and Power is consumed. setCancelable(false) in onCreate stops Back and
 * outside touches from closing the fragment's dialog.
 */
package com.cyrobex.tdlink.bp.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrobex.tdlink.bp.R;
import com.cyrobex.tdlink.bp.fragment.FullScreenDialogFragmentBase;

public class Loading extends FullScreenDialogFragmentBase
{
  public final BackKeyListener keyListener = new BackKeyListener();
  public ProgressBar progressBar;
  public TextView messageView;
  public RelativeLayout keyLayout;

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.dialog_loading, container, false);
    this.progressBar = ((ProgressBar)view.findViewById(R.id.loading_progress));
    this.messageView = ((TextView)view.findViewById(R.id.loading_message));
    this.keyLayout = ((RelativeLayout)view.findViewById(R.id.overlay_root));
    // Focusable in touch mode so the root keeps focus, and so its key events, even after the user
    // touches the screen.
    this.keyLayout.setFocusableInTouchMode(true);
    this.keyLayout.requestFocus();
    this.progressBar.setVisibility(View.VISIBLE);
    this.messageView.setVisibility(View.VISIBLE);
    this.keyLayout.setOnKeyListener(this.keyListener);

    this.progressBar.setIndeterminate(false);
    // The same animated drawable serves as both the progress and the indeterminate drawable, so
    // either mode shows the spinner.
    this.progressBar.setProgressDrawable(getResources().getDrawable(R.anim.progress_bar_spinner_drawable));
    this.progressBar.setIndeterminateDrawable(getResources().getDrawable(R.anim.progress_bar_spinner_drawable));
    this.progressBar.setMinimumHeight(20);

    return view;
  }

  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setCancelable(false);
  }
}
