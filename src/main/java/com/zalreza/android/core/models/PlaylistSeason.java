/*
 * Models one season in a playlist tree. readData fills its title, id and current flag from server
 * JSON, and builds one PlaylistSeasonFolder child for each valid entry of the "types" array; each
 * child shares the season's id. Loading goes through a highlights request or a playlist request,
 * chosen by isHighlights. Both delegate callbacks end the same way: a success replaces the
 * children with the returned items, and a failure cancels the load and passes on the code and
 * message.
 */
package com.zalreza.android.core.models;

import com.zalreza.android.core.services.Session;
import com.zalreza.android.core.services.rfs.RFSHighlights;
import com.zalreza.android.core.services.rfs.RFSPlaylist;
import com.zalreza.android.core.util.Data;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaylistSeason extends PlaylistFolder implements RFSHighlights.Delegate, RFSPlaylist.Delegate {

    public boolean current = false;

    public PlaylistSeason() {
        super(Type.SEASON);
    }

    @Override
    public boolean readData(JSONObject data) {
        if (data != null) {
            title = Data.ReadString(data, "name");
            // The id must be set before the types loop below, because each PlaylistSeasonFolder
            // copies season.uid in its own readData.
            uid = data.optLong("seasonId");
            current = data.optBoolean("current");
            JSONArray typesJSON = data.optJSONArray("types");
            if (typesJSON != null) {
                final int count = typesJSON.length();
                for (int i = 0; i < count; i++) {
                    JSONObject typeJSON = typesJSON.optJSONObject(i);
                    PlaylistSeasonFolder folder = new PlaylistSeasonFolder(this);
                    // A null or invalid type entry fails folder.readData and is left out of the
                    // children.
                    if (folder.readData(typeJSON)) {
                        children.add(folder);
                    }
                }
            }
            return (isValid());
        }
        invalidate();
        return false;
    }

    @Override
    public boolean isValid() {
        if (!super.isValid()) return (false);
        return (true);
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    @Override
    public void sort() {

        boolean sortFolder = false;
        for (PlaylistNode child : children) {
            // Sorting runs only if at least one child returns null from getSeasonFolder. When
            // every child returns one, or there are no children, the order as added is kept.
            if ( (child.getSeasonFolder() == null)) {
                sortFolder = true;
                break;
            }
        }

        if (sortFolder) super.sort();
    }

    @Override
    public void clear() {
        super.clear();
    }

    @Override
    public void loadFolderWithSession(Session session) {
        loaderSession = session;
        if (isHighlights) {
            RFSHighlights highlights = new RFSHighlights(null);
            loader = highlights;
            highlights.request(loaderSession, uid, isMine, this);
        } else {
            RFSPlaylist playlist = new RFSPlaylist(null);
            loader = playlist;
            playlist.request(loaderSession, uid, null, this);
        }
    }

    @Override
    public void rfsHighlightsComplete(JSONArray result, String message) {
        clear();
        addItems(result);
        loadingCompleted();
    }

    @Override
    public void rfsHighlightsFailed(int code, String message) {
        cancelLoad();
        loadFailed(code, message);
    }

    @Override
    public void rfsPlaylistComplete(JSONArray result, String message) {
        clear();
        addItems(result);
        loadingCompleted();
    }

    @Override
    public void rfsPlaylistFailed(int code, String message) {
        cancelLoad();
        loadFailed(code, message);
    }
}
