/*
 * Holds one tag column: its ta, its filter and the tag cells in it, adding each new cell's tag to
 * the filter. index stays -1 until a caller assigns it.
 */
package com.zalreza.android.app.components;

import com.zalreza.android.core.models.TagAttribute;
import com.zalreza.android.core.models.TagFilter;

import java.util.ArrayList;

public class Column {
    public int           index = -1;
    public final ArrayList<TagCell>    cells;
    public TagAttribute  ta;
    public TagFilter     filter;

    public Column() {
        ta = null;
        cells = new ArrayList<>();
        filter = null;
    }

    public boolean filtered() {
        return filter != null && filter.isActive();
    }

    /**
     * Copies the column's filtered state onto every cell.
     */
    public void updateColumnState() {
        for (TagCell cell: cells) {
            cell.setFiltered(filtered());
        }
    }

    /**
     * Null cells are ignored; filter must already be set, since each added tag goes straight into
     * it.
     */
    public void addCell(TagCell c) {
        if (c != null) {
            cells.add(c);
            filter.addTag(c.cellTag);
        }
    }

    public void clearFilter() {
        if (filter != null) {
            filter.clear();
        }
    }
}
