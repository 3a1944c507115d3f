/*
 * Serializable holder for one namespace/value pair, with flags for whether it goes into the
 * profile and whether an array object should be created, plus an optional schema element and group
 * key.
 */
package com.quatalor.browsersdk.model;

import java.io.Serializable;

import net.nordedex.schema.Element;

public class ExtensionDataObject implements Serializable {
    private String mNamespace = null;
    private String mValue = null;
    /**
     * Null until setGroupKey is called; neither constructor sets it.
     */
    private String groupKey = null;
    private boolean storeInProfile = true;
    private boolean mCreateArrayObject = false;
    private Element element = null;

    /**
     * Keeps the defaults, stored in profile and no array object; only this constructor attaches an
     * element.
     */
    public ExtensionDataObject(String namespace, String value, Element elem) {
        mNamespace = namespace;
        mValue = value;
        element = elem;
    }

    /**
     * Sets both flags explicitly and leaves the element null.
     */
    public ExtensionDataObject(String namespace, String value, boolean shouldStoreInProfile, boolean createArrayObject) {
        mNamespace = namespace;
        mValue = value;
        storeInProfile = shouldStoreInProfile;
        mCreateArrayObject = createArrayObject;
    }

    public String getNamespace() {
        return mNamespace;
    }

    public void setNamespace(String namespace) {
        mNamespace = namespace;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }

    public boolean isStoreInProfile() {
        return storeInProfile;
    }

    public void setStoreInProfile(boolean storeInProfile) {
        this.storeInProfile = storeInProfile;
    }

    public boolean isCreateArrayObject() {
        return mCreateArrayObject;
    }

    public void setCreateArrayObject(boolean createArrayObject) {
        mCreateArrayObject = createArrayObject;
    }

    public Element getElement() {
        return element;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }
} // end public class ExtensionDataObject
