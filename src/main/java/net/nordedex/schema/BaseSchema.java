/*
 * Holds a loaded field schema and answers lookups and orderings over it. forceLoadSchema obtains a
 * Schema from SchemaFactory, clears the shared maps, then hands the schema's root elements to
 * addRootElements, where each root registers itself into mappedElements and fieldSortOrder;
 * element types and the version are copied across afterwards. Lookups normalise a path with
 * PopArrayManager.getFormattedPathKey before reading mappedElements, and the three comparator
 * factories all rank by fieldSortOrder with ties broken by array index, but differ in how they
 * place empty and array-like elements. loadSchema loads once; forceLoadSchema reloads every time.
 */
package net.nordedex.schema;

import android.content.Context;

import com.quatalor.browsersdk.model.ExtensionDataObject;
import com.quatalor.browsersdk.model.TempProfileStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import net.nordedex.schema.arrays.PopArrayManager;

public abstract class BaseSchema
{
    /**
     * Set in the static block to Schema's class name rather than this class's.
     */
    protected static final String TAG;
    /**
     * Insertion order is kept, so getAllElements and getAllArrayElements return elements in the
     * order filloutPathKey added them.
     */
    protected LinkedHashMap<String, Element> mappedElements;
    protected HashMap<String, ElementType> elementTypes;
    /**
     * Maps a formatted path key to its rank; a path missing from it ranks ahead of every ranked
     * path in each comparator, unless an earlier array or empty-data rule has already decided the
     * pair.
     */
    protected HashMap<String, Integer> fieldSortOrder;
    /**
     * Only loadSchema reads or sets this; forceLoadSchema ignores it.
     */
    protected boolean mLoaded;
    protected String mVersion;
    List<Element> rootElements;
    
    public BaseSchema() {
        this.mappedElements = new LinkedHashMap<String, Element>();
        this.elementTypes = new HashMap<String, ElementType>();
        this.fieldSortOrder = new HashMap<String, Integer>();
        this.mVersion = null;
        this.rootElements = new ArrayList<Element>();
    }
    
    public void forceLoadSchema(final Context context) {
        // A null version selects the SchemaFactory.create(context) overload.
        this.forceLoadSchema(context, null);
    }
    
    /**
     * Clears sort order, mapped elements, roots and types before repopulating them.
     */
    public void forceLoadSchema(final Context context, final String schemaVersion) {
        final Schema schema;
        if (schemaVersion != null) {
            schema = SchemaFactory.create(context, schemaVersion);
        }
        else {
            schema = SchemaFactory.create(context);
        }
        // Cleared before repopulating because addRootElements adds to these maps without clearing
        // them, so entries from an earlier schema would otherwise survive.
        this.fieldSortOrder.clear();
        this.mappedElements.clear();
        this.rootElements.clear();
        this.elementTypes.clear();
        this.addRootElements(schema.rootElements);
        this.setElementTypes(schema.elementTypes);
        this.mVersion = schema.getVersion();
    }
    
    public void loadSchema(final Context context) {
        if (!this.mLoaded) {
            // The flag is set before loading, so a later loadSchema call returns at once even if
            // this load throws; forceLoadSchema still reloads on demand.
            this.mLoaded = true;
            this.forceLoadSchema(context);
        }
    }
    
    public Element getElement(final String path) {
        // Returns null when no element is registered under the formatted key.
        final String key = PopArrayManager.getFormattedPathKey(path);
        return this.mappedElements.get(key);
    }
    
    public Collection<Element> getAllElements() {
        // This is the map's live values view, not a copy, so it reflects later reloads and
        // removing from it removes from the map.
        return this.mappedElements.values();
    }
    
    public Collection<Element> getAllArrayElements() {
        final Collection<Element> arrayElements = new ArrayList<Element>();
        final Collection<Element> everything = this.getAllElements();
        final Iterator<Element> iter = everything.iterator();
        while (iter.hasNext()) {
            final Element e = iter.next();
            if (!e.isArrayElement()) {
                continue;
            }
            arrayElements.add(e);
        }
        return arrayElements;
    }
    
