/*
 * Asks for a download link for one video and delivers it as a String. request sets the video ID
 * and a link flag of true under user.video.download, then calls run. didFinishWithData accepts
 * only a String result, and both handlers clear the inherited delegate before calling it.
 */
package com.zalreza.android.core.services.rfs;

import com.zalreza.android.core.services.Session;

import java.util.ArrayList;

import org.json.JSONException;

public class RFSVideoLink extends RFSBase<RFSVideoLink.Delegate> {

    public interface Delegate {
        void rfsVideoLinkComplete(String videoLink, String msg);
        void rfsVideoLinkFailed(int errorCode, String msg);
    }

    public RFSVideoLink(ArrayList<RFSBase<?>> clientList) {
        super(clientList);
    }

    public void request(Session session, long videoID, Delegate delegate) {
        prepRequest(session, delegate);
        
        setMethod("user.video.download");
        setMethodData("id", videoID);
        setMethodData("link", true);
        run();
    }
    
    protected void didFinishWithData() throws JSONException {
        if (result == null) {
            // A null result becomes an empty string, so the delegate gets a success call with ""
            // as the link and has to check for that.
            result = "";
        }
        if (result instanceof String) {
            Delegate del = delegate;
            delegate = null;
            if (del != null) del.rfsVideoLinkComplete((String)result, message);
        } else {
            error = 1;
            Delegate del = delegate;
            delegate = null;
            if (del != null) del.rfsVideoLinkFailed(error, "Invalid data from server");
        }
    }

    protected void didFailWithError() {
        Delegate del = delegate;
        delegate = null;
        if (del != null) del.rfsVideoLinkFailed(error, message);
    }
}
