/*
 * Lists the comments of a review, given the review's ID, and passes the JSON array to the
 * delegate, or reports the error code and message. prepRequest runs before the method and reviewId
 * are set and run is called.
 */
package com.zalreza.android.core.services.rfs;

import com.zalreza.android.core.services.Session;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class RFSReviewComments extends RFSBase<RFSReviewComments.Delegate> {
	public RFSReviewComments(ArrayList<RFSBase<?>> rfsPool) { super(rfsPool); }

	public void request(Session sesh, long reviewID, Delegate del) {
		prepRequest(sesh, del);

		// methodName
		setMethod("user.comment.list");

		// methodData
		setMethodData("reviewId", reviewID);

		// let's go!
		run();
	}

	@Override
	protected void didFinishWithData() throws JSONException {
		// A null result is treated as no comments and gives an empty array. A result of any other
		// type becomes error 1, with the invalid-data text in place of the server message.
		if (result == null) result = new JSONArray();

		if (result instanceof JSONArray) {
			Delegate del = delegate;
			delegate = null;

			if (del != null) {
				del.rfsReviewCommentsComplete((JSONArray) result, message);
			}

			return;
		}

		error = 1;
		Delegate del = delegate;
		delegate = null;
		if (del != null) del.rfsReviewCommentsFailed(error, "Invalid data from server");
	}

	/**
	 * Passes on whatever error and message the request left, unchanged.
	 */
	@Override protected void didFailWithError() {
		Delegate del = delegate;
		delegate = null;
		if (del != null) del.rfsReviewCommentsFailed(error, message);
	}

	// RFSReviewComments Delegate - receives the comments of a review
	public interface Delegate {
		public void rfsReviewCommentsComplete(JSONArray comments, String svrMessage);

		public void rfsReviewCommentsFailed(int err, String errMsg);
	}
}
