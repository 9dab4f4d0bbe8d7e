/*
 * A list adapter that stores ready-made TeamButton views and returns those same objects as rows.
 * Add and clear change the list and call notifyDataSetChanged so an attached list redraws.
 */
package com.zalreza.android.app.components;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

public class TeamButtonAdapter extends BaseAdapter implements
        ListAdapter {

    private final ArrayList<TeamButton> buttons = new ArrayList<>();

    public TeamButtonAdapter() {
    }

    public void Add(TeamButton button) {
        this.buttons.add(button);
        this.notifyDataSetChanged();
    }

    public void clear() {
        this.buttons.clear();
        this.notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, and hasStableIds is false, so a list cannot track rows by id.
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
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
    public boolean isEmpty() {
        return this.buttons.isEmpty();
    }

    @Override
    public int getCount() {
        return this.buttons.size();
    }

    @Override
    public Object getItem(int position) {
        // A position outside 0..count-1 gives null instead of throwing.
        return (position < getCount() && position >= 0) ? this.buttons.get(position) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, and the stored button itself is returned, so each row is always
        // the same view object.
        TeamButton button = (TeamButton) getItem(position);

        // Ids start at 1, so position 0 gets id 1. Null items are skipped.
        if (button != null)
            button.setId(position + 1);

        return button;
    }
}
