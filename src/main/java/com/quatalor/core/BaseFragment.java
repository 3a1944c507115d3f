package com.quatalor.core;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.quatalor.core.analytics.FillrAnalyticsProvider;
import com.quatalor.core.utilities.AppPreferenceStore;

/**
 * Base of the app's screens. The preference store and analytics are ready from onAttach on.
 */
public abstract class BaseFragment extends Fragment {

    protected AppPreferenceStore mPreferenceStore = null;
    protected FillrAnalyticsProvider mAnalytics = null;

    @Override
    public void onAttach(Context context) {
        mPreferenceStore = new AppPreferenceStore(context);
        mAnalytics = new FillrAnalyticsProvider(context);
        super.onAttach(context);
    }

    /**
     * The host as a BaseActionbarActivity, or null when there is none or it is another type.
     */
    public BaseActionbarActivity getMainActivity() {
        FragmentActivity activity = getActivity();
        return activity instanceof BaseActionbarActivity ? (BaseActionbarActivity) activity : null;
    }

    public void setFillrActionBarTitleTitle(String title) {
        BaseActionbarActivity host = getMainActivity();
        if (host != null) {
            host.setTitle(title);
        }
    }

    /**
     * Called by the host when the back stack changes while this fragment is on top.
     */
    public abstract void onBackStackChanged();
}
