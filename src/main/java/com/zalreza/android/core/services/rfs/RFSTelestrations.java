/*
 * Lists telestrations for one playlist. request wraps the playlist ID in a single-element JSON
 * array under playlists, converts forceMine to 1 or 0, and sets both before calling run. The
 * finish handler passes on a JSONArray and the fail handler passes on the inherited error code and
 * message; each clears the delegate first.
 */
package com.zalreza.android.core.services.rfs;

import com.zalreza.android.core.services.Session;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class RFSTelestrations extends RFSBase<RFSTelestrations.Delegate> {

    public interface Delegate {
        void rfsTelestrationsComplete(JSONArray result, String msg);
        void rfsTelestrationsFailed(int errorCode, String msg);
    }
    
    public RFSTelestrations(ArrayList<RFSBase<?>> clientList) {
        super(clientList);
    }

    public void request(Session session, long playlistID, boolean forceMine, Delegate delegate) {
        prepRequest(session, delegate);
        
        JSONArray array = new JSONArray();
        array.put(playlistID);
        
        setMethod("user.telestration.list");
        setMethodData("playlists", array);
        setMethodData("forceMine", forceMine ? 1 : 0);
        run();
    }

    protected void didFinishWithData() throws JSONException {
        if (result == null) {
            // Null is treated as an empty array; any other non-array payload sets error to 1 and
            // reports a fixed message instead.
            result = new JSONArray();
        }
        if (result instanceof JSONArray) {
            Delegate del = delegate;
            delegate = null;
            if (del != null) del.rfsTelestrationsComplete((JSONArray)result, message);
        } else {
            error = 1;
            Delegate del = delegate;
            delegate = null;
            if (del != null) del.rfsTelestrationsFailed(error, "Invalid data from server");
        }
    }

    protected void didFailWithError() {
        Delegate del = delegate;
        delegate = null;
        if (del != null) del.rfsTelestrationsFailed(error, message);
    }
}
