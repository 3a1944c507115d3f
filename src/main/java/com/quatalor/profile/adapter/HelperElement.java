package com.quatalor.profile.adapter;

import net.nordedex.schema.Element;

/**
 * View tag tying a row or field to its element and its group and child positions.
 */
public class HelperElement {
    private boolean isGroupField;
    private Element element;
    private int groupPos;
    private int childPos;

    public HelperElement(boolean isGroupField, Element element, int groupPos, int childPos) {
        this.isGroupField = isGroupField;
        this.element = element;
        this.groupPos = groupPos;
        this.childPos = childPos;
    }

    public Element getElement() {
        return element;
    }

    public int getGroupPos() {
        return groupPos;
    }

    public int getChildPos() {
        return childPos;
    }

    public boolean isGroupField() {
        return isGroupField;
    }
}
