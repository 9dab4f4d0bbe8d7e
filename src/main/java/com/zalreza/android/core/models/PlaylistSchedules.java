/*
 * Top-level folder that fills its children with PlaylistSchedule nodes from an RFSSchedules
 * response, keeping them in the order the server sent them. It has no payload of its own and is
 * always valid.
 */
package com.zalreza.android.core.models;

import com.zalreza.android.core.services.Session;
import com.zalreza.android.core.services.rfs.RFSSchedules;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaylistSchedules extends PlaylistFolder implements RFSSchedules.Delegate {

    public PlaylistSchedules() {
        super(Type.SCHEDULES);
    }

    public boolean readData(JSONObject data)
    {
        return isValid();
    }

    @Override
    public boolean isValid() {
        return true;
    }

    /**
     * Skips invalid entries instead of failing the whole batch, and returns true if at least one
     * was added; three items of which one has no id add two schedules and return true. It does not
     * clear, so callers clear first.
     */
    @Override
    protected boolean addItems(JSONArray jsonItems) {

        boolean result = false;
        int count = jsonItems != null ? jsonItems.length() : 0;
        for (int itemIndex = 0; itemIndex < count; ++itemIndex) {
            JSONObject jsonItem = jsonItems.optJSONObject(itemIndex);
            PlaylistSchedule node = new PlaylistSchedule();

            if (node.readData(jsonItem)) {
                children.add(node);
                result = true;
            }
        }

        return result;
    }

    /**
     * Clears the children instead of running the base invalidation, so uid, the channel name and
     * listening stay as they were.
     */
    @Override
    public void invalidate() {
        clear();
    }

    //loading
    @Override
    public void clear() {
        super.clear();
    }

    /**
     * Leaving sort empty keeps the response order instead of sorting the children.
     */
    @Override
    public void sort() {
        //override to do nothing
    }

    @Override
    public void loadFolderWithSession(Session loaderSession)
    {
        RFSSchedules request = new RFSSchedules(null);
        loader = request;
        this.loaderSession = loaderSession;

        isLoading = true;
        request.request(loaderSession, this);
    }

    @Override
    public void rfsSchedulesComplete(JSONArray methodData, String errorMessage) {
        // Clearing before adding makes each completed load replace the earlier schedules.
        this.clear();
        this.addItems(methodData);

        loadingCompleted();
    }

    @Override
    public void rfsSchedulesFailed(int errorCode, String errorMessage) {
        this.cancelLoad();

        this.loadFailed(errorCode, errorMessage);
    }

}
