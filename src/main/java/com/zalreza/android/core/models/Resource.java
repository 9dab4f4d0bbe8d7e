/*
 * Describes a selectable, orderable item with a display name and a set of tag filters that can be
 * cleared or selected all together.
 */
package com.zalreza.android.core.models;

import java.util.ArrayList;

public interface Resource extends Comparable<Resource> {
    public boolean isText();
    public boolean isActive();
    public boolean selected();
    public void select(boolean doSelect);
    public CharSequence name();
    public int getDisplayOrder();
    public ArrayList<TagFilter> filters();
    public void clearAllFilters();
    public void selectAllFilters(boolean doSelect);
}
