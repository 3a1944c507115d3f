/*
 * Exports and imports the user profile as JSON. Export reads every property of the profile store
 * and keeps the valid, non-null fields under default.profile, next to empty forms and
 * publisherFields arrays. It then encrypts those bytes with JNCryptor's password-based AES-256,
 * using the stored passcode or the pin derived from it. Import parses the same layout and hands
 * the default.profile object back to the store.
 */
package com.quatalor.sync.model;

import android.content.Context;

import com.quatalor.core.ErrorReportHandler;

import java.util.Properties;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import net.nordedex.preferences.AuthenticationStore;
import net.nordedex.preferences.AuthenticationStore_;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDataBuilder {

    public static final String JSON_PROFILE_KEY = "profile";
    public static final String JSON_FORMS_KEY = "forms";
    public static final String JSON_PUBLISHER_FIELDS_KEY = "publisherFields";
    public static final String JSON_DEFAULT_KEY = "default";
    public static final String JSON_FIELDS_KEY = "fields";

    /**
     * Fetched once in the constructor and used for building and importing; getEncryptedProfile
     * fetches its own instance to read the passcode.
     */
    private ProfileStore mProfileStore = null;
    private Context mContext = null;

    public UserDataBuilder(Context context) {
        mProfileStore = ProfileStore_.getInstance_(context);

        mContext = context;
    }

    /**
     * This method encrypts and returns UserData
     * @return byte array of encrypted UserData
     * @throws CryptorException
     */
    public byte[] getEncryptedProfile() throws CryptorException {
        AES256JNCryptor cryptor = new AES256JNCryptor();
        ProfileStore st = ProfileStore_.getInstance_(mContext);
        AuthenticationStore authenticationStore = AuthenticationStore_.getInstance_(mContext);

        // Must be non-null, since toCharArray is called on the final value below.
        String passcode = st.passcode;

        //If PinOffSet has been calculated then get new Pin.
        if (null != authenticationStore && authenticationStore.getPinOffSet() != 0)
            passcode = st.getNewPin(passcode);

        return cryptor.encryptData(buildUserDataFile(), passcode.toCharArray());
    }

    private byte[] buildUserDataFile() {
        Properties profileData = mProfileStore.getAllProperties();

        JSONObject jsonFileContents = new JSONObject();
        JSONObject def = new JSONObject();

        JSONObject profileRoot = new JSONObject();

        try {
            for (Object fieldKey : profileData.keySet()) {
                // Keys that fail isValidProfileElement are left out, the value comes from getData
                // rather than from the raw property, and null values are skipped. Example: a
                // single valid field name with value Ann yields
                // {"default":{"profile":{"name":"Ann"},"forms":[],"publisherFields":[]}}.
                if (mProfileStore.isValidProfileElement((String) fieldKey)) {
                    String fieldValue = mProfileStore.getData((String) fieldKey);

                    if (fieldValue != null) {
                        profileRoot.put((String) fieldKey, fieldValue);
                    }
                }
            }
            JSONArray formsArr = new JSONArray();
            JSONArray publisherFields = new JSONArray();

            def.put(JSON_PROFILE_KEY, profileRoot);
            def.put(JSON_FORMS_KEY, formsArr);
            def.put(JSON_PUBLISHER_FIELDS_KEY, publisherFields);
            jsonFileContents.put(JSON_DEFAULT_KEY, def);
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorReportHandler.reportException(e);
        }

        // getBytes uses the platform default charset.
        return jsonFileContents.toString().getBytes();
    }

    /**
     * This method imports a decrypted profile JSON to ProfileStore
     * @param decryptedProfileData JSONString
     * @throws JSONException
     */
    public void importProfile(String decryptedProfileData) throws JSONException {

        // A missing default object throws JSONException to the caller, while a missing profile
        // inside it writes nothing; forms and publisherFields are not read.
        JSONObject decryptedProfileJSON = new JSONObject(decryptedProfileData);
        JSONObject defaultObject = decryptedProfileJSON.getJSONObject(JSON_DEFAULT_KEY);
        if (defaultObject.has(JSON_PROFILE_KEY)) {
            JSONObject fieldsObject = defaultObject.getJSONObject(JSON_PROFILE_KEY);
            mProfileStore.writeDataToProfile(fieldsObject);
        }
    }
}
