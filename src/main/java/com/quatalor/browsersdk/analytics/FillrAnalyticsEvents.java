package com.quatalor.browsersdk.analytics;

/**
 * Toolbar events that FillrAnalyticsManager.trackEvent sends to Mixpanel.
 */
public enum FillrAnalyticsEvents {
    FillrBarShown,
    FillrUseSecureButton,
    FillrToolbarEnabled,
    FillrToolbarDisabled,
    FillrToolbarDismissed
}
