/*
 * Animates progress bars found inside a LinearLayout from 0 to 100 over three seconds using a
 * ValueAnimator whose listener pushes each animated value into its bar. Only the first and third
 * bars are animated, and the third switches to indeterminate mode once its progress passes 50.
 */
package com.quatalor.embedded.browsersdk;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.nineoldandroids.animation.TypeEvaluator;
import com.nineoldandroids.animation.ValueAnimator;
import com.quatalor.core.R;

public class FEAnimations {

	private View mProgressbar;

	public FEAnimations(View pView) {
		mProgressbar = pView;
	}

	public void initProgressbars() {
		// Any holder view that is not a LinearLayout is left untouched and nothing animates.
		if(mProgressbar instanceof LinearLayout) {
			final ProgressBar progBar1 = (ProgressBar)mProgressbar.findViewById(R.id.progbar_one);
			ProgressBar progBar2 = (ProgressBar)mProgressbar.findViewById(R.id.progbar_two);
			final ProgressBar progBar3 = (ProgressBar)mProgressbar.findViewById(R.id.progbar_three);
			progBar1.setProgress(0);
			progBar1.setMax(100);
			startAnimation(progBar1, 100, false);
			// Passing true here makes this bar spin indeterminately for the second half of the
			// run.
			startAnimation(progBar3, 100, true);
		}
	}

	/**
	 * Builds and starts a 3000 ms integer animator from 0 to value; the update listener copies
	 * every animated integer into progBar.
	 */
	private void startAnimation(final ProgressBar progBar, int value, final boolean pboolSwitchToIndeterminate){
		// value animator from the bundled animation library
		ValueAnimator animator = new ValueAnimator();
		animator.setObjectValues(0, value);

		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				Integer value = (Integer) animation.getAnimatedValue();
				progBar.setProgress(value);
				if(pboolSwitchToIndeterminate) {
					// Strictly greater than 50, so a value of 50 stays determinate and 51 turns
					// the bar indeterminate; values drop back only if the animation goes below 51.
					if (value>50) {
						progBar.setIndeterminate(true);
					} else {
						progBar.setIndeterminate(false);
					}
				}
			}
		});


		animator.setEvaluator(new TypeEvaluator<Integer>() {
			@Override
			public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
				// Scales the span by the fraction and rounds, so with 0 to 100 a fraction of 0.254
				// gives 25.
				return Math.round((endValue - startValue) * fraction);
			}
		});
		animator.setDuration(3000L);
		animator.start();
	}		

}
