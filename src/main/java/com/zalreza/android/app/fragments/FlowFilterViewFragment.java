/*
 * Provides a filter screen for flow games. setFlowResoruces rebuilds the resource list from a
 * FlowResources and returns how many filter entries it made. filterClips replaces the clip list
 * with the result of filtering at the session's lead-in and lead-out values, and then calls
 * doneFiltering. getClips runs that filtering on demand for the video screen. The options menu
 * shows a lead button titled from the same session values; leadTimesChanged stores new values
 * there and retitles the button.
 */
package com.zalreza.android.app.fragments;

import android.view.Menu;

import com.zalreza.android.activities.HomeScreenActivity;
import com.zalreza.android.app.components.LeadLagDialog;
import com.zalreza.android.core.ZalreZa;
import com.zalreza.android.core.models.FlowClip;
import com.zalreza.android.core.models.FlowResource;
import com.zalreza.android.core.models.FlowResources;
import com.zalreza.android.core.models.PlaylistGame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class FlowFilterViewFragment extends FilterViewFragment {

    private FlowResources flowResources = null;
    private ArrayList<FlowClip> clips = new ArrayList<FlowClip>();

    public FlowFilterViewFragment(ZalreZa zalreza, HomeScreenActivity activity,
                                  PlaylistGame game) {
        super(zalreza, activity, "FlowFilterView", game);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        leadBtn.setVisible(true);
        setLeadText();
    }

    @Override
    protected boolean hasRosters() {
        return this.flowResources != null && this.flowResources.hasRosters();
    }

    /**
     * Each resource that has events adds its filter count plus one, perhaps as a header entry. For
     * example, resources with 3 and 0 filters give 4 + 1 = 5. Resources without events are skipped
     * and add nothing. A null argument leaves the list empty and returns 0.
     */
    protected int setFlowResoruces(FlowResources flowResources) {
        this.flowResources = flowResources;

        // The list is cleared first so repeated calls replace the resources instead of adding
        // more.
        this.resources.clear();

        int numfilters = 0;

        if (this.flowResources != null) {
            for (FlowResource r : this.flowResources.resources) {
                if (r.events.size() > 0) {
                    this.resources.add(r);
                    numfilters += r.filters.size() + 1;
                }
            }

            // Sorting uses the natural ordering of the resource type.
            Collections.sort(this.resources);
        }

        // filtersView is still null before the screen is built, so it is filled only once it
        // exists.
        if (filtersView != null) {
            this.populateResources();
        }

        return numfilters;
    }

    @Override
    protected void clearClips() {
        this.clips.clear();
    }

    @Override
    public String athletesTeamFromName(String athlete) {
        return (this.flowResources != null) ? this.flowResources.athletesTeamFromName(athlete) : null;
    }

    @Override
    protected void filterClips() {
        this.clips.clear();

        // With no resources, clips stays empty. Otherwise it is replaced by the list returned for
        // the current lead-in and lead-out.
        if (this.flowResources != null)
            this.clips = this.flowResources.filterToClipArrayWithLeadIn(zalreza.session.leadIn,
                                                                        zalreza.session.leadOut);

        doneFiltering();
    }

    @Override
    protected int clipsCount() {
        return this.clips.size();
    }

    @Override
    protected void leadPressed() {
        // The dialog opens with the session's current values before the base handling runs.
        LeadLagDialog.show(this,
                           zalreza.session.leadIn,
                           zalreza.session.leadOut);

        super.leadPressed();
    }

    private void setLeadText() {
        // For example, leadIn 3 and leadOut 5 give "Lead 3 / Lag 5".
        String leadText = String.format(
                Locale.US, "Lead %d / Lag %d",
                zalreza.session.leadIn,
                zalreza.session.leadOut);

        leadBtn.setTitle(leadText);
        setMenuItemAction(leadBtn, leadText, null, null);
    }

    /**
     * Because the values go into the session, the next filterClips call uses them.
     */
    public void leadTimesChanged(int leadIn, int leadOut) {
        zalreza.session.leadIn = leadIn;
        zalreza.session.leadOut = leadOut;
        setLeadText();
    }

    /**
     * Clips are filtered again on every call, so the caller gets the current filter state, not an
     * earlier result.
     */
    public ArrayList<FlowClip> getClips() {
        this.filterClips();
        return clips;
    }
}
