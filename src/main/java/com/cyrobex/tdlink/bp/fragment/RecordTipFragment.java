/*
 * Full-screen dialog that slides a tip panel up from the bottom of the screen and back again.
 * onCreateView hides the panel and registers a layout listener. Once the root has a height, the
 * listener removes itself, sets the panel's top margin from the screen height, makes it visible
 * and starts the animation. RecordTipAnimationListener receives this fragment to react to the
 * animation's events.
 */
package com.cyrobex.tdlink.bp.fragment;

import app.ui.RecordTipAnimationListener;

import app.date.ViewUtils;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cyrobex.tdlink.bp.R;

import java.util.HashMap;

public class RecordTipFragment extends FullScreenDialogFragmentBase {

    public LinearLayout tipLayout;
    public RelativeLayout rootLayout;

    public final ViewTreeObserver.OnGlobalLayoutListener layoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener waits until the root is measured. It removes itself first, so
                    // the placement and animation run only once.
                    if (rootLayout != null && rootLayout.getHeight() > 0) {
                        // place tip layout
                        rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);

                        HashMap screenSize = ViewUtils.getScreenSize(getActivity());
                        int action = Math.round(ViewUtils.convertDimension(getActivity(), 48, TypedValue.COMPLEX_UNIT_DIP));
                        int bottomMargin = Math.round(ViewUtils.convertDimension(getActivity(), 25, TypedValue.COMPLEX_UNIT_DIP));
                        // Places the panel's bottom 48dp plus 25dp above the screen bottom. For
                        // example, a 1920 px screen at 3x density with a 300 px panel gives 1920 −
                        // 144 − 75 − 300 = 1401 px.
                        int margin = (Integer) screenSize.get("SCREEN_HEIGHT") - action - bottomMargin - tipLayout.getHeight() ;

                        RelativeLayout.LayoutParams layoutParams =
                                (RelativeLayout.LayoutParams) tipLayout.getLayoutParams();
                        layoutParams.topMargin = margin;
                        tipLayout.setLayoutParams(layoutParams);

                        tipLayout.setVisibility(View.VISIBLE);

                        // animate in

                        Animation animation;
                        // The panel height is read after setting the margin. setLayoutParams only
                        // takes effect on the next layout, so this is still the measured height.
                        int height = tipLayout.getHeight();
                        // The y offset starts one panel height below the final position and ends
                        // at 0, so the panel rises into place. x does not move.
                        animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, height, Animation.ABSOLUTE, 0);
                        animation.setDuration(800);
                        animation.setInterpolator(new AccelerateInterpolator());
                        animation.setStartOffset(0);
                        // One reverse repeat plays the slide in and then back out, 1600 ms in
                        // total.
                        animation.setRepeatCount(1);
                        animation.setRepeatMode(Animation.REVERSE);
                        animation.setAnimationListener(new RecordTipAnimationListener(RecordTipFragment.this));
                        tipLayout.startAnimation(animation);

                    }
                }
            };



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_record_tip, container, false);

        rootLayout = view.findViewById(R.id.main_layout);
        tipLayout  = view.findViewById(R.id.tip_layout);

        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        // The panel stays invisible until the listener has positioned it, so it never appears at
        // its layout position first.
        tipLayout.setVisibility(View.INVISIBLE);

        return view;
    }
}
