package com.quatalor.browsersdk;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatalor.browsersdk.analytics.FillrAnalyticsEvents;
import com.quatalor.browsersdk.analytics.FillrAnalyticsManager;
import com.quatalor.core.R;

/**
 * The bar a browser shows above the keyboard while a form field has focus, with the autofill
 * text and icon. A tap on it is the secure autofill button: the browser starts the fill from its
 * OnClickListener. All calls belong on the UI thread.
 */
public class FillrToolbarView extends LinearLayout {

    private FillrToolbarAnimation mAnimation;
    private FillrAnalyticsManager mAnalytics;

    /**
     * Starts hidden; the first field focus brings it in.
     */
    public FillrToolbarView(Context context, String devKey) {
        super(context);
        inflate(context, R.layout.com_quatalor_fillr_toolbar, this);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(R.color.fillr_toolbar_background);
        setVisibility(GONE);
        mAnalytics = new FillrAnalyticsManager(context, devKey);
        mAnimation = new FillrToolbarAnimation(context, this,
                (TextView) findViewById(R.id.fillr_toolbar_text),
                (ImageView) findViewById(R.id.fillr_toolbar_icon));
    }

    /**
     * A form field got focus. The first focus runs the intro; later ones show the bar, and each
     * third focus fades the text and icon. Ignored while the bar is turned off.
     */
    public void onFieldFocussed() {
        if (isEnabled()) {
            mAnimation.incrementFieldFocusCount();
            mAnimation.startAnimation();
        }
    }

    /**
     * Shows the bar: at once when visible is true; when false it stays invisible until the
     * intro's slide-up ends.
     */
    void showToolbar(boolean visible) {
        if (getVisibility() == GONE) {
            mAnalytics.trackEvent(FillrAnalyticsEvents.FillrBarShown);
        }
        setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    /**
     * The keyboard went away: hides the bar until the next field focus.
     */
    public void dismiss() {
        if (getVisibility() != GONE) {
            setVisibility(GONE);
            mAnalytics.trackEvent(FillrAnalyticsEvents.FillrToolbarDismissed);
        }
    }

    @Override
    public boolean performClick() {
        mAnalytics.trackEvent(FillrAnalyticsEvents.FillrUseSecureButton);
        return super.performClick();
    }

    /**
     * Turns the bar on or off; off hides it and field focus no longer shows it.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (enabled != isEnabled()) {
            mAnalytics.trackEvent(enabled ? FillrAnalyticsEvents.FillrToolbarEnabled
                    : FillrAnalyticsEvents.FillrToolbarDisabled);
            if (!enabled) {
                setVisibility(GONE);
            }
        }
        super.setEnabled(enabled);
    }
}
