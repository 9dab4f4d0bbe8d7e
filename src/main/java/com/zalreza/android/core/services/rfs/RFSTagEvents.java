/*
 * Lists tag events for a single playlist and reports them to a Delegate. request wraps the one
 * playlist ID in a JSON array under playlists, sets the method and calls run. The handlers read
 * the inherited result, message, error and delegate fields when the call ends. newDelegate lets
 * package code swap the listener at any point before a handler runs.
 */
package com.zalreza.android.core.services.rfs;

import com.zalreza.android.core.services.Session;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class RFSTagEvents extends RFSBase<RFSTagEvents.Delegate> {

    public interface Delegate {
        void rfsTagEventsComplete(JSONArray result, String msg);
        void rfsTagEventsFailed(int errorCode, String msg);
    }
    
    public RFSTagEvents(ArrayList<RFSBase<?>> clientList) {
        super(clientList);
    }

    // Replaces the delegate without notifying the previous one
    void newDelegate(Delegate newDelegate) {
        // Handlers read delegate only when they run, so the new listener receives whatever outcome
        // is still pending; passing null means no callback at all.
        delegate = newDelegate;
    }

    public void request(Session session, long playlistID, Delegate delegate) {
        prepRequest(session, delegate);
        
        JSONArray array = new JSONArray();
        array.put(playlistID);
        
        setMethod("user.tagEvent.list");
        setMethodData("playlists", array);
        run();
    }

    protected void didFinishWithData() throws JSONException {
        if (result == null) {
            result = new JSONArray();
        }
        if (result instanceof JSONArray) {
            Delegate del = delegate;
            delegate = null;
            if (del != null) del.rfsTagEventsComplete((JSONArray)result, message);
        } else {
            error = 1;
            Delegate del = delegate;
            delegate = null;
            if (del != null) del.rfsTagEventsFailed(error, "Invalid data from server");
        }
    }

    protected void didFailWithError() {
        Delegate del = delegate;
        delegate = null;
        if (del != null) del.rfsTagEventsFailed(error, message);
    }
}
