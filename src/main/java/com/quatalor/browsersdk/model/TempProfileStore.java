/*
 * Keeps an in-memory working map of profile values, loaded once from the backing ProfileStore and
 * edited without writing back. Callers read, write and delete keys, and can replay schema array
 * records through a ".Count" key kept under each array's parent path. Removing a record lowers
 * that count, clears the record's keys and shifts every later index down by one. A second map
 * records a flag for each key written, so getAllModifiedData can leave out keys whose flag is
 * false. One shared instance is reused until clearInstance drops it.
 */
package com.quatalor.browsersdk.model;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.nordedex.BaseProfileStore;
import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.schema.Element;
import net.nordedex.schema.Schema;
import net.nordedex.schema.arrays.PopArrayManager;

public class TempProfileStore extends BaseProfileStore {
	/**
	 * Working copy of profile values keyed by path; every read and write in this class goes
	 * through it.
	 */
	private Map<String, String> allData;
	private ProfileStore store;
	private static TempProfileStore instance;
	/**
	 * Flag for each key passed to a setData(key, data, flag) call; keys never set this way have no
	 * entry, and getAllModifiedData treats them as included.
	 */
	private HashMap<String, Boolean> keys;

	/**
	 * Loads the store before taking its properties, so the working map starts from the stored
	 * values. No flags exist yet.
	 */
	private TempProfileStore(Context c) {
		keys = new HashMap<String, Boolean>();
		store = ProfileStore_.getInstance_(c);
		store.load();
		allData = store.getCopyProperties(); // Should result of a copy of the main data
		keys.clear();
	}

	/**
	 * The context is used only when no instance exists; later calls return the same object
	 * whatever context they pass.
	 */
	public static TempProfileStore getInstance(Context c) {
		if (instance == null) {
			instance = new TempProfileStore(c);
		}
		return instance;
	}
	
	/**
	 * The next getInstance builds a new instance and reloads from the store, discarding unsaved
	 * edits and flags.
	 */
	public static void clearInstance() {
		instance = null;
	}

	@Override
	public String getData(String key) {
		return allData.get(key);
	}

	@Override
	public void setData(String key, String data) {
		// Marks the key true, so it appears in getAllModifiedData.
		setData(key, data, true);
	}

	public void setData(String key, String data, boolean keyType) {
		allData.put(key, data);
		keys.put(key, keyType);
	}

	public boolean containsKey(String key) {
		return allData.containsKey(key);
	}

	public void deleteData(String key) {
		allData.remove(key);
	}

	/**
	 * Null values are skipped, so they never erase an existing entry. Flags are not touched, so
	 * these keys count as included unless marked false earlier.
	 */
	public void setData(Map<String, String> map) {
		for (String key : map.keySet()) {
			String d = map.get(key);
			if(d != null) {
				allData.put(key, d);
			}
		}
	}

	/**
	 * Splits a dash-separated value across the child fields of a DateType or MonthYearType
	 * element, keyed by path in sorted order. For DateType, "12-05-2020" gives "12" to the child
	 * whose name contains Day, "05" to Month and "2020" to Year. Any other type, or an element the
	 * schema lacks, yields an empty map. The value needs as many parts as the field list.
	 */
	public Map<String, String> subFieldValuesForField(Schema schema, Element parentField,
														   String value) {
		TreeMap<String, String> results = new TreeMap<>();
		int elementIndex = PopArrayManager.extractIndex(parentField.getPathKey());
		if (parentField.getElementTypeName().equals("DateType")) {
			String[] subValue = value.split("-");

			String[] fieldNames = new String[]{"Day", "Month", "Year"};

			if (schema.getElement(parentField.getFormattedPathKey()) != null) {
				List<Element> records = parentField.getChildElements();
				for (Element e : records) {
					for (int i = 0; i < fieldNames.length; i++) {
						String field = fieldNames[i];
						if (e.getElementName().contains(field)) {
							// A non-negative index means the parent sits inside an array, so the
							// indexed leaf under the parent supplies the key, with the child's own
							// path as fallback.
							if (elementIndex >= 0) {
								Element subfield = Element.findLeafElement(parentField, e.getFormattedPathKey());
								if (subfield != null) {
									results.put(subfield.getPathKey(), subValue[i]);
								} else {
									results.put(e.getPathKey(), subValue[i]);
								}
							} else {
								results.put(e.getPathKey(), subValue[i]);
							}
						}
					}
				}
			}
		} else if (parentField.getElementTypeName().equals("MonthYearType")) {
			String[] subValue = value.split("-");

			String[] fieldNames = new String[]{"Month", "Year"};

			if (schema.getElement(parentField.getFormattedPathKey()) != null) {
				List<Element> records = parentField.getChildElements();
				for (Element e : records) {
					for (int i = 0; i < fieldNames.length; i++) {
						String field = fieldNames[i];
						if (e.getElementName().contains(field)) {
							if (elementIndex >= 0) {
								Element subfield = Element.findLeafElement(parentField, e.getFormattedPathKey());
								if (subfield != null) {
									results.put(subfield.getPathKey(), subValue[i]);
								} else {
									results.put(e.getPathKey(), subValue[i]);
								}
							} else {
								results.put(e.getPathKey(), subValue[i]);
							}
						}
					}
				}
			}
		}
		return results;
	}

