package net.nordedex.schema.arrays;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.nordedex.BaseProfileStore;
import net.nordedex.ProfileStore;
import net.nordedex.schema.Element;
import net.nordedex.schema.Schema;

/**
 * Reads, adds and removes array entries. An array's entry count lives at "<parent path of the item>.Count";
 * entry i is the item template re-pathed with index i.
 */
public class PopArrayManager
{
    private static final Pattern INDEX = Pattern.compile("\\[(\\d+)\\]");
    private final ProfileStore profileStore;

    public PopArrayManager(final ProfileStore profileStore) {
        this.profileStore = profileStore;
    }

    /**
     * The first index in the path, -1 when there is none or the path is null.
     */
    public static int extractIndex(final String path) {
        if (path == null) {
            return -1;
        }
        final Matcher m = INDEX.matcher(path);
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    /**
     * The path with every index removed; null stays null.
     */
    public static String getFormattedPathKey(final String path) {
        return path == null ? null : INDEX.matcher(path).replaceAll("");
    }

    /**
     * Whether store holds a non-empty value for e or anything under it; for an array element,
     * in any of its stored entries.
     */
    public boolean hasData(final BaseProfileStore store, final Element e) {
        if (e.isArrayElement()) {
            for (final Element entry : readAll(store, e.getFirstChildElement())) {
                if (this.hasData(store, entry)) {
                    return true;
                }
            }
            return false;
        }
        final String value = store.getData(e.getPathKey());
        if (value != null && value.length() > 0) {
            return true;
        }
        for (final Element child : e.getChildElements()) {
            if (this.hasData(store, child)) {
                return true;
            }
        }
        return false;
    }

    public boolean isArrayEmpty(final BaseProfileStore store, final Element e) {
        return !this.hasData(store, e);
    }

    public ArrayList<Element> readAllArrayElemetsForNameSpace(final Element item) {
        return readAll(this.profileStore, item);
    }

    /**
     * Entry 0, or null when the array has none.
     */
    public Element readFirstArrayElement(final Element item) {
        final ArrayList<Element> entries = readAll(this.profileStore, item);
        return entries.isEmpty() ? null : entries.get(0);
    }

    public int getArrayElementCount(final Element item) {
        return count(this.profileStore, item);
    }

    /**
     * Adds an entry to the array element's count and returns the new count; -1 when it has no
     * item. With store set the profile is saved at once.
     */
    public int addNamespaceToProfile(final Element arrayElement, final boolean store) {
        final Element item = arrayElement.getFirstChildElement();
        if (item == null) {
            return -1;
        }
        final int newCount = count(this.profileStore, item) + 1;
        this.profileStore.setData(countPath(item), String.valueOf(newCount));
        if (store) {
            this.profileStore.store();
        }
        return newCount;
    }

    /**
     * Removes entry from the array element: its keys go, later entries move down one index and the
     * count drops; the count key goes with the last entry. The caller stores the profile.
     */
    public int removeArray(final Element arrayElement, final Element entry) {
        final Element item = arrayElement.getFirstChildElement();
        final String prefix = item.getPathKey() + "[";
        final int removed = extractIndex(entry.getPathKey());
        final int newCount = count(this.profileStore, item) - 1;
        // Shifted keys are written after all old ones are deleted, so none overwrites another.
        final Map<String, String> moved = new HashMap<String, String>();
        for (final Map.Entry<String, String> data : this.profileStore.getCopyProperties().entrySet()) {
            final String key = data.getKey();
            if (key.startsWith(prefix)) {
                final int close = key.indexOf(']', prefix.length());
                final int index = Integer.parseInt(key.substring(prefix.length(), close));
                if (index >= removed) {
                    this.profileStore.setData(key, null);
                }
                if (index > removed) {
                    moved.put(prefix + (index - 1) + key.substring(close), data.getValue());
                }
            }
        }
        this.profileStore.setData(moved);
        this.profileStore.setData(countPath(item), newCount > 0 ? String.valueOf(newCount) : null);
        return newCount;
    }

    /**
     * The fixed addresses under addressDetails followed by the stored entries of its arrays.
     */
    public List<Element> getAddressElements(final Element addressDetails) {
        final List<Element> addresses = new ArrayList<Element>();
        for (final Element child : addressDetails.getChildElements()) {
            if (child.isArrayElement()) {
                addresses.addAll(readAll(this.profileStore, child.getFirstChildElement()));
            } else {
                addresses.add(child);
            }
        }
        return addresses;
    }

    /**
     * The nearest array element enclosing the field at key, or null.
     */
    public Element findEnclosingArrayElement(final Schema schema, final String key) {
        Element e = schema.getElement(key);
        while (e != null && !e.isArrayElement()) {
            e = schema.getElement(e.getFormattedParentPathKey());
        }
        return e;
    }

    /**
     * Every array element enclosing the field at key, nearest first.
     */
    public ArrayList<Element> findEnclosingArrayElements(final Schema schema, final String key) {
        final ArrayList<Element> arrays = new ArrayList<Element>();
        Element e = schema.getElement(key);
        while (e != null) {
            if (e.isArrayElement()) {
                arrays.add(e);
            }
            e = schema.getElement(e.getFormattedParentPathKey());
        }
        return arrays;
    }

    private static String countPath(final Element item) {
        return item.getParentPathKey() + ".Count";
    }

    private static int count(final BaseProfileStore store, final Element item) {
        final String count = store.getData(countPath(item));
        return count == null ? 0 : Integer.parseInt(count);
    }

    private static ArrayList<Element> readAll(final BaseProfileStore store, final Element item) {
        final ArrayList<Element> entries = new ArrayList<Element>();
        final int count = count(store, item);
        for (int i = 0; i < count; i++) {
            final Element entry = item.clone();
            entry.alterPathForArrays(entry, i);
            entries.add(entry);
        }
        return entries;
    }
}
