/*
 * Fetches the clips of one playlist and delivers them to the delegate as a JSON array, or reports
 * an error code and message. request calls prepRequest, sets the method and data, then calls run.
 * Both hooks clear the delegate before calling it, so a second pass calls nobody.
 */
package com.zalreza.android.core.services.rfs;

import com.zalreza.android.core.services.Session;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class RFSPlaylistClips extends RFSBase<RFSPlaylistClips.Delegate> {
	public RFSPlaylistClips(ArrayList<RFSBase<?>> rfsPool) {
		super(rfsPool);
	}

	public void request(Session sesh, long playlistID, Delegate delegate) {
		prepRequest(sesh, delegate);

		// methodName
		setMethod("user.playclip.list");

		// methodData
		JSONArray playlists = new JSONArray();
		playlists.put(playlistID);
		setMethodData("playlists", playlists);

		// let's go!
		run();
	}

	@Override
	protected void didFinishWithData() throws JSONException {
		// Null means no clips and yields an empty array. A result that is not an array fails with
		// error 1 and a fixed message.
		if (result == null) result = new JSONArray();

		if (result instanceof JSONArray) {
			Delegate del = delegate;
			delegate = null;

			if (del != null) {
				del.rfsPlaylistClipsComplete((JSONArray) result, message);
			}

			return;
		}

		error = 1;
		Delegate del = delegate;
		delegate = null;
		if (del != null) del.rfsPlaylistClipsFailed(error, "Invalid data from server");
	}

	@Override protected void didFailWithError() {
		Delegate del = delegate;
		delegate = null;
		if (del != null) del.rfsPlaylistClipsFailed(error, message);
	}

	// RFSPlaylistClips Delegate - receives the clips for a playlist
	public interface Delegate {
		public void rfsPlaylistClipsComplete(JSONArray playlistClips, String svrMessage);

		public void rfsPlaylistClipsFailed(int err, String errMsg);
	}
}
