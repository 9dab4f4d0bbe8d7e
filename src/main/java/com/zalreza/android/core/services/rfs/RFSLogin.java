/*
 * Signs a user in by username and password or by token, switches to another user, or switches
 * back. Each of the four entry points calls prepRequest first, then sets the team ID to report,
 * names the remote method, adds its data and calls run. didFinishWithData merges the token, stat
 * sheet, teams and angles into the reply's user and sport objects before handing them to the
 * delegate. A malformed reply is routed into didFailWithError, which turns known server error
 * codes into text for the user.
 */
package com.zalreza.android.core.services.rfs;

import com.zalreza.android.core.services.Session;
import com.zalreza.android.core.util.Data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RFSLogin extends RFSBase<RFSLogin.Delegate> {
	/**
	 * The team ID passed to rfsLoginComplete. It is 0 after a password, token or switch-back
	 * request, and the target user's ID after switchUser.
	 */
	private long teamID;

	public RFSLogin(ArrayList<RFSBase<?>> rfsPool) { super(rfsPool); }

	public void request(Session sesh, String username, String password, Delegate delegate) {
		prepRequest(sesh, delegate);

		// teamID
		teamID = 0;

		// methodName
		setMethod("user.account.authenticate");

		// methodData
		setMethodData("username", username);
		setMethodData("password", password);

		// let's go!
		run();
	}

	public void requestWithToken(Session sesh, String token, Delegate delegate) {
		prepRequest(sesh, delegate);

		// teamID
		teamID = 0;

		// methodName
		setMethod("user.account.authenticate");

		// methodData
		setMethodData("token", token);

		// let's go!
		run();
	}

	/**
	 * teamID is both sent as userId and kept in the field teamID, so the completion callback reports
	 * which user was switched to.
	 */
	public void switchUser(Session sesh, long teamID, Delegate delegate) {
		prepRequest(sesh, delegate);

		// teamID
		this.teamID = teamID;

		// methodName
		setMethod("user.account.switchTo");

		// methodData
		setMethodData("userId", teamID);

		// let's go!
		run();
	}

	public void switchBack(Session sesh, Delegate delegate) {
		prepRequest(sesh, delegate);

		// teamID
		teamID = 0;

		// methodName
		setMethod("user.account.switchBack");

		// let's go!
		run();
	}

	/**
	 * Succeeds only when result is a JSON object with both a non-null token and a user object; a
	 * missing sport, statSheet, teams or angles is tolerated.
	 */
	@Override protected void didFinishWithData() throws JSONException {
		if (result instanceof JSONObject) {
			JSONObject resultData = (JSONObject) result;

			String token = Data.ReadString(resultData, "token");
			JSONObject user = resultData.optJSONObject("user");
			JSONObject sport = resultData.optJSONObject("sport");
			JSONArray applications = resultData.optJSONArray("applications");
			JSONArray statSheet = resultData.optJSONArray("statSheet");
			JSONArray teams = resultData.optJSONArray("teams");
			JSONArray angles = resultData.optJSONArray("angles");

			// The reply's own objects are changed in place, so a reply {token:t, user:{id:5},
			// teams:[...]} gives the delegate user {id:5, token:t, teams:[...]}. Angles are
			// dropped when sport is absent.
			if (token != null && user != null) {
				user.put("token", token);
				if (statSheet != null) user.put("statSheet", statSheet);
				if (teams != null) user.put("teams", teams);
				if (angles != null && sport != null) sport.put("angles", angles);

				// The delegate is cleared before it is called, so a second pass through either
				// hook finds null and calls nobody.
				Delegate del = delegate;
				delegate = null;

				if (del != null) {
					del.rfsLoginComplete(teamID, user, sport, applications, message);
				}

				return;
			}
		}

		// A result that is not an object, or that lacks a token or user, becomes error 1 and takes
		// the failure path while the delegate is still set.
		error = 1;
		didFailWithError();
	}

	@Override protected void didFailWithError() {
		Delegate del = delegate;
		delegate = null;

		if (del != null) {
			if (serverError != null) {
				// compareTo(...) == 0 is an exact, case-sensitive match. An unrecognised code
				// leaves any message already set untouched.
				if (serverError.compareTo("INVALID_CREDENTIALS") == 0) {
					message = "Check username/password and try again.";
				}
				else if (serverError.compareTo("USER_NOT_ACTIVE") == 0) {
					message = "This user account has been deactivated.";
				}
				else if (serverError.compareTo("SUBSCRIPTION_EXPIRED") == 0) {
					message = "The subscription associated with this account has expired.";
				}
			}

			// This fallback text is used only when neither the server nor a matched code supplied
			// a message.
			if (message == null) message = "Unable to login at present.\n\nPlease try again later.";

			del.rfsLoginFailed(error, message);
		}
	}

	// RFSLogin Delegate - receives the result of a login or user switch
	public interface Delegate {
		public void rfsLoginComplete(long teamID, JSONObject user, JSONObject sport, JSONArray applications, String svrMessage);
		public void rfsLoginFailed(int err, String errMsg);
	}
}
