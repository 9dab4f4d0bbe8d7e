/*
 * Fetches the list of schedules and passes the resulting JSON array, with the server's message, to
 * the delegate, or reports an error code and message. The request calls prepRequest, names the
 * method with no extra data, then calls run.
 */
package com.zalreza.android.core.services.rfs;

import com.zalreza.android.core.services.Session;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class RFSSchedules extends RFSBase<RFSSchedules.Delegate> {
	public RFSSchedules(ArrayList<RFSBase<?>> rfsPool) {
		super(rfsPool);
	}

	public void request(Session sesh, Delegate delegate) {
		prepRequest(sesh, delegate);

		// methodName
		setMethod("user.schedule.list");

		// let's go!
		run();
	}

	@Override
	protected void didFinishWithData() throws JSONException {
		// An absent result is taken as an empty list. Only a result of another type fails, with
		// error 1 and a fixed invalid-data message.
		if (result == null) result = new JSONArray();

		if (result instanceof JSONArray) {
			Delegate del = delegate;
			delegate = null;

			if (del != null) {
				del.rfsSchedulesComplete((JSONArray) result, message);
			}
			return;
		}

		error = 1;
		Delegate del = delegate;
		delegate = null;
		if (del != null) del.rfsSchedulesFailed(error, "Invalid data from server");
	}

	@Override protected void didFailWithError() {
		Delegate del = delegate;
		delegate = null;
		if (del != null) del.rfsSchedulesFailed(error, message);
	}

	// RFSSchedules Delegate - receives the list of schedules
	public interface Delegate {
		public void rfsSchedulesComplete(JSONArray schedules, String svrMessage);

		public void rfsSchedulesFailed(int err, String errMsg);
	}
}
