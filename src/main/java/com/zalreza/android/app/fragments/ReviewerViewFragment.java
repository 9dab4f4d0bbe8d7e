/*
 * Shows one review of a playlist game, reports view counts and viewing time to the session, and
 * sends comment changes to the server. onCreateView builds a root that stacks the ReviewerView
 * under a faint notice overlay, which updateView shows as "Off-line" whenever the session is
 * offline. ReviewerView calls back into this fragment to send, update or delete a comment. The
 * fragment then issues the RFSReviewComment request, and its delegate answers report send and
 * update outcomes back to the view. The goingToVideo flag is set when the plays view is pushed,
 * and it keeps both the views and the running timer through that visit.
 */
package com.zalreza.android.app.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalreza.android.R;
import com.zalreza.android.activities.HomeScreenActivity;
import com.zalreza.android.app.components.ReviewerView;
import com.zalreza.android.core.ZalreZa;
import com.zalreza.android.core.models.PlaylistGame;
import com.zalreza.android.core.models.Review;
import com.zalreza.android.core.models.ReviewComment;
import com.zalreza.android.core.services.rfs.RFSReviewComment;
import com.zalreza.android.core.ui.components.YesNoDialog;

public class ReviewerViewFragment extends ViewFragment implements
		ReviewerView.Delegate, RFSReviewComment.Delegate {
	/**
	 * These values serve both as currentAction values and as the YesNoDialog tag, so a dialog
	 * result can be matched to the delete it asked about.
	 */
	private static final int ACTION_DELETE = 1;
	private static final int ACTION_SEND = 2;
	private static final int ACTION_UPDATE = 3;

	/**
	 * Holds the System.nanoTime() at which timing began, or 0 while no timing runs; startTimer and
	 * stopTimer both test for 0.
	 */
	long viewStartTime;
	// content views / layouts
	ReviewerView reviewerView;
	/**
	 * Cleared after the first onCreateView, so a single view is counted per fragment instance
	 * rather than per rebuild.
	 */
	boolean firstView = true;
	// data fields
	Review review;
	PlaylistGame game;
	// control fields
	boolean goingToVideo;

	private RelativeLayout notice_view = null;
	private TextView notice_text = null;
	private RelativeLayout root = null;

	private RFSReviewComment rfsReviewComment = new RFSReviewComment(null);
	/**
	 * Only the latest action is held, so each response is read against whichever action was
	 * started last.
	 */
	private int currentAction;
	/**
	 * Holds the comment awaiting the delete confirmation; it is cleared once the delete is
	 * requested.
	 */
	private ReviewComment actionComment;

	public ReviewerViewFragment(ZalreZa applictaion, HomeScreenActivity mainActivity,
			PlaylistGame game) {
		super(applictaion, mainActivity, "ReviewerView", R.menu.menu_review);
		this.review = game.review;
		this.game = game;
		this.goingToVideo = false;
	}

	/**
	 * Setting the flag before the push lets onStop and onDestroyView skip stopping the timer and
	 * tearing down the views while the plays view is shown.
	 */
	private void goVideo() {
		goingToVideo = true;
		PlaysViewFragment vf = new PlaysViewFragment(zalreza, activity, game);
		navigator.pushFragment(vf);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = super.onCreateView(inflater, container, savedInstanceState);

		// The views are kept only while the plays view is pushed (see onDestroyView). When
		// onCreateView runs again then, the existing root is reused rather than a second root
		// being added to fragLayout.
		if (root != null)
			return v;

		root = new RelativeLayout(activity);
		root.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		if (reviewerView == null) {
			reviewerView = new ReviewerView(this, zalreza, this);
			reviewerView.setReview(review);
		}

		// Timing restarts from onStart. The first creation also reports one view with zero
		// seconds, matching the seconds-then-views order used by stopTimer.
		viewStartTime = 0;
		if (firstView) {
			zalreza.session.addReviewStats(review.uid, 0, 1);
			firstView = false;
		}

		notice_view = new RelativeLayout(activity);
		notice_view.setGravity(Gravity.CENTER);

		notice_text = new TextView(activity);
		notice_text.setTypeface(zalreza.helveticaTypeface);
		notice_text.setTextSize(40);
		notice_text.setText("");
		// An alpha of 51 out of 255 makes the notice text white at 20% opacity.
		notice_text.setTextColor(Color.argb(51, 255, 255, 255));
		notice_view.addView(notice_text);

		reviewerView.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		notice_view.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		root.addView(reviewerView);
		// The notice is added after reviewerView, so it draws on top of it.
		root.addView(notice_view);

		fragLayout.addView(root);

		return v;
	}

	@Override
	public void onDestroyView() {
		if (!goingToVideo) {
			// A comment request still running would answer into the view that goes here.
			rfsReviewComment.stop();
			reviewerView.onDestroy();
			reviewerView = null;
			// The views are then built afresh if the fragment returns from the back stack.
			fragLayout.removeView(root);
			root = null;
		}
		super.onDestroyView();
	}

	// creates the component context menu
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		reviewerView.onCreateContextMenu(menu, v, menuInfo);
	}

	// The comment list stays registered for the whole visit, so its menu opens again after one closes.
	@Override
	public void onContextMenuClosed(Menu menu) {
		contextMenu = null;
	}

	// handles selected context menu item
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// ReviewerView gets the item first; the base class handles it only when the view returns
		// false.
		return reviewerView.onContextItemSelected(item) || super.onContextItemSelected(item);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();

		return super.onOptionsItemSelected(item);
	}

	// starts the view timer
	public void startTimer() {
		// A second call while timing runs keeps the earlier start, so onStart and onStartChild can
		// both call it safely in sequence.
		if (viewStartTime == 0)
			viewStartTime = System.nanoTime();
	}

	// stops the view timer
	public void stopTimer(int views) {
		if (viewStartTime != 0) {
			long now = System.nanoTime();
			long interval = now - viewStartTime;
			// Integer division truncates nanoseconds to whole seconds, so 2,700,000,000 ns is
			// reported as 2 and the fraction is lost.
			zalreza.session.addReviewStats(review.uid, interval / 1000000000, views);
			viewStartTime = 0;
		}
	}

	@Override
	public void onStart() {
		// reviewerView must exist here, so onCreateView has to have run; a review that is not
		// loaded is fetched again on each start.
		if (!reviewerView.reviewLoaded())
			reviewerView.forceRefresh();
		updateView();
		startTimer();
		zalreza.enteredScreen(activity, "Review");
		// Cleared here so that a later onStop, after returning from the plays view, stops the
		// timer again.
		goingToVideo = false;
		super.onStart();
	}

	// stops the timer unless moving on to the video view
	@Override
	public void onStop() {
		// This runs on every stop, including the push to the plays view, unlike the timer stop
		// below.
		reviewerView.cancel();
		if (!goingToVideo)
			stopTimer(0);
		super.onStop();
	}

	@Override
	public void onStartChild() {
		log("resuming timer");
		startTimer();
		super.onStartChild();
	}

	@Override
	public void onStopChild() {
		log("stopping timer");
		stopTimer(0);
		super.onStopChild();
	}


	/*
	 ============================================================================
	 ReviewerView Delegate
	 ============================================================================
	 */

	// called when a new message has been composed
	public void reviewSendNewMessage(String msg) {
		currentAction = ACTION_SEND;
		reviewerView.scrollToLastMessage = true;
		rfsReviewComment.requestNewComment(zalreza.session, review.uid, msg, this);
	}


	// called when a message is to be modified
	public void reviewUpdateMessage(ReviewComment c, String msg) {
		currentAction = ACTION_UPDATE;
		rfsReviewComment.requestUpdate(zalreza.session, c.uid, msg, this);
	}


	// called when a message is to be deleted
	public void reviewDeleteMessage(ReviewComment c) {
		actionComment = c;
		// Nothing is sent yet; the request waits for yesNoDialogResult.
		currentAction = ACTION_DELETE;
		YesNoDialog.show(this, "Delete Comment?", "Are you sure you want to delete this comment?", ACTION_DELETE);
	}


	/*
	 ======================================================================
	 Yes No Dialog Delegate
	 ======================================================================
	 */
	@Override
	public void yesNoDialogResult(int tag, boolean yes_no) {
		if (tag == ACTION_DELETE && yes_no && actionComment != null) {
			currentAction = ACTION_DELETE;
			rfsReviewComment.requestDelete(zalreza.session, actionComment.uid, this);
			// Clearing it means a second positive result for the same tag sends no further delete.
			actionComment = null;
		}
	}


	/*
	 ============================================================================
	 RFSReviewComment Delegate
	 ============================================================================
	 */

	@Override
	public void rfsReviewCommentsSucceeded(String json) {
		// A finished delete changes nothing here, because only sends and updates are reported to
		// the view.
		if (currentAction == ACTION_SEND || currentAction == ACTION_UPDATE)
			reviewerView.msgWasSent(true);
	}

	@Override
	public void rfsReviewCommentFailed(int code, String msg, String json) {
		if (currentAction == ACTION_SEND || currentAction == ACTION_UPDATE)
			reviewerView.msgWasSent(false);
	}

	@Override
	public void reviewDidLoad(ReviewerView rv) {

	}

	@Override
	public void reviewFailedToLoad(ReviewerView rv) {

	}

	@Override
	public void connectivityChanged(boolean online) {
		super.connectivityChanged(online);
		// Reads the session's online flag rather than the argument, then redraws either way to
		// show or hide the notice.
		if (zalreza.session.online)
			reviewerView.forceRefresh();
		updateView();
	}

	private void setNotice(String msg) {

		// The notice views exist only after onCreateView, so calls made before then do nothing.
		if (notice_view == null)
			return;

		notice_text.setText(msg);
		notice_view.setVisibility(View.VISIBLE);

	}

	private void clearNotice() {

		if (notice_view == null)
			return;

		notice_view.setVisibility(View.INVISIBLE);

	}

	private  void updateView() {
		if (zalreza.session.online) {
			clearNotice();
			reviewerView.setOnLine(true);
			reviewerView.updateView();

		} else {
			setNotice("Off-line");
			reviewerView.setOnLine(false);
			reviewerView.updateView();

		}
	}
}
