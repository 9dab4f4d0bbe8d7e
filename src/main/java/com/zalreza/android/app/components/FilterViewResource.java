/*
 * Groups the cell, label, check and tags view shown for one resource, together with its column
 * number.
 */
package com.zalreza.android.app.components;

import android.view.View;
import android.widget.TextView;

import com.zalreza.android.core.models.Resource;

public class FilterViewResource {
    public View cell;
    public TextView cellLabel;
    public View check;
    public int column;
    public Resource resource;
    public View tagsView;
}
