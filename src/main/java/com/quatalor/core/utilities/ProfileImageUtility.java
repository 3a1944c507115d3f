package com.quatalor.core.utilities;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import java.io.File;

/**
 * Shows the profile photo the user picked earlier, whose path AppPreferenceStore keeps.
 */
public class ProfileImageUtility {

    private final AppPreferenceStore preferenceStore;
    private final ImageView imageView;

    public ProfileImageUtility(Context context, ImageView imageView) {
        this.preferenceStore = new AppPreferenceStore(context);
        this.imageView = imageView;
    }

    /**
     * Does nothing when no path is stored or the file is gone.
     */
    public void setIfPreviouslySelected() {
        String path = preferenceStore.getProfileImagePath();
        if (path != null && new File(path).exists()) {
            imageView.setImageURI(Uri.fromFile(new File(path)));
        }
    }
}
