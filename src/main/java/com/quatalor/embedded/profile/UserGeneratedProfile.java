package com.quatalor.embedded.profile;

import android.content.Context;

import com.quatalor.core.utilities.AppPreferenceStore;

import java.security.SecureRandom;
import java.util.Locale;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.preferences.AuthenticationStore;
import net.nordedex.preferences.AuthenticationStore_;

import org.cryptonode.jncryptor.CryptorException;

/**
 * Sets the profile up under a PIN the SDK makes, for a user who skips creating one. The PIN is
 * stored, so fills open the profile without a PIN screen. FEForgotPinFragment undoes these steps.
 */
public class UserGeneratedProfile {

    private Context mContext;

    public UserGeneratedProfile(Context context) {
        mContext = context;
    }

    public void startProfileSetup() {
        ProfileStore profileStore = ProfileStore_.getInstance_(mContext);
        // A profile already kept under a stored PIN stays under it; otherwise a new, empty one is
        // written under a new PIN.
        if (!profileStore.loadStoredPin()) {
            profileStore.passcode = String.format(Locale.US, "%04d", new SecureRandom().nextInt(10000));
        }
        profileStore.load();
        profileStore.store();

        AuthenticationStore store = AuthenticationStore_.getInstance_(mContext);
        store.setStorePinOffSet(0);
        try {
            store.storePin(profileStore.passcode);
        } catch (CryptorException e) {
            e.printStackTrace();
        }

        AppPreferenceStore preferenceStore = new AppPreferenceStore(mContext);
        preferenceStore.storePasscodePrefs(true);
        preferenceStore.setSDKCreatedDefaultPIN(true);
    }
}
