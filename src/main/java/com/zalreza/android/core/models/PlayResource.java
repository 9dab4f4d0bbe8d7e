/*
 * Adapts a Column to the Resource interface, so a column filter can be handled alongside
 * FlowResource filters. Its only filter is the column's filter, and its display order is the
 * column index. isActive and selected are plain flags set by callers, not derived from the filter.
 */
package com.zalreza.android.core.models;

import com.zalreza.android.app.components.Column;

import java.util.ArrayList;

public class PlayResource implements  Resource {

    public final Column column;
    public boolean isActive;
    public boolean selected;

    public PlayResource( Column c ) {
        column = c;
        isActive = false;
        selected = false;
    }

    @Override
    public boolean isText() {
        return column.filter.isText();
    }

    @Override
    public boolean selected() { return selected; }

    @Override
    public boolean isActive() { return isActive; }

    /**
     * Builds a new one-element list on each call, so changing the returned list does not affect
     * the column.
     */
    @Override
    public ArrayList<TagFilter> filters() {
        ArrayList<TagFilter> filters = new ArrayList<>();
        filters.add( column.filter );
        return filters;
    }

    /**
     * Unlike FlowResource, this leaves selected unchanged and affects only a list filter.
     */
    @Override
    public void selectAllFilters( boolean state ) {
        TagFilter tagFilter = column.filter;

        TagListFilter lista = tagFilter.asList();
        if ( lista != null ) {
            lista.selectAllItems( state );
        }
    }

    @Override
    public void select( boolean state ) {
        selected = state;
    }

    @Override
    public void clearAllFilters() {
        column.filter.clear();
    }

    @Override
    public int getDisplayOrder() {
        return column.index;
    }

    @Override
    public int compareTo( Resource r ) {
        return getDisplayOrder() - r.getDisplayOrder();
    }


    @Override
    public CharSequence name() {
        // Always null.
        return null;
    }


}