    public void setElementTypes(final HashMap<String, ElementType> elementTypes) {
        this.elementTypes.clear();
        // Entries are copied, so later changes to the caller's map do not reach this schema,
        // though the ElementType objects themselves are shared.
        this.elementTypes.putAll(elementTypes);
    }
    
    public void addElementType(final String key, final ElementType elementType) {
        this.elementTypes.put(key, elementType);
    }
    
    public ElementType getElementType(final String key) {
        return this.elementTypes.get(key);
    }
    
    public ElementType getElementType(final Element element) {
        // The element itself resolves its type against this map.
        return element.getElementType(this.elementTypes);
    }
    
    public Comparator<String> createFieldSorter() {
        return new Comparator<String>() {
            @Override
            public int compare(final String object1, final String object2) {
                // Example: paths ranked 5 and 5 with indexes 2 and 0 make o1 become 6, so the
                // index-0 path sorts first; an unranked path returns -1 against a ranked one, and
                // two unranked paths compare equal.
                final String s1 = PopArrayManager.getFormattedPathKey(object1);
                final String s2 = PopArrayManager.getFormattedPathKey(object2);
                Integer o1 = BaseSchema.this.fieldSortOrder.get(s1);
                Integer o2 = BaseSchema.this.fieldSortOrder.get(s2);
                if (o1 == null && o2 == null) {
                    return 0;
                }
                if (o1 == null) {
                    return -1;
                }
                if (o2 == null) {
                    return 1;
                }
                if (o1.intValue() == o2.intValue()) {
                    final int index_1 = PopArrayManager.extractIndex(object1);
                    final int index_2 = PopArrayManager.extractIndex(object2);
                    if (index_1 > index_2) {
                        // Raising one side by one only breaks the tie, since the result compares
                        // these two values alone.
                        ++o1;
                    }
                    else if (index_1 < index_2) {
                        ++o2;
                    }
                }
                return o1.compareTo(o2);
            }
        };
    }
    
    /**
     * Priority order: first, when emptyFieldsFirst is set, an element with no data in
     * currentTempProfile goes before one with data. Next, array, field-array or address elements
     * go before others. The rest follow the createFieldSorter rules.
     */
    public Comparator<ExtensionDataObject> createFieldSorterDataObject(final TempProfileStore currentTempProfile, final PopArrayManager arrayManager, final boolean emptyFieldsFirst) {
        return new Comparator<ExtensionDataObject>() {
            @Override
            public int compare(final ExtensionDataObject object1, final ExtensionDataObject object2) {
                final String o1Name = object1.getNamespace();
                final String o2Name = object2.getNamespace();
                final String s1 = PopArrayManager.getFormattedPathKey(o1Name);
                final String s2 = PopArrayManager.getFormattedPathKey(o2Name);
                Integer o1 = BaseSchema.this.fieldSortOrder.get(s1);
                Integer o2 = BaseSchema.this.fieldSortOrder.get(s2);
                // Address elements are grouped with array and field-array elements for the
                // array-first rule.
                final boolean object1IsArr = object1.getElement().isArrayElement() || object1.getElement().isFieldArray() || object1.getElement().isAddress();
                final boolean object2IsArr = object2.getElement().isArrayElement() || object2.getElement().isFieldArray() ||object2.getElement().isAddress();
                if (emptyFieldsFirst) {
                    // hasData can run up to four times per comparison, so its cost multiplies
                    // across a whole sort.
                    if (!arrayManager.hasData(currentTempProfile, object1.getElement()) && arrayManager.hasData(currentTempProfile, object2.getElement())) {
                        return -1;
                    }
                    if (!arrayManager.hasData(currentTempProfile, object2.getElement()) && arrayManager.hasData(currentTempProfile, object1.getElement())) {
                        return 1;
                    }
                }
                if (object1IsArr && !object2IsArr) {
                    return -1;
                }
                if (object2IsArr && !object1IsArr) {
                    return 1;
                }
                if (o1 == null && o2 == null) {
                    return 0;
                }
                if (o1 == null) {
                    return -1;
                }
                if (o2 == null) {
                    return 1;
                }
                if (o1.intValue() == o2.intValue()) {
                    // Tie-break indexes come from each element's path key, while the rank above
                    // came from the data object's namespace.
                    final int index_1 = PopArrayManager.extractIndex(object1.getElement().getPathKey());
                    final int index_2 = PopArrayManager.extractIndex(object2.getElement().getPathKey());
                    if (index_1 > index_2) {
                        ++o1;
                    }
                    else if (index_1 < index_2) {
                        ++o2;
                    }
                }
                return o1.compareTo(o2);
            }
        };
    }
    
