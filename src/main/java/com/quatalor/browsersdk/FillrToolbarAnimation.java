/*
 * Drives the autofill toolbar's animations. On the first startAnimation call it plays an intro
 * that hides the toolbar, slides it up after 300 ms and slides the text and icon in after 550 ms.
 * On later calls it shows the toolbar and, once at least three field focus events are counted,
 * fades the text and icon. mbAnimationInProgress is shared by both paths: each sets it when it
 * starts, and only the end listeners on the text view's animations clear it.
 */
package com.quatalor.browsersdk;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.android.mpmetrics.Tweak;

public class FillrToolbarAnimation {


    private Animation mSlideUpNoFade;
    private Animation mFadeInSlideUpAnimation;
    private Animation mSlideInLeft;
    private Animation fadeOutText;
    private Animation fadeOutIcon;

    private Handler myHandler;

    private Context mContext;
    private TextView autofillTextView;
    private ImageView autofillIcon;
    private FillrToolbarView mToolbarInstance;

    /**
     * Cleared on the first startAnimation call and never set again, so the intro runs at most once
     * per instance.
     */
    private boolean mbShouldAnimate = true;
    /**
     * Starts true, so the later branch of startAnimation neither shows the toolbar nor fades until
     * an end listener on a text animation clears it.
     */
    private boolean mbAnimationInProgress = true;

    /**
     * Counts focus events since the last reset; a fade needs 3 or more and zeroes the count when
     * it starts.
     */
    private int mFieldFocusCount = 0;

    private Tweak<Boolean> mToolbarAnimationFlag;

    public FillrToolbarAnimation(Context mContext, FillrToolbarView mToolbarInstance, TextView autofillTextView, ImageView autofillIcon) {
        this.mContext = mContext;
        // A Mixpanel boolean tweak that defaults to true and gates the intro through
        // getAnimateFlag.
        this.mToolbarAnimationFlag = MixpanelAPI.booleanTweak("Toolbar Animation Flag", true);
        this.mToolbarInstance = mToolbarInstance;
        this.autofillTextView = autofillTextView;
        this.autofillIcon = autofillIcon;
    }

    /**
     * Runs the toolbar intro animation on the first call; afterwards shows the toolbar
     * and fades the text and icon once enough fields have been focussed.
     */
    public void startAnimation() {
        if(mbShouldAnimate) {
            mbShouldAnimate = false;
            if(mFadeInSlideUpAnimation == null) {
                initializeAnimations();
            }
            if (mFadeInSlideUpAnimation != null && !mFadeInSlideUpAnimation.hasStarted())
                animateToolbar();
        }
        else {
            // Inside this branch mbShouldAnimate is false, so only the in-progress flag decides
            // whether the toolbar is shown.
            if(!mbShouldAnimate && !mbAnimationInProgress)
                mToolbarInstance.showToolbar(true);

            // Fades only after three or more focus events since the last reset. For example, three
            // incrementFieldFocusCount calls and no running animation.
            if (!mbAnimationInProgress && mFieldFocusCount >= 3) {
                initializeFadeOutAnimations();
                fadeOutText.setAnimationListener(onFadeInFadeOutTextAnimationListener());
                autofillTextView.startAnimation(fadeOutText);
                autofillIcon.startAnimation(fadeOutIcon);
            }
        }
    }

    /**
     * Marks an animation in progress and zeroes the count before loading, so repeated
     * startAnimation calls start no second fade until the text fade's end listener runs.
     */
    private void initializeFadeOutAnimations() {
        mbAnimationInProgress = true;
        mFieldFocusCount = 0;
        fadeOutText = AnimationUtils.loadAnimation(mContext, R.anim.fade_in_fade_out);
        fadeOutIcon = AnimationUtils.loadAnimation(mContext, R.anim.fade_in_fade_out);
    }

    private void initializeAnimations() {
        mFadeInSlideUpAnimation = AnimationUtils.loadAnimation(mContext, R.anim.text_slide_up);
        mSlideUpNoFade = AnimationUtils.loadAnimation(mContext, R.anim.toolbar_slide_up_original);
        mSlideInLeft = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_left_);

