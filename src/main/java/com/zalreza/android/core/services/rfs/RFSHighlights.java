/*
 * Fetches the highlight list through user.highlight.list, optionally for one season, and passes
 * the JSON array reply to a delegate.
 */
package com.zalreza.android.core.services.rfs;

import com.zalreza.android.core.services.Session;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class RFSHighlights extends RFSBase<RFSHighlights.Delegate> {

    public interface Delegate {
        void rfsHighlightsComplete(JSONArray highlights, String message);
        void rfsHighlightsFailed(int error, String message);
    }

    public RFSHighlights(ArrayList<RFSBase<?>> masterList) {
        super(masterList);
    }

    public void request(Session session, boolean forceMine, Delegate delegate) {
        prepRequest(session, delegate);
        setMethod("user.highlight.list");
        // forceMine is sent as the number 1 or 0, not as a JSON boolean.
        setMethodData("forceMine", forceMine ? 1 : 0);
        run();
    }

    public void request(Session session, long seasonId, boolean forceMine, Delegate delegate) {
        prepRequest(session, delegate);
        setMethod("user.highlight.list");
        setMethodData("forceMine", forceMine ? 1 : 0);
        setMethodData("seasonId", seasonId);
        run();
    }

    @Override
    protected void didFinishWithData() throws JSONException {
        // A reply without data counts as an empty list; an object or string instead fails with
        // error 1 and a fixed message.
        if (result == null) result = new JSONArray();

        if (result instanceof JSONArray) {
            // Cleared before the call, so the listener hears from each request at most once and
            // can start a new request inside the callback without losing its new delegate.
            Delegate strongDelegate = delegate;
            delegate = null;
            if (strongDelegate != null) strongDelegate.rfsHighlightsComplete((JSONArray) result, message);
        } else {
            error = 1;
            Delegate strongDelegate = delegate;
            delegate = null;
            if (strongDelegate != null) strongDelegate.rfsHighlightsFailed(error, "Invalid data from server");
        }
    }

    @Override
    protected void didFailWithError() {
        Delegate strongDelegate = delegate;
        delegate = null;
        if (strongDelegate != null) strongDelegate.rfsHighlightsFailed(error, message);
    }
}
