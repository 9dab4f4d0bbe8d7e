/*
 * Fetches the list of tag attributes and passes it to the delegate as a JSON array with the server
 * message, or reports the error code and message on failure. prepRequest, setMethod and run are
 * called in that order, with no method data.
 */
package com.zalreza.android.core.services.rfs;

import com.zalreza.android.core.services.Session;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class RFSTagAttributes extends RFSBase<RFSTagAttributes.Delegate> {
	public RFSTagAttributes(ArrayList<RFSBase<?>> rfsPool) {
		super(rfsPool);
	}

	public void request(Session sesh, Delegate delegate) {
		prepRequest(sesh, delegate);

		// methodName
		setMethod("user.tagAttribute.list");

		// let's go!
		run();
	}

	@Override
	protected void didFinishWithData() throws JSONException {
		// Null is treated as an empty list. A result that is not an array fails with error 1.
		if (result == null) result = new JSONArray();

		if (result instanceof JSONArray) {
			Delegate del = delegate;
			// The delegate is cleared before the callback, so a repeated hook call on this
			// instance reaches no one.
			delegate = null;

			if (del != null) {
				del.rfsTagAttributesComplete((JSONArray) result, message);
			}

			return;
		}

		error = 1;
		Delegate del = delegate;
		delegate = null;
		if (del != null) del.rfsTagAttributesFailed(error, "Invalid data from server");
	}

	@Override protected void didFailWithError() {
		Delegate del = delegate;
		delegate = null;
		if (del != null) del.rfsTagAttributesFailed(error, message);
	}

	// RFSTagAttributes Delegate - receives the tag attributes
	public interface Delegate {
		public void rfsTagAttributesComplete(JSONArray tags, String svrMessage);

		public void rfsTagAttributesFailed(int err, String errMsg);
	}
}
