package net.nordedex.schema;

import java.io.Serializable;

/**
 * The kind of a schema type, and its list items when it is an enumeration.
 */
public class ElementType implements Serializable
{
    public enum Type {
        TEXT, NUMBER, EMAIL, DATE, MONTHYEAR, IMAGE, LIST
    }

    public Type type;
    private final String[] listItems;

    ElementType(final Type type, final String[] listItems) {
        this.type = type;
        this.listItems = listItems;
    }

    /**
     * The enumeration values in schema order; empty when the type is not a list.
     */
    public String[] getListItems() {
        return this.listItems;
    }

    /**
     * Dates, month-years and lists are picked in a dialog; everything else, and an unknown type,
     * is typed in.
     */
    public static boolean isInlineEditingField(final ElementType elementType) {
        if (elementType == null) {
            return true;
        }
        switch (elementType.type) {
            case DATE:
            case MONTHYEAR:
            case LIST:
                return false;
            default:
                return true;
        }
    }
}
