/*
 * Feeds a list view with the children of one playlist folder, or with a filtered subset of them,
 * and builds or recycles PlaylistCell views for those nodes. Setting a folder resets the filter.
 * filterItems switches the backing data between the folder's own children and a filtered list, and
 * every count, item and id lookup reads whichever list is active. Each bound cell first gets its
 * node and position, then the delegate fills in its contents, so the adapter holds the data and
 * the delegate decides how a cell looks.
 */
package com.zalreza.android.app.components;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.zalreza.android.core.ZalreZa;
import com.zalreza.android.core.models.PlaylistFolder;
import com.zalreza.android.core.models.PlaylistNode;

import java.util.ArrayList;

public class PlaylistCellAdapter extends BaseAdapter implements ListAdapter
{
    public interface Delegate
    {
        void updatePlaylistCell(PlaylistCell cell, PlaylistNode node);
    }

    private final Activity activity;
    private final ZalreZa zalreza;
    private Delegate delegate;

    private PlaylistFolder playlist = null;
    /**
     * When non-null, this list replaces the folder's children as the data source; null means no
     * filter is active.
     */
    private ArrayList<PlaylistNode> filtered = null;

    private PlaylistCell.onActionClickListener actionListener = null;

    public PlaylistCellAdapter(Activity activity, ZalreZa zalreza, Delegate delegate, PlaylistCell.onActionClickListener actionListener)
    {
        this.activity = activity;
        this.zalreza = zalreza;
        this.delegate = delegate;
        this.actionListener = actionListener;
    }

    public void setPlaylist(PlaylistFolder p)
    {
        this.playlist = p;
        // Passing null drops any earlier filter and renumbers the new folder's children from 0.
        filterItems(null);
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        // The filtered list takes precedence over the folder's children; with neither set the
        // count is 0.
        return filtered != null ? filtered.size() : (playlist != null ? playlist.children.size() : 0);
    }

    @Override
    public boolean isEmpty()
    {
        return getCount() == 0;
    }

    @Override
    public Object getItem(int position)
    {
        // Positions outside 0..count-1 return null instead of throwing.
        if (position >= 0 && position < getCount())
        {
            return filtered != null ? filtered.get(position) : (playlist != null ? playlist.children.get(position) : null);
        }
        return null;
    }

    public PlaylistNode getPlaylistNode(int position)
    {
        return (PlaylistNode) getItem(position);
    }

    @Override
    public long getItemId(int position)
    {
        PlaylistNode node = getPlaylistNode(position);
        // A position without a node reports id 0; because hasStableIds returns true, node uids are
        // what identify rows across refreshes.
        return (node != null) ? node.uid : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        PlaylistCell view;
        PlaylistNode node = getPlaylistNode(position);
        if (node != null)
        {
            // A recycled view is cast straight to PlaylistCell, so the list this adapter serves
            // must hold only its own cells.
            view = (PlaylistCell) convertView;
            if (view == null)
            {
                view = new PlaylistCell(activity, zalreza, actionListener);
            }
            view.node = node;
            update(view, position);
        }
        else
            view = null;

        return view;
    }

    /**
     * Can also be called on its own to refresh an existing cell in place, but only after the
     * cell's node has been set, as getView does before calling it.
     */
    public void update(PlaylistCell playlistCell, int position)
    {
        playlistCell.position = position;
        if (delegate != null)
        {
            delegate.updatePlaylistCell(playlistCell, playlistCell.node);
        }
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return true;
    }

    @Override
    public boolean isEnabled(int position)
    {
        return true;
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    public void filterItems(String whatToFilter)
    {
        // A null or empty search text clears the filter, and so does a missing folder.
        if (playlist != null && whatToFilter != null && !whatToFilter.isEmpty())
        {
            filtered = playlist.filterbyTitleAndDate(whatToFilter);
        }
        else
        {
            filtered = null;
        }

        // Nodes are numbered 0, 1, 2… in child order only when the unfiltered folder is shown;
        // filtered results keep whatever position values they already had.
        if (filtered == null && playlist != null)
        {
            int position = 0;
            for (PlaylistNode node : playlist.children)
            {
                node.position = position++;
            }
        }

        notifyDataSetChanged();
    }
}
