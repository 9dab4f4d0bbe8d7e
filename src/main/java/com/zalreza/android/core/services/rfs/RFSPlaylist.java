/*
 * Requests playlists in three forms and hands the resulting JSON array to the delegate, or an
 * error code and message on failure. Each overload calls prepRequest, names the remote method,
 * optionally adds data, then calls run. Both hooks clear the delegate before calling it, so a
 * second pass finds null and calls nobody.
 */
package com.zalreza.android.core.services.rfs;

import com.zalreza.android.core.services.Session;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class RFSPlaylist extends RFSBase<RFSPlaylist.Delegate> {
	public RFSPlaylist(ArrayList<RFSBase<?>> rfsPool) {
		super(rfsPool);
	}

	public void request(Session sesh, Delegate delegate) {
		prepRequest(sesh, delegate);

		// methodName
		setMethod("user.playlist.list");

		// let's go!
		run();
	}

	/**
	 * Calls list2 with a season ID and type instead of the plain list method.
	 */
	public void request(Session sesh, long seasonID, String type, Delegate delegate) {
		prepRequest(sesh, delegate);

		// methodName
		setMethod("user.playlist.list2");

		setMethodData("seasonId", seasonID);
		setMethodData("type", type);

		// let's go!
		run();
	}

	/**
	 * Asks the plain list method for one playlist by wrapping its ID in a one-element array, so 42
	 * is sent as [42].
	 */
	public void request(Session sesh, long playlistID, Delegate delegate) {
		prepRequest(sesh, delegate);

		// methodName
		setMethod("user.playlist.list");

		// methodData
		JSONArray playlists = new JSONArray();
		playlists.put(playlistID);
		setMethodData("playlists", playlists);

		// let's go!
		run();
	}

	@Override
	protected void didFinishWithData() throws JSONException {
		// A null result counts as an empty list, so the delegate gets [] rather than a failure.
		// Any other result that is not an array becomes error 1.
		if (result == null) result = new JSONArray();

		if (result instanceof JSONArray) {
			Delegate del = delegate;
			delegate = null;

			if (del != null) {
				del.rfsPlaylistComplete((JSONArray) result, message);
			}

			return;
		}

		error = 1;
		Delegate del = delegate;
		delegate = null;
		if (del != null) del.rfsPlaylistFailed(error, "Invalid data from server");
	}

	@Override protected void didFailWithError() {
		Delegate del = delegate;
		delegate = null;
		if (del != null) del.rfsPlaylistFailed(error, message);
	}

	// RFSPlaylist Delegate - receives the list of playlists
	public interface Delegate {
		public void rfsPlaylistComplete(JSONArray playlists, String svrMessage);

		public void rfsPlaylistFailed(int err, String errMsg);
	}
}
