/*
 * Shows a non-cancelable progress dialog, but only if a busy state lasts longer than one second.
 * busy and busyMsg set the state and schedule a HudTask on a Timer. When the task fires it hops to
 * the UI thread, and doTask shows the dialog for the current state. hide cancels any pending task,
 * dismisses the dialog and resets the state to NONE, while force shows the dialog at once,
 * skipping the delay.
 */
package com.zalreza.android.core.ui.components;

import android.app.Activity;
import android.app.ProgressDialog;

import java.util.Timer;
import java.util.TimerTask;

public class Hudster {

	private enum State {
		NONE,
		BUSY,
		BUSY_MSG
	}

	/**
	 * Tells doTask which dialog to show; NONE means nothing is shown.
	 */
	private Hudster.State state = State.NONE;
	public final Activity activity;
	private ProgressDialog progressDialog = null;
	private final Timer timer;
	/**
	 * The pending delayed task, also used as a token so that a replaced task shows nothing.
	 */
	private HudTask task;
	private String hudMsg = null;

	public Hudster(Activity activity) {

		this.state = State.NONE;
		this.task = null;
		this.timer = new Timer();
		this.activity = activity;

		progressDialog = new ProgressDialog(activity);
		progressDialog.setCancelable(false);
	}

	private static class HudTask extends TimerTask {
		private final Hudster hud;

		public HudTask( Hudster hud ) {
			this.hud = hud;
		}

		@Override
		public void run() {

			// NOTE: all views need to be changed/created on the ui thread
			hud.activity.runOnUiThread( new Runnable() {
				@Override
				public void run() {
					// A task that hide() or a new start replaced meanwhile shows nothing.
					if ( hud.task == HudTask.this )
						hud.doTask();
				}
			});
		}
	}

	protected void doTask() {

		// Clears the task reference so that the next start creates a fresh task.
		this.stopTimer();

		switch ( this.state ) {

			case BUSY:
				this.progressDialog.setMessage(null);
				this.progressDialog.setTitle(null);
				this.progressDialog.show();
				break;

			case BUSY_MSG:
				this.progressDialog.setMessage( this.hudMsg );
				this.progressDialog.setTitle(null);
				this.progressDialog.show();
				break;

			// State NONE: nothing is shown.
			default:
				break;
		}
	}

	private void startTimer() {
		this.stopTimer();
		this.task = new HudTask( this );
		// A 1000 ms delay means a busy call followed by hide within a second never shows the
		// dialog.
		this.timer.schedule( this.task, 1000 );
	}

	private void stopTimer() {
		if ( this.task != null ) {
			this.task.cancel();
			this.task = null;
		}
	}

	public void busy() {
		if ( this.state == Hudster.State.BUSY )
			return;
		// Stops any pending task and dismisses whatever was shown before switching state.
		hide();
		this.state = Hudster.State.BUSY;
		this.startTimer();
	}

	public void busyMsg( String message ) {
		this.hudMsg = message;

		// Already in message mode: only the text is updated, live if the dialog is visible,
		// otherwise through hudMsg when the task fires.
		if ( this.state == State.BUSY_MSG ) {
			if ( this.progressDialog.isShowing() )
				this.progressDialog.setMessage( message );
			return;
		}

		hide();
		this.state = State.BUSY_MSG;
		this.startTimer();
	}

	public void hide() {
		this.stopTimer();
		this.progressDialog.dismiss();
		this.state = State.NONE;
	}

	public void force() {
		// Shows the dialog at once for the current state; in NONE, doTask shows nothing.
		if ( !this.progressDialog.isShowing())
			this.doTask();
	}

}
