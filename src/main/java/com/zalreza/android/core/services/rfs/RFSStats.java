/*
 * Requests a playlist's stats for a given stat sheet and passes them to the delegate as a string,
 * where the requests beside it deliver arrays. prepRequest comes first, then the method and three
 * values, then run.
 */
package com.zalreza.android.core.services.rfs;

import com.zalreza.android.core.services.Session;

import java.util.ArrayList;

import org.json.JSONException;

public class RFSStats extends RFSBase<RFSStats.Delegate> {
	public RFSStats(ArrayList<RFSBase<?>> rfsPool) {
		super(rfsPool);
	}

	public void request(Session sesh, long playlistID, long statSheetID, boolean refresh, Delegate delegate) {
		prepRequest(sesh, delegate);

		// methodName
		setMethod("user.playlist.getStats");

		// methodData
		setMethodData("playlistId", playlistID);
		setMethodData("statSheetId", statSheetID);
		// Unlike RFSSeasons, which sends its flag as 1 or 0, this boolean goes to setMethodData as
		// it is.
		setMethodData("refresh", refresh);

		// let's go!
		run();
	}

	@Override
	protected void didFinishWithData() throws JSONException {
		// A null result becomes the empty string, so the delegate receives "" instead of a
		// failure. A result that is not a string, such as a JSON object, fails with error 1.
		if (result == null) result = "";

		if (result instanceof String) {
			Delegate del = delegate;
			delegate = null;

			if (del != null) {
				del.rfsStatsComplete((String) result, message);
			}

			return;
		}

		error = 1;
		Delegate del = delegate;
		delegate = null;
		if (del != null) del.rfsStatsFailed(error, "Invalid data from server");
	}

	@Override protected void didFailWithError() {
		Delegate del = delegate;
		delegate = null;
		if (del != null) del.rfsStatsFailed(error, message);
	}

	// RFSStats Delegate - receives the stats of a playlist as a string
	public interface Delegate {
		public void rfsStatsComplete(String stats, String svrMessage);

		public void rfsStatsFailed(int err, String errMsg);
	}
}
