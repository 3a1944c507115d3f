package com.quatalor.browsersdk.fragments;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.quatalor.browsersdk.activities.FillrBSDKProfileDataApproveActivity;
import com.quatalor.core.R;
import com.quatalor.core.utilities.AppPreferenceStore;

/**
 * Base of the screens hosted by FillrBSDKProfileDataApproveActivity.
 */
public abstract class FillrBSDKBaseFragment extends Fragment {

    /**
     * Set in onAttach, because subclasses need not call super.onCreateView.
     */
    protected AppPreferenceStore mPreferences = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mPreferences = new AppPreferenceStore(context);
    }

    /**
     * Null when detached or hosted by another activity.
     */
    public FillrBSDKProfileDataApproveActivity getSDKProfileActivity() {
        if (getActivity() instanceof FillrBSDKProfileDataApproveActivity) {
            return (FillrBSDKProfileDataApproveActivity) getActivity();
        }
        return null;
    }

    /**
     * Ends the SDK session with RESULT_CANCELED and the cancel stats.
     */
    protected void cancelProcess() {
        FillrBSDKProfileDataApproveActivity sdkActivity = getSDKProfileActivity();
        if (sdkActivity != null) {
            sdkActivity.cancelAndCloseProcess();
        }
    }

    /**
     * The screen on top of the fragment container: the last one added there.
     */
    public Fragment getCurrentFragment() {
        return getFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
