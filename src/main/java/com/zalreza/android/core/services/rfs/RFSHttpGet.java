/*
 * Fetches a URL with a plain GET and passes the response body text to a delegate, or passes the
 * error code on failure.
 */
package com.zalreza.android.core.services.rfs;

import com.zalreza.android.core.services.Session;

import java.util.ArrayList;

import org.json.JSONException;

public class RFSHttpGet extends RFSBase<RFSHttpGet.Delegate> {
    public interface Delegate {
        void rfsHttpGetCompleted(String result);
        void rfsHttpGetFailed(int error);
    }

    public RFSHttpGet(ArrayList<RFSBase<?>> masterList) {
        super(masterList);
    }

    public void request(Session session, String url, Delegate delegate) {
        prepRequest(session, delegate);
        // createRawRequest marks setup as done, so run queues this GET instead of an API POST.
        createRawRequest(url);
        run();
    }

    @Override
    protected void didFinishWithData() throws JSONException {
        // The raw path stores the body as a String; any other value gives an empty string.
        String resp = result instanceof String ? (String) result : "";
        Delegate strongDelegate = delegate;
        delegate = null;

        if (strongDelegate != null) {
            strongDelegate.rfsHttpGetCompleted(resp);
        }
    }

    @Override
    protected void didFailWithError() {
        // This path is reached only from the raw error handler, so error is 100 here.
        Delegate strongDelegate = delegate;
        delegate = null;

        if (strongDelegate != null) {
            strongDelegate.rfsHttpGetFailed(error);
        }
    }
}
