/*
 * Asks the API method user.playlist.GetFlowbasedData for one playlist's data, then passes the JSON
 * object reply to a delegate or reports a failure.
 */
package com.zalreza.android.core.services.rfs;

import com.zalreza.android.core.services.Session;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RFSFlowGameData extends RFSBase<RFSFlowGameData.Delegate> {
    public interface Delegate {
        void rfsFlowGameDataComplete(JSONObject result, String message);
        void rfsFlowGameDataFailed(int error, String message);
    }

    public RFSFlowGameData(ArrayList<RFSBase<?>> masterList) {
        super(masterList);
    }
    
    public void request(Session session, long playlistId, Delegate delegate) {
        prepRequest(session, delegate);
        setMethod("user.playlist.GetFlowbasedData");
        setMethodData("playlistId", playlistId);
        run();
    }

    @Override
    protected void didFinishWithData() throws JSONException {
        // A reply without data counts as an empty object; an array or string instead fails with
        // error 1.
        if (result == null) result = new JSONObject();

        if (result instanceof JSONObject) {
            // Cleared before the call, so the listener hears from each request at most once and
            // can start a new request inside the callback without losing its new delegate.
            Delegate strongDelegate = delegate;
            delegate = null;
            if (strongDelegate != null) strongDelegate.rfsFlowGameDataComplete((JSONObject) result, message);
        } else {
            error = 1;
            Delegate strongDelegate = delegate;
            delegate = null;
            if (strongDelegate != null) strongDelegate.rfsFlowGameDataFailed(error, "Invalid data from server");
        }
    }

    @Override
    protected void didFailWithError() {
        Delegate strongDelegate = delegate;
        delegate = null;
        if (strongDelegate != null) strongDelegate.rfsFlowGameDataFailed(error, message);
    }
}
