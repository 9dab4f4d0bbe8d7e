/*
 * One entry of a list filter, holding a label and its list index. Selecting or deselecting it
 * moves a counter that is shared by every item of the same filter, and items sort by index.
 */
package com.zalreza.android.core.models;

import com.zalreza.android.core.util.Counter;

public class TagListFilterItem
        implements Comparable<TagListFilterItem>
{
    public final String label; // Value
    public final int    index; // numeric Value
    private final Counter counter;
    private boolean _selected;

    public TagListFilterItem(final String label, final int index, final Counter counter) {
        this.label = label;
        this.index = index;
        this.counter = counter;
        _selected = false;
    }

    public boolean selected()
    {return _selected;}

    public void select(final boolean select) {
        // Only a real change touches the counter, so selecting twice counts once and the counter
        // equals the number of selected items.
        if (_selected != select) {
            _selected = select;
            if (_selected)
                counter.inc();
            else
                counter.dec();
        }
    }

    @Override
    public int compareTo(final TagListFilterItem other)
    {return this.index - other.index;}
}
