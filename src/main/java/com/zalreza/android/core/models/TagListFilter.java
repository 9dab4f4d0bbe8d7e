package com.zalreza.android.core.models;

import com.zalreza.android.core.util.Counter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Keeps one item per label, both in itemsArray (sorted by list index) and in itemsDict (by label).
 * Every item shares selectedItemsCounter, so the selection count stays current without rescanning.
 */
public class TagListFilter
        extends TagFilter
{
    private ArrayList<TagListFilterItem>    itemsArray;
    private HashMap<String, TagListFilterItem> itemsDict;

    private final Counter selectedItemsCounter = new Counter();
    private int           totalItemsCount;

    public TagListFilter(final TagAttribute attribute) {
        super(attribute);
        type = Type.LIST;
        itemsArray = new ArrayList<>();
        itemsDict = new HashMap<>();
        totalItemsCount = 0;
    }

    public void addAllItems() {
        // Reset first so that reloading does not duplicate items.
        this.reset();

        JSONArray listValues = tagAttribute.listValues;
        if ( listValues != null ) {
            TagListFilterItem item;
            final int length = listValues.length();
            // Starts at 1, so entry 0 of listValues is never offered. Each item's index is its
            // position in listValues.
            for (int i = 1; i < length; ++i) {
                final String label = listValues.optString(i);
                // Empty labels are skipped and do not count toward totalItemsCount.
                if (label != null && !label.isEmpty()) {
                    item = new TagListFilterItem(label, i, selectedItemsCounter);
                    itemsArray.add(item);
                    itemsDict.put(item.label, item);
                    ++totalItemsCount;
                }
            }
            Collections.sort(itemsArray);
        }
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    // test for match
    
    @Override
    public boolean matches(final PlaylistPlay playlistPlay) {
        // With nothing selected every play matches, as in matchesEvent. Otherwise a play matches
        // only when its tag label is a known item and that item is selected.
        if ( !this.isActive() ) return true;
        TagListFilterItem item = null;
        final Tag tag = playlistPlay.tagForKey(tagAttribute.key);
        if (tag != null && !tag.label.isEmpty())
            item = itemsDict.get(tag.label);

        return (item != null) && item.selected();
    }


    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    // test for match
    
    @Override
    public boolean matchesEvent(final FlowEvent event) {
        // match event tags
        if ( !this.isActive() ) return true;

        for (Tag tag : event.tags) {
            if (tag.attribUID == tagAttribute.uid) {
                // have tag for attribute
                final int selectCount = selectedItemsCounter.value();
                // When every item is selected, any tag for this attribute matches, even a label
                // that is not in itemsDict.
                if (selectCount != 0 && selectCount == totalItemsCount)
                    // if all items selected then all will match
                    return true;

                // test for tag
                final TagListFilterItem item = itemsDict.get(tag.label);
                if (item != null && item.selected())
                    return true;

                // all tags are OR conditions, so all tags must fail for the event to not be used.
            }
        }

        // An active filter rejects events with no tag for this attribute, or with no selected
        // label.
        return false;
    }


    // interface
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    public ArrayList<TagListFilterItem> items() {
        return itemsArray;
    }

    /**
     * This method is separate from the inherited canFilter field. It is true only once at least
     * one item exists.
     */
    public boolean canFilter() {
        return totalItemsCount > 0;
    }

    @Override
    public boolean isActive() {
        // Active while at least one item is selected, as counted through the shared counter.
        return selectedItemsCounter.value() > 0;
    }


    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    // interface
    /*
    clear()         - clear selection on items
    reset()         - remove items from selection - for each new tag set
     */
    @Override
    public void clear() {
        // clear all selections
        for (TagListFilterItem item : itemsArray)
            item.select(false);
    }

    public void reset() {
        // remove all list values, deselected first so the shared counter drops back to 0
        clear();
        itemsArray.clear();
        itemsDict.clear();
        totalItemsCount = 0;
    }

    // manage tag items
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    @Override
    public void addTag(final Tag tag) {
        // Tags with an empty label are ignored.
        if (tag == null || tag.label.isEmpty()) return;

        // Labels are unique. A later tag with the same label keeps the first tag's listIndex.
        if ( !haveTag(tag) ) {
            final TagListFilterItem item = new TagListFilterItem(tag.label, tag.listIndex, selectedItemsCounter);

            itemsArray.add(item);
            ++totalItemsCount;
            // Re-sorted after each insert so items() stays in list-index order.
            Collections.sort(itemsArray);
            itemsDict.put(item.label, item);
        }
    }

    @Override
    public boolean haveTag(final Tag tag) {
        return ( (tag != null) && (tag.label != null) && (itemsDict.get(tag.label) != null) );
    }


    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    public void selectAllItems(final boolean select) {
        // Selecting all items drives the counter up to totalItemsCount, which enables the
        // all-selected shortcut in matchesEvent.
        for (TagListFilterItem item : itemsArray)
            item.select(select);
    }

}
