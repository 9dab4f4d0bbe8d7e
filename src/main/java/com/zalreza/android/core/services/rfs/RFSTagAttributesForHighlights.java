/*
 * Requests the tag attribute list flagged for highlights and hands the outcome to one Delegate.
 * request passes the session and delegate to prepRequest, sets the method name and a forHighlight
 * flag of 1, then calls run. When the call ends, didFinishWithData or didFailWithError reports
 * through the inherited delegate, result, message and error fields.
 */
package com.zalreza.android.core.services.rfs;

import com.zalreza.android.core.services.Session;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class RFSTagAttributesForHighlights extends RFSBase<RFSTagAttributesForHighlights.Delegate> {

    public interface Delegate {
        void rfsTagAttributesForHighlightsComplete(JSONArray result, String msg);
        void rfsTagAttributesForHighlightsFailed(int errorCode, String msg);
    }
    
    public RFSTagAttributesForHighlights(ArrayList<RFSBase<?>> clientList) {
        super(clientList);
    }

    public void request(Session session, Delegate delegate) {
        prepRequest(session, delegate);
        setMethod("user.tagAttribute.list");
        setMethodData("forHighlight", 1);
        run();
    }

    protected void didFinishWithData() throws JSONException {
        // A null result counts as an empty list, so the delegate gets a success call with zero
        // items rather than a failure.
        if (result == null) {
            result = new JSONArray();
        }
        if (result instanceof JSONArray) {
            Delegate del = delegate;
            delegate = null;
            if (del != null) del.rfsTagAttributesForHighlightsComplete((JSONArray)result, message);
        } else {
            error = 1;
            Delegate del = delegate;
            delegate = null;
            if (del != null) del.rfsTagAttributesForHighlightsFailed(error, "Invalid data from server");
        }
    }

    protected void didFailWithError() {
        Delegate del = delegate;
        delegate = null;
        if (del != null) del.rfsTagAttributesForHighlightsFailed(error, message);
    }
}