    /**
     * Keeps entries whose flag is true or absent and drops only those flagged false, for example
     * keys written through setData(key, data, false).
     */
    public HashMap<String, String> getAllModifiedData() {
        HashMap<String, String> modifiedData = new HashMap<>();
        for (Map.Entry<String, String> entry : allData.entrySet()) {
			Boolean keyIsModified = keys.get(entry.getKey());
			if (keyIsModified != null && keyIsModified) {
				modifiedData.put(entry.getKey(), entry.getValue());
			} else if(keyIsModified == null) {
				modifiedData.put(entry.getKey(), entry.getValue());
			}
		}
        return modifiedData;
    }

    public void reloadData() {
        // Flags are kept, so entries flagged false before the reload are still left out of
        // getAllModifiedData.
        allData = store.getCopyProperties(); // Should result of a copy of the main data
    }
	
    /**
     * Builds one clone of the schema element for each stored record, with its path changed to that
     * index. A count of "3" yields clones for indexes 0, 1 and 2; a missing count yields an empty
     * list.
     */
    public ArrayList<Element> readAllArrayElemetsForNameSpace(Element schemaElement) {
        ArrayList<Element> arrayElements = new ArrayList<Element>();
        String pathToCount = getArrayElementCountPath(schemaElement);
        String count = allData.get(pathToCount);
        if (count != null) {
            int countas = Integer.parseInt(count);
            for (int i = 0; i < countas; i++) {
                Element added = schemaElement.clone();
                added.alterPathForArrays(added, i);
                arrayElements.add(added);
            }
        }
        return arrayElements;
    }
    
    /**
     * A parent path P gives the key "P.Count", so every element under the same parent shares one
     * counter.
     */
    public String getArrayElementCountPath (Element schemaElement)
    {
        return schemaElement.getParentPathKey() + ".Count"; //$NON-NLS-1$
    }
    
    /**
     * Counts via the first child, whose parent path is this element, so the counter lives under
     * this element's own path. A missing count is read as 0, so the first add stores "1" and
     * returns 1. Returns -1 when there is no child.
     */
    public int addNamespaceToProfile(Element schemaElement)
    {
        Element element = schemaElement.getFirstChildElement();
        if(element == null)
        {
            Log.e(getClass().toString(), "Ciritical error, could not find element"); //$NON-NLS-1$
            return -1;
        }
        String pathToCount = getArrayElementCountPath(element);
        int newCount = getProfileElementCount(element) + 1;
        allData.put(pathToCount, String.valueOf(newCount));
        return newCount;
    }
    
    /**
     * The lowered count is stored before deleting so that reorderProfileArray reads it. With 3
     * records, removing one stores 2; when the result is 0 the reorder is skipped and the counter
     * key itself is removed.
     */
    public int removeArray(Element schemaElement, Element leaf, Context context) {
        Element element = schemaElement.getFirstChildElement().clone();
        String pathToCount = getArrayElementCountPath(element);
        int newCount = getProfileElementCount(element) - 1;
        allData.put(pathToCount, String.valueOf(newCount));
        deleteProfileData(schemaElement, leaf, context);
        if (newCount == 0) {
            deleteData(pathToCount);
        }
        return newCount;
    }
    
