/*
 * Animation listener whose three callbacks do nothing, for use where a listener is required but no
 * reaction is wanted.
 */
package app.ui;

import android.view.animation.Animation;

public final class NoOpAnimationListener implements Animation.AnimationListener {

	public void onAnimationEnd(Animation animation) {
		
	}
	
	public void onAnimationRepeat(Animation animation) {
		
	}
	
	public void onAnimationStart(Animation animation) {
		
	}
}
