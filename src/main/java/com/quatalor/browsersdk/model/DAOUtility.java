/*
 * Builds a map of schema elements for a history record out of raw key/value pairs, keeping only
 * fields the schema marks for history or as passwords. Each pair's key is looked up in the schema
 * through its formatted path key. The element is then cloned, given the pair's value and array
 * index, and stored in the caller's map under the raw key. Password values are replaced by the
 * nickname stored in the profile for the same password entry, found by walking from the element's
 * parent to its nickname leaf.
 */
package com.quatalor.browsersdk.model;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.nordedex.ProfileStore_;
import net.nordedex.schema.Element;
import net.nordedex.schema.Schema_;
import net.nordedex.schema.arrays.PopArrayManager;

public class DAOUtility {

    public static void removeFieldsNotRequiredInHistory(Context context, Schema_ schema, HashMap<String, Element> mElementMap, Set<Map.Entry<String, String>> res) {
        for (Map.Entry<String, String> entry : res) {
            Element elem = schema.getElement(PopArrayManager.getFormattedPathKey(entry.getKey()));

            // Keys with no schema element add nothing to the map, and neither do elements that are
            // neither stored in history nor passwords.
            if (elem != null) {
                elem = elem.clone();
                boolean shouldInclude = elem.shouldStoreInHistory() || elem.isPassword();
                if (shouldInclude) {
                    String elementValue = entry.getValue();
                    if (elem.isPassword()) {
                        // A password's own value is never kept: it becomes the profile's nickname
                        // for that entry, or null when the parent element or the stored nickname
                        // is missing.
                        elementValue = getNickname(context, schema, mElementMap, entry, elem);
                    }
                    elem.setElementValue(elementValue);
                    addElementIndex(entry, elem);
                    mElementMap.put(entry.getKey(), elem);
                }
            }
        }
    }

    private static String getNickname(Context context, Schema_ schema, HashMap<String, Element> mElementMap, Map.Entry<String, String> entry, Element elem) {
        String elementValue = null;
        Element parent = schema.getElement(elem.clone().getParentPathKey());
        if (parent != null) {
            String nicknamePath = getNicknamePath(entry, parent.clone());
            String value = ProfileStore_.getInstance_(context).getData(
                    nicknamePath);
            if (value != null) {
                elementValue = value;
            }
        }
        return elementValue;
    }

    private static String getNicknamePath(Map.Entry<String, String> entry, Element parent) {
        // The array index comes from the profile namespace embedded in the entry's value, not from
        // its key.
        String data = Element.extractProfileNamespaceKey(entry.getValue());
        int index = PopArrayManager.extractIndex(data);

        // A value with no index (-1) is taken to point at the first entry, index 0.
        if (index == -1) {
            index = 0;
        }

        if (index >= 0) {
            parent.alterPathForArrays(parent, index);
        }

        // The nickname leaf under the re-indexed parent gives the store key that getNickname
        // reads.
        Element nickNameElement = Element.findLeafElement(parent, "Passwords.Password.NickName");
        return nickNameElement.getPathKey();
    }

    private static void addElementIndex(Map.Entry<String, String> entry, Element elem) {
        // Only array fields take the key's index; a key without one (-1) leaves the element's path
        // unchanged.
        if (elem.isFieldArray()) {
            int index = PopArrayManager.extractIndex(entry.getKey());
            if (index >= 0) {
                elem.alterPathForArrays(elem, index);
            }
        }
    }

    /**
     * Splits each element's stored value into its plain field value, form key and profile path,
     * and writes them back on the same element objects; null input yields an empty map.
     */
    private static HashMap<String, Element> removeExtraJSONInfo(HashMap<String, Element> map) {
        HashMap<String, Element> mNewElementMap = new HashMap<String, Element>();
        if (map != null) {
            for (Map.Entry<String, Element> entry : map.entrySet()) {

                Element elem = entry.getValue();
                String fieldValue = elem.getElementValue();
                elem.setElementValue(Element.extractFieldValue(fieldValue));
                elem.setFormKey(Element.extractFormNamepsaceKey(fieldValue));
                elem.setProfilePath(Element.extractProfileNamespaceKey(fieldValue));
                mNewElementMap.put(entry.getKey(), elem);
            }
        }
        return mNewElementMap;
    }
}
