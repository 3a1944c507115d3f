package com.quatalor.browsersdk.model;

import android.os.Parcel;

import com.quatalor.core.model.ModelBase;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The mapping response: a fill id, the profile namespaces of the form's fields (fields[].params),
 * the mapping info handed back to the browser, and the mapping errors. A response without fields
 * is valid; its errors tell why.
 */
public class FillrMappedFields extends ModelBase {

    private final String mFillId;
    private final ArrayList<String> mFieldNamespaces;
    private final JSONObject mMappingInfo;
    private final ArrayList<String> mMappingErrors;

    public FillrMappedFields(JSONObject response) throws JSONException {
        mFillId = getFilteredString(response, "fill_id");
        mFieldNamespaces = FillrMappings.getMappings(response);
        mMappingInfo = getFilteredJSONObj(response, "mapping_info");
        mMappingErrors = FillrMappings.getErrors(response);
    }

    public String getFillId() {
        return mFillId;
    }

    public ArrayList<String> getFieldNamespaces() {
        return mFieldNamespaces;
    }

    public JSONObject getMappingInfo() {
        return mMappingInfo;
    }

    public ArrayList<String> getMappingErrors() {
        return mMappingErrors;
    }

    @Override
    protected boolean onValidate() {
        return true;
    }

    @Override
    public String getDisplayName() {
        return "Mapped Fields";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}
