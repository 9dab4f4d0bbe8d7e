/*
 * Sends a review's view count and time spent to the server and tells the delegate whether it
 * worked. prepRequest comes first, then the method and the three values, then run. Any reply
 * counts as success, whatever it contains.
 */
package com.zalreza.android.core.services.rfs;

import com.zalreza.android.core.services.Session;

import java.util.ArrayList;

import org.json.JSONException;

public class RFSReviewStatsUpdate extends RFSBase<RFSReviewStatsUpdate.Delegate> {
	public RFSReviewStatsUpdate(ArrayList<RFSBase<?>> rfsPool) { super(rfsPool); }

	public void request(Session sesh, long reviewID, int viewCount, int timeSpent, Delegate del) {
		prepRequest(sesh, del);

		// methodName
		setMethod("user.review.updateStats");

		// methodData
		setMethodData("reviewId", reviewID);
		setMethodData("viewCount", viewCount);
		setMethodData("timeSpent", timeSpent);

		// let's go!
		run();
	}

	@Override
	protected void didFinishWithData() throws JSONException {
		// The reply body is ignored. The delegate is cleared before the call, so a second pass
		// through either hook calls nobody.
		Delegate del = delegate;
		delegate = null;

		if (del != null) del.rfsReviewStatsUpdateComplete();
	}

	@Override protected void didFailWithError() {
		Delegate del = delegate;
		delegate = null;
		if (del != null) del.rfsReviewStatsUpdateFailed(error, message);
	}

	// RFSReviewStatsUpdate Delegate - receives the result of pushing view stats to the server
	public interface Delegate {
		public void rfsReviewStatsUpdateComplete();

		public void rfsReviewStatsUpdateFailed(int err, String errMsg);
	}
}
