package net.nordedex.schema;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import net.nordedex.schema.arrays.PopArrayManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One element of the profile schema. Schema elements are unindexed templates; array entries are
 * deep clones whose paths carry the index on the repeating segment, e.g.
 * "ContactDetails.Emails.Email[0].Address".
 */
public class Element implements Serializable, Cloneable
{
    private final String elementName;
    private final String elementTypeName;
    private final Annotation annotation;
    private final String userVisiblePath;
    private String pathKey;
    private ArrayList<Element> childElements = new ArrayList<Element>();

    /**
     * Number of path segments up to the nearest repeating item (this element or an ancestor), 0
     * outside arrays. alterPathForArrays puts the index on that segment.
     */
    int arrayDepth;
    boolean arrayElement;
    boolean address;
    boolean email;
    boolean password;
    boolean creditcard;
    boolean nonRecursiveType;
    boolean storeInHistory;
    boolean showIncompleteField;
    int maxLength = -1;
    int maskingValue = -99;

    private String elementValue;
    private String formKey;
    private String profilePath;

    Element(final String elementName, final String elementTypeName, final Annotation annotation, final Element parent) {
        this.elementName = elementName;
        this.elementTypeName = elementTypeName;
        this.annotation = annotation;
        this.pathKey = parent == null ? elementName : parent.pathKey + "." + elementName;
        this.userVisiblePath = parent == null ? getDisplayName() : parent.userVisiblePath + " > " + getDisplayName();
    }

