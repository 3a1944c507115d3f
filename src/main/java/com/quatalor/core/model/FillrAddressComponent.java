/*
 * Parses one address component from JSON. It counts as valid only with a name and at least one
 * type, and it writes both to a parcel in that order.
 */
package com.quatalor.core.model;

import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One part of an address, {"long_name": ..., "types": [...]}, e.g. "2000" of type postal_code.
 */
public class FillrAddressComponent extends ModelBase {

    private final String mLongName;
    private final String[] mTypes;

    public FillrAddressComponent(JSONObject json) throws JSONException {
        mLongName = getFilteredString(json, "long_name");
        JSONArray types = getFilteredJSONArray(json, "types");
        // A missing types array gives an empty array, so the loop is skipped and getTypes never
        // returns null.
        mTypes = new String[types != null ? types.length() : 0];
        for (int i = 0; i < mTypes.length; i++) {
            mTypes[i] = types.getString(i);
        }
    }

    public String getLongName() {
        return mLongName;
    }

    public String[] getTypes() {
        return mTypes;
    }

    @Override
    protected boolean onValidate() {
        // For example, {"long_name": "2000"} with no types is invalid.
        return mLongName != null && mTypes.length > 0;
    }

    @Override
    public String getDisplayName() {
        return mLongName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mLongName);
        dest.writeStringArray(mTypes);
    }
}
