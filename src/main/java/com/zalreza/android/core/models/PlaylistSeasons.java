/*
 * Root folder that lists seasons. loadFolderWithSession asks RFSSeasons for either highlight
 * seasons or regular seasons, and rfsSeasonsComplete turns each result object into a
 * PlaylistSeason via addItems. It carries no data of its own, so readData and isValid always
 * succeed, and invalidate just empties the children.
 */
package com.zalreza.android.core.models;

import com.zalreza.android.core.services.Session;
import com.zalreza.android.core.services.rfs.RFSSeasons;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaylistSeasons extends PlaylistFolder implements RFSSeasons.Delegate {

    public PlaylistSeasons() {
        super(Type.SEASONS);
    }

    @Override
    public boolean readData(JSONObject data) {
        return (isValid());
    }

    @Override
    public boolean addItems(JSONArray array) {
        boolean changed = false;
        final int count = ((array != null) ? array.length() : 0);
        for (int i = 0; i < count; i++) {
            JSONObject obj = array.optJSONObject(i);
            PlaylistSeason season = new PlaylistSeason();
            if (season.readData(obj)) {
                // Each season inherits this folder's mine and highlights flags. Regular seasons
                // are marked loaded at once, since their type folders came with the season JSON.
                // Highlight seasons are left unloaded until their own highlights request runs.
                season.isMine = isMine;
                season.isHighlights = isHighlights;
                season.loaded = !season.isHighlights;
                season.setIsCurrent(season.loaded);
                children.add(season);
                changed = true;
            }
        }
        return (changed);
    }

    @Override
    public boolean isValid() {
        return (true);
    }

    @Override
    public void invalidate() {
        clear();
    }

    /**
     * No reordering is done here: seasons stay in the order the server returned them.
     */
    @Override
    public void sort() {
    }


    @Override
    public void clear() {
        super.clear();
    }

    @Override
    public void loadFolderWithSession(Session session) {
        loaderSession = session;
        loader = new RFSSeasons(null);
        isLoading = true;
        if (isHighlights) {
            ((RFSSeasons)loader).requestHighlights(loaderSession, isMine, this);
        } else {
            ((RFSSeasons)loader).request(loaderSession, this);
        }
    }

    @Override
    public void rfsSeasonsComplete(JSONArray results, String message, boolean hideHighlights, boolean cached) {
        clear();
        addItems(results);
        loadingCompleted();
    }

    @Override
    public void rfsSeasonsFailed(int code, String message) {
        cancelLoad();
        loadFailed(code, message);
    }
}
