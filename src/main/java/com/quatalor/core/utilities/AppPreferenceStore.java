/*
 * Keeps app flags and small strings in the default SharedPreferences for the given context:
 * sign-up status, passcode, profile image path and sign-up data, schema language, prompts,
 * feedback and per-field array selections. Each setter writes one key and each getter reads it
 * back with a fixed default, so values last across app restarts. Setters use either commit, which
 * writes synchronously, or apply, which updates memory at once and writes to disk in the
 * background. Most methods do nothing, or return their default, when no preferences object was
 * obtained.
 */
package com.quatalor.core.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppPreferenceStore {
    /**
     * This key holds the flag written by setSDKCreatedDefaultPIN and read by isDefaultPin.
     */
    private static final String F_CREATED_DEFAULT_PIN = "F_CREATED_DEFAULT_PIN";
    private static final String F_SHOW_FEEDBACK_FORM = "F_FEEDBACK_FORM";
    private static final String F_PROFILE_CREDITCARD_PROMPT = "F_HAS_CREDIT_CARD_SECURITY_PROMPT";
    private static final String F_SDK_SIGNUP_HELP_DIALOG = "SDK_SIGNUP_HELP_DIALOG";
    private static final String F_PROFILE_IMAGE_PATH = "F_PROF_IMAGE_PATH";
    private static final String F_PROFILE_INITIAL_DATA = "F_INITIAL_DATA";
    private static final String F_IS_SIGN_UP_COMPLETED = "F_HAS_COMPLETED_SIGNUP";
    private static final String F_IS_SCHEMA_DOWNLOADED = "F_LANG_SPEC_SCHEMA_DOWNLOADED";
    private static final String F_EMPTY_FIELDS_NOTIFY = "F_EMPTY_FIELDS_NOTIFY";
    /**
     * Prefix for keys built from a field name and a schema name in setSelectedArrayIndex and
     * getArrayIndex.
     */
    private static final String F_ARRAY_PRESELECTION_INDEX = "ArrayIndex_";
    SharedPreferences preferences;
    private static final String F_HAS_PASSCODE = "F_HAS_PASSCODE";

    public AppPreferenceStore(Context context) {
        // All instances built from the same context read and write the same default preferences
        // file, so changes made through one instance are seen by the others.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void markSignUpCompleted(boolean signUpStatus) {

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(F_IS_SIGN_UP_COMPLETED, signUpStatus);
            // commit blocks until the write is on disk, so the sign-up flag survives even if the
            // process ends right after this call.
            editor.commit();
        }
    }

    public boolean isSignUpCompleted() {
        return preferences != null ? preferences.getBoolean(F_IS_SIGN_UP_COMPLETED, false) : false;
    }

    /**
     * Set if user has passcode pref turned on.
     */
    public void storePasscodePrefs(boolean hasPasscode) {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(F_HAS_PASSCODE, hasPasscode);
            editor.commit();
        }
    }

    public boolean hasPinSetup() {
        return preferences != null ? preferences.getBoolean(F_HAS_PASSCODE, false) : false;
    }

    public void storeProfileImagePath(String path) {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(F_PROFILE_IMAGE_PATH, path);
            // apply makes the new path visible to getProfileImagePath immediately, even though the
            // disk write finishes later.
            editor.apply();
        }
    }

    public void storeSignUpData(String data) {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(F_PROFILE_INITIAL_DATA, data);
            editor.commit();
        }
    }

    /**
     * Returns null when no sign-up data was ever stored.
     */
    public String getSignedUpData() {
        String data;
        if (preferences != null)
            data = preferences.getString(F_PROFILE_INITIAL_DATA, null);
        else {
            data = null;
        }
        return data;
    }

    public void removeProfileImagePath() {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(F_PROFILE_IMAGE_PATH);
            editor.apply();
        }
    }

    public String getProfileImagePath() {
        String result = null;
        if (preferences != null) {
            result = preferences.getString(F_PROFILE_IMAGE_PATH, null);
        }
        return result;
    }

    /**
     * Set the language code of schema downloaded
     *
     * @param langCode
     */
    public void storeSchemaLanguage(String langCode) {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            // The stored value is a language code; getSchemaLanguage returns null until one has
            // been stored.
            editor.putString(F_IS_SCHEMA_DOWNLOADED, langCode);
            editor.apply();
        }
    }

    public String getSchemaLanguage() {
        String result = null;
        if (preferences != null) {
            result = preferences.getString(F_IS_SCHEMA_DOWNLOADED, null);
        }
        return result;
    }

    /**
     * Set credit card security prompt on off
     */
    public void creditcardSecurityPrompt(boolean isOn) {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(F_PROFILE_CREDITCARD_PROMPT, isOn);
            editor.apply();
        }
    }

    public boolean isCreditCardPromptOn() {
        // Defaults to true, so the prompt is on until creditcardSecurityPrompt(false) has been
        // stored.
        return preferences != null ? preferences.getBoolean(F_PROFILE_CREDITCARD_PROMPT, true) : true;
    }

    public boolean isEmptyFieldsNotify() {
        // Defaults to true, so empty-field notices are on until turned off.
        return preferences != null ? preferences.getBoolean(F_EMPTY_FIELDS_NOTIFY, true) : true;
    }

    public void setEmptyFieldsNotify(final boolean isEnable) {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(F_EMPTY_FIELDS_NOTIFY, isEnable);
            editor.apply();
        }
    }

    public void setFeedbackFormShow(final boolean flag) {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(F_SHOW_FEEDBACK_FORM, flag);
            editor.commit();
        }
    }

    public boolean sholdShowFeedbackForm() {
        // Defaults to true, so the form is shown until setFeedbackFormShow(false) is stored.
        return preferences != null ? preferences.getBoolean(F_SHOW_FEEDBACK_FORM, true) : true;
    }

    public void setSelectedArrayIndex(String fieldName, String schemaName, int index) {
        StringBuilder builderKey = new StringBuilder();
        // For field "email" and schema "contact" the key is "ArrayIndex_email_contact", so each
        // field and schema pair keeps its own index.
        builderKey.append(F_ARRAY_PRESELECTION_INDEX).append(fieldName).append("_").append(schemaName);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(builderKey.toString(), index);
        editor.commit();
    }

    public int getArrayIndex(String fieldName, String schemaName) {
        StringBuilder builderKey = new StringBuilder();
        builderKey.append(F_ARRAY_PRESELECTION_INDEX).append(fieldName).append("_").append(schemaName);
        // Returns -1 when no index was stored for this field and schema pair.
        return preferences.getInt(builderKey.toString(), -1);
    }

    public void setSDKCreatedDefaultPIN(final boolean created) {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(F_CREATED_DEFAULT_PIN, created);
            editor.commit();
        }
    }

    public boolean isDefaultPin() {
        return preferences != null ? preferences.getBoolean(F_CREATED_DEFAULT_PIN, false) : true;
    }

}
