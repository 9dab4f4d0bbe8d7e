/*
 * Fetches the tag attribute list with a forReview flag of 1; the method name is the same as the
 * highlights request, only the flag key differs. request hands the session and delegate to
 * prepRequest before setting method data and calling run. The finish and fail handlers then make
 * one callback each through the inherited delegate field.
 */
package com.zalreza.android.core.services.rfs;

import com.zalreza.android.core.services.Session;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class RFSTagAttributesForReviews extends RFSBase<RFSTagAttributesForReviews.Delegate> {

    public interface Delegate {
        void rfsTagAttributesForReviewsComplete(JSONArray result, String msg);
        void rfsTagAttributesForReviewsFailed(int errorCode, String msg);
    }
    
    public RFSTagAttributesForReviews(ArrayList<RFSBase<?>> clientList) {
        super(clientList);
    }

    public void request(Session session, Delegate delegate) {
        prepRequest(session, delegate);
        setMethod("user.tagAttribute.list");
        setMethodData("forReview", 1);
        run();
    }

    protected void didFinishWithData() throws JSONException {
        if (result == null) {
            result = new JSONArray();
        }
        if (result instanceof JSONArray) {
            Delegate del = delegate;
            delegate = null;
            if (del != null) del.rfsTagAttributesForReviewsComplete((JSONArray)result, message);
        } else {
            // Any result that is not a JSONArray sets error to 1 and replaces the server message
            // with a fixed text.
            error = 1;
            Delegate del = delegate;
            delegate = null;
            if (del != null) del.rfsTagAttributesForReviewsFailed(error, "Invalid data from server");
        }
    }

    protected void didFailWithError() {
        Delegate del = delegate;
        delegate = null;
        if (del != null) del.rfsTagAttributesForReviewsFailed(error, message);
    }
}
