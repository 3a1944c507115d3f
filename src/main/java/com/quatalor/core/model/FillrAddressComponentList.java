/*
 * Wraps the address_components array of a place-details answer in an ItemList. Its items are built
 * as FillrAddressComponent objects by onCreateItem.
 */
package com.quatalor.core.model;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The place-details response: its address_components, each a FillrAddressComponent.
 */
public class FillrAddressComponentList extends ItemList<FillrAddressComponent> {

    public FillrAddressComponentList(JSONObject json) throws JSONException, UnsupportedEncodingException {
        // getJSONArray throws JSONException when address_components is missing or is not an array.
        // Such an answer fails construction instead of giving an empty list.
        super(0, json.getJSONArray("address_components").length(), json.getJSONArray("address_components"), null);
    }

    /**
     * Never null: no components give an empty list.
     */
    public List<FillrAddressComponent> getComponentList() {
        return mList != null ? mList : Collections.<FillrAddressComponent>emptyList();
    }

    @Override
    protected FillrAddressComponent onCreateItem(int lang, JSONObject json, int arrayIndex, String authToken, Context context) throws JSONException {
        // Builds the item from its JSON object alone; the language, index, token and context
        // arguments are not used.
        return new FillrAddressComponent(json);
    }

    @Override
    protected ClassLoader onGetItemClassLoader() {
        return FillrAddressComponent.class.getClassLoader();
    }

    @Override
    public String getDisplayName() {
        return "Address components";
    }
}
