package com.zalreza.android.core.services.rfs;

import com.zalreza.android.core.services.Session;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Creates, updates or deletes a review comment. Failures hand back the text the user typed.
 */
public class RFSReviewComment extends RFSBase<RFSReviewComment.Delegate> {
	private String origText;

	public RFSReviewComment(ArrayList<RFSBase<?>> rfsPool) { super(rfsPool); }

	// create a new comment
	public void requestNewComment(Session sesh, long reviewID, String text, Delegate del) {
		prepRequest(sesh, del);

		// kept so the failure callback can hand back the original text
		origText = text;

		// need this for error callback, if it comes to that
		boolean didWork = false;

		// encode the string which will provide the comment text
		String enc = null;
		// The text is form-encoded before sending. For example, "a b&c" becomes "a+b%26c".
		try {
			enc = URLEncoder.encode(text, "utf-8");
			didWork = true;
		} catch (Exception e) {
			// Any exception while encoding becomes error 100. The failure callback then fires
			// synchronously inside this call, and no request is sent.
			error = 100;
			message = "bad string format";
		}

		if (!didWork) {
			didFailWithError();
			return;
		}

		// methodName
		setMethod("user.comment.create");

		// methodData
		setMethodData("reviewId", reviewID);
		setMethodData("text", enc);

		// let's go!
		run();
	}

	// update an existing comment
	public void requestUpdate(Session sesh, long commentID, String newText, Delegate del) {
		prepRequest(sesh, del);

		// kept so the failure callback can hand back the original text
		origText = newText;

		// need this for error callback, if it comes to that
		boolean didWork = false;

		// encode the string which will provide the comment text
		String enc = null;
		// Encoding works the same way as for a new comment, with error 100 if it throws.
		try {
			enc = URLEncoder.encode(newText, "utf-8");
			didWork = true;
		} catch (Exception e) {
			error = 100;
			message = "bad string format";
		}

		if (!didWork) {
			didFailWithError();
			return;
		}

		// methodName
		setMethod("user.comment.update");

		// methodData
		setMethodData("id", commentID);
		setMethodData("text", enc);

		// let's go!
		run();
	}

	/**
	 * origText is cleared so a failure here cannot return text left over from an earlier create or
	 * update.
	 */
	public void requestDelete(Session sesh, long commentID, Delegate del) {
		prepRequest(sesh, del);

		// origText doesn't have any meaning for this method
		origText = null;

		// methodName
		setMethod("user.comment.delete");

		// methodData
		setMethodData("id", commentID);

		// let's go!
		run();
	}

	/**
	 * Success is reported without looking at the result contents.
	 */
	@Override protected void didFinishWithData() throws JSONException {
		Delegate del = delegate;
		delegate = null;

		if (del != null) del.rfsReviewCommentsSucceeded(message);
	}

	@Override protected void didFailWithError() {
		Delegate del = delegate;
		delegate = null;

		// origText lets the caller restore the user's unsent text after a failure.
		if (del != null) del.rfsReviewCommentFailed(error, message, origText);
	}

	// RFSReviewComment Delegate - receives the result of creating, updating or deleting a comment
	public interface Delegate {
		public void rfsReviewCommentsSucceeded(String svrMessage);

		public void rfsReviewCommentFailed(int err, String errMsg, String origtext);
	}
}