    /**
     * A missing counter is read as 0. A stored value that is not a number makes parseInt throw.
     */
    private int getProfileElementCount(Element element) {
        String pathToCount = getArrayElementCountPath(element);
        String count = allData.get(pathToCount);
        if (count != null) {
            return Integer.parseInt(count);
        } else {
            return 0;
        }
    }

    /**
     * Clears the element's own key and the leaf's subtree first, then shifts later records down to
     * close the gap.
     */
    private void deleteProfileData(Element parentElement, Element leaf, Context context) {
        deleteData(parentElement.getPathKey());
        deleteProfileData(leaf, context);
        reorderProfileArray(parentElement, leaf);
    }

    /**
     * Walks the subtree depth first, removing each child's value and the counter under its path,
     * so nested arrays are cleared as well.
     */
    private void deleteProfileData(Element element, Context context) {
        List<Element> children = element.getChildElements();
        for (int i = 0; i < children.size(); i++) {
            Element child = children.get(i);
            if (child != null && child.hasChildElements()) {
                deleteProfileData(child, context);
                deleteData(child.getPathKey());
                deleteData(getArrayElementCountPath(child));
            } else {
                if (child != null && child.getPathKey() != null) {
                    deleteData(child.getPathKey());
                    deleteData(getArrayElementCountPath(child));
                }
            }
        }

    }

    /**
     * Moves every key under the first child's path whose index is above the removed one down by
     * one. Removing index 1 of four maps [2] to [1] and [3] to [2].
     */
    private void reorderProfileArray (Element schemaElement, Element leaf)
    {
        int removingIndex = Integer.valueOf(PopArrayManager.extractIndex(leaf.getPathKey()));
        int count = getProfileElementCount(schemaElement.getFirstChildElement());
        Element element = schemaElement.getFirstChildElement();
        ArrayList<String> pathsToDelete = new ArrayList<String> ();
        
        if ((count > 0) && (removingIndex >= 0))
        {
            Set<String> keys = allData.keySet();
            HashMap<String, String> paths = new HashMap<String, String> ();
            Iterator<String> itr = keys.iterator();
            String key = null;
            while (itr.hasNext())
            {
                Object o = itr.next();
                if (o instanceof String)
                {
                    key = (String)o;
                    if (key.startsWith(element.getPathKey()))
                    {
                        int index = Integer.valueOf(PopArrayManager.extractIndex(key));
                        if (index > 0)
                        {
                            // The first bracketed occurrence of the index is renamed; the value is
                            // staged in paths and the old key queued for deletion.
                            if (index > removingIndex)
                            {
                                String value = allData.get(key);
                                String newKey = key.replaceFirst("\\[" + index + "\\]", "[" + (index-1) + "]");
                                pathsToDelete.add(key);
                                paths.put(newKey, value);
                            }
                        }
                    }
                }
            }
            // An old key that is also a rename target (such as [2] receiving [3]'s value) must not
            // be deleted, since putAll will overwrite it.
            Iterator<Map.Entry<String, String>> it = paths.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry<String, String> item = it.next();
                if (pathsToDelete.contains(item.getKey()))
                {
                    pathsToDelete.remove(item.getKey());
                }
            }
            // Only the highest old keys remain in the list, so deleting them and then putting the
            // staged pairs leaves a gap-free run of indexes.
            for (String item:pathsToDelete)
            {
                deleteData(item);
            }
            allData.putAll(paths);
        }
    }

    /**
     * Removes the values of all descendants, but not the element's own key or any counter keys.
     */
    public void deleteProfileDataRecursively(Element element) {
        List<Element> children = element.getChildElements();
        for (int i = 0; i < children.size(); i++) {
            Element child = children.get(i);
            if (child != null && child.hasChildElements()) {
                deleteProfileDataRecursively(child);
                allData.remove(child.getPathKey());
            } else {
                if (child != null && child.getPathKey() != null) {
                    allData.remove(child.getPathKey());
                }
            }
        }
    }
}
