/*
 * Fetches the list of reviews, with no parameters, and hands the delegate a JSON array or an
 * error. The request follows the shared order of prepRequest, setMethod, then run. Both outcome
 * hooks clear the delegate before calling it.
 */
package com.zalreza.android.core.services.rfs;

import com.zalreza.android.core.services.Session;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class RFSReviews extends RFSBase<RFSReviews.Delegate> {
	public RFSReviews(ArrayList<RFSBase<?>> rfsPool) {
		super(rfsPool);
	}

	public void request(Session sesh, Delegate delegate) {
		prepRequest(sesh, delegate);

		// methodName
		setMethod("user.review.list");

		// let's go!
		run();
	}

	@Override
	protected void didFinishWithData() throws JSONException {
		// Null becomes an empty array, so an empty reply still counts as success. Any other result
		// that is not an array fails with error 1.
		if (result == null) result = new JSONArray();

		if (result instanceof JSONArray) {
			Delegate del = delegate;
			delegate = null;

			if (del != null) {
				del.rfsReviewsComplete((JSONArray) result, message);
			}

			return;
		}

		error = 1;
		Delegate del = delegate;
		delegate = null;
		if (del != null) del.rfsReviewsFailed(error, "Invalid data from server");
	}

	@Override protected void didFailWithError() {
		Delegate del = delegate;
		delegate = null;
		if (del != null) del.rfsReviewsFailed(error, message);
	}

	// RFSReviews Delegate - receives the list of reviews
	public interface Delegate {
		public void rfsReviewsComplete(JSONArray reviews, String svrMessage);

		public void rfsReviewsFailed(int err, String errMsg);
	}
}
