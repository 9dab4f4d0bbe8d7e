package com.zalreza.android.app.components;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * ArrayAdapter that starts empty and uses the layout resource choice for each item.
 */
public class MenuSpinnerAdapter<T> extends ArrayAdapter<T>
{
    public MenuSpinnerAdapter(Context context, int choice) {
        super(context, choice);
    }
}
