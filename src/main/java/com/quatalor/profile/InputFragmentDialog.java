package com.quatalor.profile;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;

/**
 * The picker of the profile screens, which have no working copy: the value is written to the
 * stored profile before the target hears of it.
 */
public class InputFragmentDialog extends com.quatalor.browsersdk.dialog.InputFragmentDialog {

    @Override
    protected void storeValue(String value) {
        ProfileStore profileStore = ProfileStore_.getInstance_(getActivity());
        if (element.isNonRecursiveType()) {
            storeDate(profileStore, value);
        } else {
            profileStore.setData(element.getPathKey(), value);
        }
        profileStore.store();
    }
}
