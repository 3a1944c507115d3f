/*
 * Holds an Activity and a ProfileStore and reads device details through them. getVersionName looks
 * up the app's versionName through PackageManager. getNetworkType reports "Cellular" or "WIFI"
 * from ConnectivityManager network states. Each returns null when the detail can't be found.
 */
package com.quatalor.infopages;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.util.Log;

import net.nordedex.ProfileStore;

public class Feedback {

    private ProfileStore mProfileStore;
    private Activity mActivity = null;

    public Feedback(Activity mActivity, ProfileStore mProfileStore) {
        this.mActivity = mActivity;
        this.mProfileStore = mProfileStore;
    }

    /**
     * Returns null if there is no PackageManager, no PackageInfo, or the lookup throws; a missing
     * package is logged with an empty tag.
     */
    private String getVersionName() {
        String version = null;
        try {
            PackageManager manager = mActivity.getPackageManager();

            if (manager != null) {
                PackageInfo info = manager.getPackageInfo(mActivity.getPackageName(), 0);
                if(info!=null)
                    version = info.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("", e.getMessage());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return version;

    }

    private String getNetworkType() {

        String net = null;
        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Needs more than one entry in the network list, so a device reporting zero or one network
        // gets null.
        if (cm != null && cm.getAllNetworkInfo() != null && cm.getAllNetworkInfo().length > 1) {

            NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            State mobileState = null;
            if (mobile != null)
                mobileState = mobile.getState();
            State wifiState = null;
            if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null)
                wifiState = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
            // Mobile is checked first, so when both mobile and WIFI are connected or connecting
            // the result is "Cellular". Connecting counts as connected, and any other state gives
            // null.
            if (mobileState == State.CONNECTED || mobileState == State.CONNECTING)
                net = "Cellular";
            else if (wifiState == State.CONNECTED || wifiState == State.CONNECTING)
                net = "WIFI";

        }
        return net;

    }
}
