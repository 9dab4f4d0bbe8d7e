/*
 * Retrieves the tag resource list; request sets only the method name and adds no method data. The
 * inherited delegate is copied to a local and set to null before the callback. A second handler
 * call therefore finds null and notifies nobody.
 */
package com.zalreza.android.core.services.rfs;

import com.zalreza.android.core.services.Session;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class RFSTagResources extends RFSBase<RFSTagResources.Delegate> {

    public interface Delegate {
        void rfsTagResourcesComplete(JSONArray result, String msg);
        void rfsTagResourcesFailed(int errorCode, String msg);
    }
    
    public RFSTagResources(ArrayList<RFSBase<?>> clientList) {
        super(clientList);
    }

    public void request(Session session, Delegate delegate) {
        prepRequest(session, delegate);
        setMethod("user.tagResource.list");
        run();
    }

    protected void didFinishWithData() throws JSONException {
        // A null result becomes an empty JSONArray, giving a success callback with no items.
        if (result == null) {
            result = new JSONArray();
        }
        if (result instanceof JSONArray) {
            Delegate del = delegate;
            delegate = null;
            if (del != null) del.rfsTagResourcesComplete((JSONArray)result, message);
        } else {
            error = 1;
            Delegate del = delegate;
            delegate = null;
            if (del != null) del.rfsTagResourcesFailed(error, "Invalid data from server");
        }
    }

    protected void didFailWithError() {
        Delegate del = delegate;
        delegate = null;
        if (del != null) del.rfsTagResourcesFailed(error, message);
    }
}
