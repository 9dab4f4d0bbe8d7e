/*
 * Adds to a folder the schedule's flags and ids read from JSON, and loads the schedule's contents
 * with a request keyed by the node's own uid. Completion clears the folder and adds the returned
 * items, and a failure cancels the load and reports the error.
 */
package com.zalreza.android.core.models;

import com.zalreza.android.core.services.Session;
import com.zalreza.android.core.services.rfs.RFSSchedulePlaylist;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaylistSchedule extends PlaylistFolder implements RFSSchedulePlaylist.Delegate {

    public boolean dataAccess;
    public boolean expiredEvents;

    public long sportUID;
    public long playlistTypeUID;

    public final ArrayList<String> members = new ArrayList<>();

    public PlaylistSchedule() {
        super(Type.SCHEDULE);
    }

    /**
     * Validity comes from the folder's own read; the extra fields default to false or 0 when
     * absent. Expects a non-null data object.
     */
    public boolean readData(JSONObject data)
    {
        super.readData(data);

        expiredEvents = data.optBoolean("expiredEvents");
        dataAccess = data.optBoolean("dataAccess");

        sportUID = data.optLong("sportId");
        playlistTypeUID = data.optLong("playlistTypeUID");

        return isValid();
    }

    @Override
    public boolean isValid() {
        return super.isValid();
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    //loading
    @Override
    public void clear() {
        super.clear();
        // Cleared with the children so that a reload starts from an empty list.
        members.clear();
    }

    @Override
    public void loadFolderWithSession(Session loaderSession)
    {
        RFSSchedulePlaylist request = new RFSSchedulePlaylist(null);
        loader = request;
        this.loaderSession = loaderSession;

        isLoading = true;
        // Sends this.uid, so the node must have been read with a valid id before it loads.
        request.request(loaderSession, this.uid, this);
    }

    @Override
    public void rfsSchedulePlaylistComplete(JSONArray methodData, long eventTypeUID, String errorMessage) {
        this.clear();
        this.addItems(methodData);

        loadingCompleted();
    }

    @Override
    public void rfsSchedulePlaylistFailed(int errorCode, String errorMessage) {

        this.cancelLoad();
        this.loadFailed(errorCode, errorMessage);
    }
}
