package com.zalreza.android.core.services.rfs;

import com.zalreza.android.core.services.Session;

import java.util.ArrayList;

/**
 * Logout is reported as complete even when the request fails, so callers have a single outcome to
 * handle.
 */
public class RFSLogout extends RFSBase<RFSLogout.Delegate> {
	public RFSLogout(ArrayList<RFSBase<?>> rfsPool) { super(rfsPool); }

	public void request(Session sesh, Delegate delegate) {
		prepRequest(sesh, delegate);

		// methodName
		setMethod("user.account.logout");

		// let's go!
		run();
	}

	@Override protected void didFinishWithData() {
		Delegate del = delegate;
		delegate = null;

		if (del != null) del.rfsLogoutComplete();
	}

	/**
	 * A failure is treated as success on purpose. The delegate only has a completion method.
	 */
	@Override protected void didFailWithError() {
		didFinishWithData();
	}

	// RFSLogout Delegate - notified when logout is done, whether or not the request succeeded
	public interface Delegate {
		public void rfsLogoutComplete();
	}
}
