/*
 * Provides a filter screen for plays, built from the given tag columns. The constructor wraps each
 * column in a PlayResource and hides the header. The clip count comes from the delegate, or 0
 * without one. onStop calls filterClips before the base stop, so leaving the screen applies the
 * chosen filters.
 */
package com.zalreza.android.app.fragments;

import com.zalreza.android.activities.HomeScreenActivity;
import com.zalreza.android.app.components.Column;
import com.zalreza.android.core.ZalreZa;
import com.zalreza.android.core.models.FlowClip;
import com.zalreza.android.core.models.PlayResource;
import com.zalreza.android.core.models.PlaylistGame;

import java.util.ArrayList;

public class PlaysFilterViewFragment extends FilterViewFragment {

    /**
     * Public clip list, not filled here.
     */
    public ArrayList<FlowClip> clips;

    private final ArrayList<Column> tagCols;

    private final Delegate delegate;

    interface Delegate {
        int getClipCount();
        void applyFilters();
    }

    public PlaysFilterViewFragment(ZalreZa zalreza, HomeScreenActivity activity, PlaylistGame game,
                                   ArrayList<Column> tagCols, Delegate delegate) {
        super(zalreza, activity, "PlaysFilterView", game);

        this.tagCols = tagCols;
        this.delegate = delegate;
        this.showHeader = false;

        for (Column col : tagCols) {
            PlayResource r = new PlayResource(col);
            this.resources.add(r);
        }
    }

    @Override
    protected int clipsCount() {
        return (this.delegate != null) ? this.delegate.getClipCount() : 0;
    }

    @Override
    public void onStop() {
        // Filtering runs before the base onStop, so the current selections take effect as the
        // screen closes.
        filterClips();
        super.onStop();
    }
}
