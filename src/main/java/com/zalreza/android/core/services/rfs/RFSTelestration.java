/*
 * Creates, updates or deletes a single telestration and reports the server's JSONObject reply to
 * one Delegate. Each of the three entry points calls prepRequest first, records in m_Telestration
 * which Telestration it concerns, sets the method and its data, and then calls run. The result
 * handlers expect an object rather than an array. telestration() lets a caller see which object
 * the last update referred to.
 */
package com.zalreza.android.core.services.rfs;

import com.zalreza.android.core.models.Telestration;
import com.zalreza.android.core.services.Session;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RFSTelestration extends RFSBase<RFSTelestration.Delegate> {

    public interface Delegate {
        void rfsTelestrationComplete(JSONObject result, String msg);
        void rfsTelestrationFailed(int errorCode, String msg);
    }
    
    public RFSTelestration(ArrayList<RFSBase<?>> clientList) {
        super(clientList);
    }

    public void create(Session session, JSONObject oData, Delegate del) {
        prepRequest(session, del);
        m_Telestration = null;
        
        setMethod("user.telestration.create");
        setMethodData(oData);
        run();
    }

    /**
     * telestration must be non-null; its uid, zwData and zwSVGData are read after prepRequest has
     * already run.
     */
    public void update(Session session, Telestration telestration, Delegate del) {
        prepRequest(session, del);
        m_Telestration = telestration;
        
        setMethod("user.telestration.update");
        setMethodData("id", telestration.uid);
        setMethodData("data", telestration.zwData);
        setMethodData("svg", telestration.zwSVGData);
        run();
    }

    public void delete(Session session, long telestrationID, Delegate del) {
        prepRequest(session, del);
        m_Telestration = null;
        
        setMethod("user.telestration.delete");
        setMethodData("id", telestrationID);
        run();
    }

    protected void didFinishWithData() throws JSONException {
        if (result == null) {
            // A null result becomes an empty JSONObject, so success is reported with no fields.
            result = new JSONObject();
        }
        if (result instanceof JSONObject) {
            Delegate del = delegate;
            delegate = null;
            if (del != null) del.rfsTelestrationComplete((JSONObject)result, message);
        } else {
            error = 1;
            Delegate del = delegate;
            delegate = null;
            if (del != null) del.rfsTelestrationFailed(error, "Invalid data from server");
        }
    }

    protected void didFailWithError() {
        Delegate del = delegate;
        delegate = null;
        if (del != null) del.rfsTelestrationFailed(error, message);
    }
    
    
    /**
     * Holds the object passed to the latest update and is null after create or delete. No handler
     * clears it, so it keeps that value after the callback until the next call.
     */
    private Telestration m_Telestration;
    public Telestration telestration() {
        return m_Telestration;
    }
}
