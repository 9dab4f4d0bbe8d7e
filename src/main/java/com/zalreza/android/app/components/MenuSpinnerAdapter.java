package com.zalreza.android.app.components;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * ArrayAdapter that starts empty and uses the given layout resource for each item.
 */
public class MenuSpinnerAdapter<T> extends ArrayAdapter<T>
{
    public MenuSpinnerAdapter(Context context, int resource) {
        super(context, resource);
    }
}
