/*
 * Fetches the seasons that have video, or in highlight mode the seasons that have highlights, and
 * returns them as a JSON array. The delegate also gets two flags saying which request produced the
 * list. Both request methods set the two flag fields before run, so the reply hook reports the
 * mode of the latest request.
 */
package com.zalreza.android.core.services.rfs;

import com.zalreza.android.core.services.Session;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class RFSSeasons extends RFSBase<RFSSeasons.Delegate> {
	/**
	 * True only after requestHighlights. request resets it, so a reused instance does not report
	 * the mode of an earlier call.
	 */
	private boolean getHighlights;
	private boolean forUser;

	public RFSSeasons(ArrayList<RFSBase<?>> rfsPool) {
		super(rfsPool);
	}

	public void request(Session sesh, Delegate delegate) {
		prepRequest(sesh, delegate);

		getHighlights = false;
		forUser = false;

		// methodName
		setMethod("user.playlist.listSeasonWithVideo");

		// let's go!
		run();
	}

	public void requestHighlights(Session sesh, boolean isUserSelected, Delegate delegate) {
		prepRequest(sesh, delegate);

		getHighlights = true;
		forUser = isUserSelected;

		// methodName
		setMethod("user.highlight.listSeasonWithVideo");

		// The boolean is sent as a number, so true becomes forceMine 1 and false becomes 0.
		setMethodData("forceMine", isUserSelected ? 1 : 0);

		// let's go!
		run();
	}

	@Override protected void didFinishWithData() throws JSONException {
		// Null counts as no seasons. A result that is not an array fails with error 1.
		if (result == null) result = new JSONArray();

		if (result instanceof JSONArray) {
			Delegate del = delegate;
			delegate = null;

			if (del != null) del.rfsSeasonsComplete((JSONArray) result, message, getHighlights, forUser);

			return;
		}

		error = 1;
		Delegate del = delegate;
		delegate = null;
		if (del != null) del.rfsSeasonsFailed(error, "Invalid data from server");
	}

	@Override protected void didFailWithError() {
		Delegate del = delegate;
		delegate = null;
		if (del != null) del.rfsSeasonsFailed(error, message);
	}

	// RFSSeasons Delegate - receives the seasons that have video or highlights
	public interface Delegate {
		public void rfsSeasonsComplete(JSONArray seasons, String svrMessage, boolean getHighlights, boolean forUser);

		public void rfsSeasonsFailed(int err, String errMsg);
	}
}
