/*
 * A child folder of a PlaylistSeason for one entry of the season's "types" list. It takes the
 * parent season's id, and its nodeType string is passed with that id to the playlist request. On
 * completion it replaces its children with the result; on failure it cancels the load and passes
 * on the code and message.
 */
package com.zalreza.android.core.models;

import com.zalreza.android.core.services.Session;
import com.zalreza.android.core.services.rfs.RFSPlaylist;
import com.zalreza.android.core.util.Data;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaylistSeasonFolder extends PlaylistFolder implements RFSPlaylist.Delegate {

    public PlaylistSeason season;
    public boolean current;
    public String nodeType;

    public PlaylistSeasonFolder(PlaylistSeason season) {
        super(Type.SEASON_FOLDER);
        this.season = season;
    }

    @Override
    public boolean readData(JSONObject data) {
        if (data != null) {
            // This uses the parent's uid, so season must be non-null here and must already have
            // read its own id.
            uid = season.uid;
            title = Data.ReadString(data, "name");
            nodeType = Data.ReadString(data, "nodeType");
            return (isValid());
        }
        invalidate();
        return false;
    }

    @Override
    public boolean isValid() {
        if (!super.isValid() || season == null || (nodeType == null) || (nodeType.isEmpty())) return (false);
        return (true);
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    @Override
    public void clear() {
        super.clear();
    }

    @Override
    public void loadFolderWithSession(Session session) {
        this.loaderSession = session;
        RFSPlaylist playlist = new RFSPlaylist(null);
        loader = playlist;
        playlist.request(loaderSession, uid, nodeType, this);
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