    public boolean hasElement(final String path) {
        return this.getElement(path) != null;
    }
    
    public boolean isImage(final String path) {
        boolean isImage = false;
        final Element element = this.getElement(path);
        if (element != null) {
            final ElementType eType = this.getElementType(element);
            // An unknown path or a missing type yields false instead of an exception.
            if (eType != null && eType.type == ElementType.Type.IMAGE) {
                isImage = true;
            }
        }
        return isImage;
    }
    
    public boolean isDate(final String path) {
        // The path must name an element whose type resolves; otherwise the chained calls throw
        // NullPointerException, unlike isImage.
        return this.getElementType(this.getElement(path)).type == ElementType.Type.DATE;
    }
    
    public boolean isMonthYear(final String path) {
        return this.getElementType(this.getElement(path)).type == ElementType.Type.MONTHYEAR;
    }
    
    public List<Element> getRootElements() {
        // Returns the internal list itself, which addRootElements clears and refills on reload.
        return this.rootElements;
    }
    
    public void addRootElements(final Collection<Element> elements) {
        for (final Element e : elements) {
            // Each root registers its path keys into the shared maps before the root list is
            // replaced; existing map entries are kept, so direct calls accumulate entries.
            e.filloutPathKey(this.fieldSortOrder, this.mappedElements);
        }
        this.rootElements.clear();
        this.rootElements.addAll(elements);
    }
    
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        for (final Element e : this.rootElements) {
            // Each root renders itself with a tab as its starting indent.
            sb.append(e.toString("\t"));
        }
        return sb.toString();
    }
    
    /**
     * An array or field-array element sorts after a plain element, either way round. All other pairs
     * follow the createFieldSorter rules, using each element's path key.
     */
    public Comparator<Element> createFieldGroupSorter() {
        return new Comparator<Element>() {
            @Override
            public int compare(final Element object1, final Element object2) {
                final String s1 = PopArrayManager.getFormattedPathKey(object1.getPathKey());
                final String s2 = PopArrayManager.getFormattedPathKey(object2.getPathKey());
                Integer o1 = BaseSchema.this.fieldSortOrder.get(s1);
                Integer o2 = BaseSchema.this.fieldSortOrder.get(s2);
                // Array and field-array elements go last here, the reverse of
                // createFieldSorterDataObject, which puts them first; address elements get no
                // special treatment in this sorter.
                if ((object1.isArrayElement() || object1.isFieldArray()) && !object2.isArrayElement() && !object2.isFieldArray()) {
                    return 1;
                }
                if ((object2.isArrayElement() || object2.isFieldArray()) && !object1.isArrayElement() && !object1.isFieldArray()) {
                    return -1;
                }
                if (o1 == null && o2 == null) {
                    return 0;
                }
                if (o1 == null) {
                    return -1;
                }
                if (o2 == null) {
                    return 1;
                }
                if (o1.intValue() == o2.intValue()) {
                    final int index_1 = PopArrayManager.extractIndex(object1.getPathKey());
                    final int index_2 = PopArrayManager.extractIndex(object2.getPathKey());
                    if (index_1 > index_2) {
                        ++o1;
                    }
                    else if (index_1 < index_2) {
                        ++o2;
                    }
                }
                return o1.compareTo(o2);
            }
        };
    }
    
    public Element getRootElementAt(final int i) {
        // Only the upper bound is checked: an index at or past the end gives null, while a
        // negative index throws from ArrayList.get.
        if (i >= this.getRootElementCount()) {
            return null;
        }
        return this.rootElements.get(i);
    }
    
    public int getRootElementCount() {
        return this.rootElements.size();
    }
    
    public String getVersion() {
        return this.mVersion;
    }
    
    public void setVersion(final String mVersion) {
        this.mVersion = mVersion;
    }
    
    static {
        TAG = Schema.class.getName();
    }
}
