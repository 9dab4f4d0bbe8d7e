/*
 * Fetches the tag attribute groups through the grid-configuration method and hands the JSON array
 * to the delegate, or reports an error code and message. The request calls prepRequest, sets the
 * method with no data, then calls run.
 */
package com.zalreza.android.core.services.rfs;

import com.zalreza.android.core.services.Session;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class RFSTagAttributeGroups extends RFSBase<RFSTagAttributeGroups.Delegate> {
	public RFSTagAttributeGroups(ArrayList<RFSBase<?>> rfsPool) {
		super(rfsPool);
	}

	public void request(Session sesh, Delegate delegate) {
		prepRequest(sesh, delegate);

		// methodName
		setMethod("user.tagAttributeGroup.listForGridConfig");

		// let's go!
		run();
	}

	@Override
	protected void didFinishWithData() throws JSONException {
		// An absent result is read as no groups and gives an empty array. A result of any other
		// type fails with error 1 and the fixed invalid-data text rather than the server's
		// message.
		if (result == null) result = new JSONArray();

		if (result instanceof JSONArray) {
			Delegate del = delegate;
			delegate = null;

			if (del != null) {
				del.rfsTagAttributeGroupsComplete((JSONArray) result, message);
			}

			return;
		}

		error = 1;
		Delegate del = delegate;
		delegate = null;
		if (del != null) del.rfsTagAttributeGroupsFailed(error, "Invalid data from server");
	}

	@Override protected void didFailWithError() {
		Delegate del = delegate;
		delegate = null;
		if (del != null) del.rfsTagAttributeGroupsFailed(error, message);
	}

	// RFSTagAttributeGroups Delegate - receives the tag attribute groups
	public interface Delegate {
		public void rfsTagAttributeGroupsComplete(JSONArray tags, String svrMessage);

		public void rfsTagAttributeGroupsFailed(int err, String errMsg);
	}
}
