/*
 * Holds a grid cell's row and column indexes, which are -1 until the cell is placed, along with
 * its tag and column and filtered and playing flags behind accessor methods.
 */
package com.zalreza.android.app.components;

import com.zalreza.android.core.models.Tag;

/**
 * Container / data class for a cell in the tag grid
 */
public class TagCell
{
    public int rowIndex = -1;
    public int colIndex = -1;
    public Tag cellTag = null;
    public Column column = null;

    private boolean filtered;
    private boolean playing;

    public TagCell() {}

    public void setFiltered(boolean flag)
    {
        this.filtered = flag;
    }

    public boolean isFiltered()
    {
        return this.filtered;
    }

    public void setPlaying(boolean flag)
    {
        this.playing = flag;
    }

    public boolean isPlaying()
    {
        return this.playing;
    }
}
