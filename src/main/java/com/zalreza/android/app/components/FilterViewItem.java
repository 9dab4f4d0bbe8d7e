/*
 * Holds the views and model objects behind one filter row: its cell, label and check, the list
 * filter item, the owning filter and the resource row it belongs to.
 */
package com.zalreza.android.app.components;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalreza.android.core.models.TagFilter;
import com.zalreza.android.core.models.TagListFilterItem;

public class FilterViewItem {
    public View cell;
    public TextView cellLabel;
    public View check;
    public TagListFilterItem item;
    public TagFilter filter;
    public EditText lessThan = null;
    public EditText greaterThan = null;
    public EditText equalTo = null;
    public EditText text;
    public FilterViewResource fvr;

    /**
     * Empties whichever of the equal, less-than, greater-than and free-text fields exist; fields
     * left null are skipped, so rows without them are handled.
     */
    public void clearText() {
        if (equalTo != null) {
            equalTo.setText("");
        }

        if (lessThan != null) {
            lessThan.setText("");
        }

        if (greaterThan != null) {
            greaterThan.setText("");
        }

        if (text != null) {
            text.setText("");
        }
    }
}
