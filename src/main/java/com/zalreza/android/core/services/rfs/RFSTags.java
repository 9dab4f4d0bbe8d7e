/*
 * Loads the tags for one playlist. After prepRequest, request puts the playlist ID as the sole
 * element of a JSON array under playlists, sets the method and calls run. didFinishWithData
 * accepts only a JSONArray. Either handler clears the delegate before calling it, so each request
 * yields at most one callback.
 */
package com.zalreza.android.core.services.rfs;

import com.zalreza.android.core.services.Session;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class RFSTags extends RFSBase<RFSTags.Delegate> {

    public interface Delegate {
        void rfsTagsComplete(JSONArray result, String msg);
        void rfsTagsFailed(int errorCode, String msg);
    }
    
    public RFSTags(ArrayList<RFSBase<?>> clientList) {
        super(clientList);
    }

    public void request(Session session, long playlistID, Delegate delegate) {
        prepRequest(session, delegate);
        
        JSONArray array = new JSONArray();
        array.put(playlistID);
        
        setMethod("user.tag.list");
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
            if (del != null) del.rfsTagsComplete((JSONArray)result, message);
        } else {
            // The fixed message is sent instead of the server's message when the payload has the
            // wrong type, for example a JSONObject.
            error = 1;
            Delegate del = delegate;
            delegate = null;
            if (del != null) del.rfsTagsFailed(error, "Invalid data from server");
        }
    }

    protected void didFailWithError() {
        Delegate del = delegate;
        delegate = null;
        if (del != null) del.rfsTagsFailed(error, message);
    }
}
