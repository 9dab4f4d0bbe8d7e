/*
 * An ArrayAdapter for spinners that applies one typeface both to the closed view and to the
 * dropdown rows, and otherwise keeps ArrayAdapter's stock layout and text.
 */
package com.zalreza.android.app.components;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class StatsSpinnerAdapter<T> extends ArrayAdapter<T>
{
    Typeface font;

    public StatsSpinnerAdapter(Context context, int textViewResourceId, List<T> objects, Typeface font)
    {
        super(context, textViewResourceId, objects);
        this.font = font;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The cast requires the layout resource to produce a TextView; the font is set on every
        // call, recycled views included.
        TextView tv = (TextView)super.getView(position, convertView, parent);
        tv.setTypeface(font);
        return tv;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        TextView tv = (TextView)super.getDropDownView(position, convertView, parent);
        tv.setTypeface(font);
        return tv;
    }
}
