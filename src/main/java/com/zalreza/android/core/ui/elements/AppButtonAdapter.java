/*
 * Serves a growing list of prebuilt AppButton rows to a list view, where each row is one stored
 * view and is never inflated or recycled. Add and clear notify observers so that the list redraws.
 */
package com.zalreza.android.core.ui.elements;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

public class AppButtonAdapter extends BaseAdapter implements ListAdapter {
    
    private final ArrayList<AppButton> buttons = new ArrayList<AppButton>();
    
    public void Add(AppButton button) {
        buttons.add(button);
        notifyDataSetChanged();
    }
    
    public void clear() {
        buttons.clear();
        notifyDataSetChanged();
    }
    
    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public int getCount() {
        return buttons.size();
    }

    @Override
    public Object getItem(int position) {
        // A position outside the list gives null instead of throwing.
        return (position < getCount() && position >= 0) ? buttons.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, which is why hasStableIds returns false.
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored and the stored button itself is returned. It is given id position
        // + 1, so position 0 gets id 1.
        AppButton button = (AppButton)getItem(position);
        if (button != null) {
            button.setId(position + 1);
            return button;
        }
        return null;
    }

    @Override
    public boolean isEmpty() {
        return buttons.isEmpty();
    }
}