        // Fill-after holds each view at its end state after the animation finishes, until
        // clearToolbarAnimations clears it.
        mFadeInSlideUpAnimation.setFillAfter(true);
        mSlideUpNoFade.setFillAfter(true);
        mSlideInLeft.setFillAfter(true);
    }

    /**
     * Same fade as the later branch of startAnimation, but both animations are stretched to 1200
     * ms; with a count of 2 nothing happens, and with 3 it fades and resets the count to 0.
     */
    void animateToolbarIconAndText() {
        if (!mbAnimationInProgress && mFieldFocusCount >= 3) {
            mbAnimationInProgress = true;
            mFieldFocusCount = 0;
            fadeOutText = AnimationUtils.loadAnimation(mContext,
                    R.anim.fade_in_fade_out);
            fadeOutText.setDuration(1200);
            fadeOutIcon = AnimationUtils.loadAnimation(mContext,
                    R.anim.fade_in_fade_out);
            fadeOutIcon.setDuration(1200);
            fadeOutText.setAnimationListener(onFadeInFadeOutTextAnimationListener());
            autofillTextView.startAnimation(fadeOutText);
            autofillIcon.startAnimation(fadeOutIcon);
        }
    }

    /**
     * Returns false when there is no tweak, which makes animateToolbar skip the intro.
     */
    public boolean getAnimateFlag() {
        Boolean flag = false;
        if (mToolbarAnimationFlag != null) {
            flag = mToolbarAnimationFlag.get();

        }
        return flag;
    }

    public boolean animationInProgress() {
        return mbAnimationInProgress;
    }

    public void incrementFieldFocusCount() {
        mFieldFocusCount++;
    }

    public void resetFieldFocusCount() {
        mFieldFocusCount = 0;
    }

    /**
     * Hides the toolbar, then schedules the slide steps on the calling thread's looper; when the
     * flag is false nothing runs and mbAnimationInProgress keeps its value.
     */
    public void animateToolbar() {

        if (getAnimateFlag()) {
            mToolbarInstance.showToolbar(false);

            mbAnimationInProgress = true;

            // The null check stops the delayed steps from being posted twice while a handler
            // exists; resetAnimationState nulls it.
            if (myHandler == null) {
                myHandler = new Handler();

                // Postdelay to slide the toolbar up
                myHandler.postDelayed(slideUpToolbar, 300);
                // Postdelay to slide up the autofill text and logo into position
                myHandler.postDelayed(slideInTextAndIcon, 550);
            }

            // The listeners are attached before the 300 ms and 550 ms delays can elapse on this
            // thread, so they are in place when the animations start.
            mSlideInLeft.setAnimationListener(slideInLeftAnimation());
            mSlideUpNoFade.setAnimationListener(slideUpAnimationListener());
            mFadeInSlideUpAnimation.setAnimationListener(fadeInSlideUpAnimationListener());

        }
    }

    /**
     * Only the text fade gets this listener, so the end of the text fade alone clears the
     * in-progress flag.
     */
    private Animation.AnimationListener onFadeInFadeOutTextAnimationListener() {
        return new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                //Do nothing
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mbAnimationInProgress = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                //Do nothing
            }
        };
    }

    /**
     * Makes the icon visible once its slide-in ends.
     */
    private Animation.AnimationListener slideInLeftAnimation() {
        return new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (autofillIcon != null)
                    autofillIcon.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };
    }

    /**
     * Makes the toolbar view visible once its slide-up ends.
     */
    private Animation.AnimationListener slideUpAnimationListener() {
        return new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(mToolbarInstance != null) {
                    mToolbarInstance.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

        };
    }

    /**
     * Runs 300 ms after animateToolbar and does nothing if resetAnimationState has already
     * released the animation.
     */
    private Runnable slideUpToolbar = new Runnable() {
        public void run() {

            if (mToolbarInstance != null && mSlideUpNoFade != null) {
                mToolbarInstance.startAnimation(mSlideUpNoFade);
            }

        }
    };

    /**
     * Runs 550 ms after animateToolbar; the end listener of the text slide-up is what finishes the
     * intro.
     */
    private Runnable slideInTextAndIcon = new Runnable() {
        public void run() {
            if (autofillTextView != null && mFadeInSlideUpAnimation != null) {
                autofillTextView.startAnimation(mFadeInSlideUpAnimation);
            }
            if (autofillIcon != null)
                autofillIcon.startAnimation(mSlideInLeft);
        }
    };

    private Animation.AnimationListener fadeInSlideUpAnimationListener() {
        return new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                resetAnimationState();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

        };
    }

    /**
     * Releases the intro animations and the handler and clears the in-progress flag; because
     * mbShouldAnimate stays false, later startAnimation calls take the fade branch.
     */
    private void resetAnimationState() {
        clearToolbarAnimations();
        mFadeInSlideUpAnimation = null;
        mSlideUpNoFade = null;
        mSlideInLeft = null;
        myHandler = null;

        mbAnimationInProgress = false;
    }

    /**
     * Shows the text and removes the held fill-after transforms from the icon, the text and the
     * toolbar.
     */
    private void clearToolbarAnimations() {
        if (autofillTextView != null) {
            autofillTextView.setVisibility(View.VISIBLE);
        }
        if (autofillIcon != null) {
            autofillIcon.clearAnimation();
        }
        if (autofillTextView != null) {
            autofillTextView.clearAnimation();
        }
        if (mToolbarInstance != null) {
            mToolbarInstance.clearAnimation();
        }
    }

}