    /**
     * Deep copy: children are cloned too, so a clone can be re-pathed or emptied without touching
     * the schema.
     */
    @Override
    public Element clone() {
        try {
            final Element copy = (Element) super.clone();
            copy.childElements = new ArrayList<Element>();
            for (final Element child : this.childElements) {
                copy.childElements.add(child.clone());
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public String getPathKey() {
        return this.pathKey;
    }

    public void setPath(final String path) {
        this.pathKey = path;
    }

    public String getFormattedPathKey() {
        return PopArrayManager.getFormattedPathKey(this.pathKey);
    }

    /**
     * The path without its last segment, indexes kept; null for a root.
     */
    public String getParentPathKey() {
        final int dot = this.pathKey.lastIndexOf('.');
        return dot < 0 ? null : this.pathKey.substring(0, dot);
    }

    public String getFormattedParentPathKey() {
        return PopArrayManager.getFormattedPathKey(this.getParentPathKey());
    }

    /**
     * Puts index on the repeating segment of the target's path and of all its descendants. An
     * element outside any array is left as it is.
     */
    public void alterPathForArrays(final Element target, final int index) {
        if (target.arrayDepth > 0) {
            final String[] segments = target.pathKey.split("\\.");
            final int i = target.arrayDepth - 1;
            segments[i] = PopArrayManager.getFormattedPathKey(segments[i]) + "[" + index + "]";
            target.pathKey = TextUtils.join(".", segments);
        }
        for (final Element child : target.childElements) {
            this.alterPathForArrays(child, index);
        }
    }

    /**
     * Registers this element and its descendants under their formatted keys. A key seen for the
     * first time gets the next sort position, so positions continue across roots and a second
     * call changes nothing.
     */
    public void filloutPathKey(final HashMap<String, Integer> fieldSortOrder, final LinkedHashMap<String, Element> mappedElements) {
        final String key = this.getFormattedPathKey();
        if (!fieldSortOrder.containsKey(key)) {
            fieldSortOrder.put(key, fieldSortOrder.size());
        }
        mappedElements.put(key, this);
        for (final Element child : this.childElements) {
            child.filloutPathKey(fieldSortOrder, mappedElements);
        }
    }

    public String toString(final String indent) {
        final StringBuilder sb = new StringBuilder(indent).append(this.pathKey).append(" : ").append(this.elementTypeName).append('\n');
        for (final Element child : this.childElements) {
            sb.append(child.toString(indent + "\t"));
        }
        return sb.toString();
    }

    public String getElementName() {
        return this.elementName;
    }

    public String getElementTypeName() {
        return this.elementTypeName;
    }

    public ElementType getElementType(final HashMap<String, ElementType> types) {
        return types.get(this.elementTypeName);
    }

    /**
     * The schema label, or the element name when the schema gives none.
     */
    public String getDisplayName() {
        return this.annotation != null && this.annotation.hasLabel() ? this.annotation.getLabel() : this.elementName;
    }

    /**
     * Display names from the root down to this element, e.g. "Personal Details > First Name".
     */
    public String getUserVisiblePath() {
        return this.userVisiblePath;
    }

    public String getFillPath() {
        return this.userVisiblePath;
    }

    public List<Element> getChildElements() {
        return this.childElements;
    }

    public void setChildElements(final ArrayList<Element> childElements) {
        this.childElements = childElements;
    }

    public void clearChildElements() {
        this.childElements.clear();
    }

    public boolean hasChildElements() {
        return !this.childElements.isEmpty();
    }

    public int getChildrenCount() {
        return this.childElements.size();
    }

    public Element getChildElementAt(final int i) {
        return this.childElements.get(i);
    }

    /**
     * For an array element this is the repeating item. Null when there are no children.
     */
    public Element getFirstChildElement() {
        return this.childElements.isEmpty() ? null : this.childElements.get(0);
    }

    /**
     * True for an array container: its first child repeats.
     */
    public boolean isArrayElement() {
        return this.arrayElement;
    }

    /**
     * True for a repeating item and everything inside it.
     */
    public boolean isFieldArray() {
        return this.arrayDepth > 0;
    }

    public boolean isAddress() {
        return this.address;
    }

    public boolean isEmail() {
        return this.email;
    }

    public boolean isPassword() {
        return this.password;
    }

    public boolean isCreditcard() {
        return this.creditcard;
    }

    /**
     * True for date and month-year types: edited and stored as one value although they have
     * child elements.
     */
    public boolean isNonRecursiveType() {
        return this.nonRecursiveType;
    }

    public boolean isParentNonRecursiveType(final Schema schema) {
        final Element parent = schema.getElement(this.getParentPathKey());
        return parent != null && parent.isNonRecursiveType();
    }

    public boolean shouldStoreInHistory() {
        return this.storeInHistory;
    }

    public boolean shouldShowIncompleteField() {
        return this.showIncompleteField;
    }

    /**
     * -1 means no length limit.
     */
    public int getMaxLength() {
        return this.maxLength;
    }

    /**
     * -99 means the value is shown unmasked.
     */
    public int getMaskingValue() {
        return this.maskingValue;
    }

    /**
     * The array index in the path, -1 when it has none.
     */
    public int getIndex() {
        return PopArrayManager.extractIndex(this.pathKey);
    }

    public int getPosition() {
        return this.getIndex();
    }

    public String getElementValue() {
        return this.elementValue;
    }

    public void setElementValue(final String elementValue) {
        this.elementValue = elementValue;
    }

    public void setFormKey(final String formKey) {
        this.formKey = formKey;
    }

    public void setProfilePath(final String profilePath) {
        this.profilePath = profilePath;
    }

    /**
     * Searches root and its descendants for the element with the given formatted path; null if
     * none has it.
     */
    public static Element findLeafElement(final Element root, final String formattedPathKey) {
        if (root.getFormattedPathKey().equals(formattedPathKey)) {
            return root;
        }
        for (final Element child : root.childElements) {
            final Element found = findLeafElement(child, formattedPathKey);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static Element findLeafElementWithSuffix(final Element root, final String suffix) {
        if (!root.hasChildElements() && root.pathKey.endsWith(suffix)) {
            return root;
        }
        for (final Element child : root.childElements) {
            final Element found = findLeafElementWithSuffix(child, suffix);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * True when the value is a history record, a JSON object as FillrMappings.createHistoryRecord
     * builds it.
     */
    public static boolean hasExtraValues(final String value) {
        return historyRecord(value) != null;
    }

    public static String extractFieldValue(final String value) {
        return recordValue(value, "fieldValue");
    }

    public static String extractFormNamepsaceKey(final String value) {
        return recordValue(value, "pathNameSpace");
    }

    public static String extractProfileNamespaceKey(final String value) {
        return recordValue(value, "profileNameSpace");
    }

    /**
     * Drops the first array index of key. The flag is not read; the only caller passes false.
     */
    public static String removeIndex(final String key, final boolean all) {
        return key.replaceFirst("\\[\\d+\\]", "");
    }

    private static String recordValue(final String value, final String name) {
        final JSONObject record = historyRecord(value);
        return record == null ? null : record.optString(name, null);
    }

    private static JSONObject historyRecord(final String value) {
        if (value == null) {
            return null;
        }
        try {
            return new JSONObject(value);
        } catch (JSONException e) {
            return null;
        }
    }
}
