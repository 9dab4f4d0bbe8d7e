/*
 * Fetches the entries of one schedule through the same remote method the schedule list uses,
 * narrowed by scheduleId, and returns them with that schedule's ID. request stores the ID in a
 * field because the reply hook gets no parameter saying which schedule the reply belongs to.
 */
package com.zalreza.android.core.services.rfs;

import com.zalreza.android.core.services.Session;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class RFSSchedulePlaylist extends RFSBase<RFSSchedulePlaylist.Delegate> {
	private long scheduleID;

	public RFSSchedulePlaylist(ArrayList<RFSBase<?>> rfsPool) { super(rfsPool); }

	public void request(Session sesh, long schID, Delegate del) {
		prepRequest(sesh, del);

		// This value is read back in didFinishWithData. A later request on the same instance
		// overwrites it.
		scheduleID = schID;

		// methodName
		setMethod("user.schedule.list");

		// methodData
		setMethodData("scheduleId", schID);

		// let's go!
		run();
	}

	@Override protected void didFinishWithData() throws JSONException {
		// Null is read as no entries. A result that is not an array fails with error 1.
		if (result == null) result = new JSONArray();

		if (result instanceof JSONArray) {
			Delegate del = delegate;
			delegate = null;

			if (del != null) del.rfsSchedulePlaylistComplete((JSONArray) result, scheduleID, message);

			return;
		}

		error = 1;
		Delegate del = delegate;
		delegate = null;
		if (del != null) del.rfsSchedulePlaylistFailed(error, "Invalid data from server");
	}

	@Override protected void didFailWithError() {
		Delegate del = delegate;
		delegate = null;
		if (del != null) del.rfsSchedulePlaylistFailed(error, message);
	}

	// RFSSchedulePlaylist Delegate - receives the entries of a single schedule
	public interface Delegate {
		public void rfsSchedulePlaylistComplete(JSONArray playlists, long schedID, String svrMessage);

		public void rfsSchedulePlaylistFailed(int err, String errMsg);
	}
}
