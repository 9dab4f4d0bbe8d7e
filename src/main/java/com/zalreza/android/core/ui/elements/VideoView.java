/*
 * A RelativeLayout that holds at most one VideoSurface and turns touches into single- and
 * double-tap callbacks. Touches arrive through its own touch listener or through
 * onTouchEventListener from a TelestrationView, and both feed one GestureDetector. The detector
 * calls onSingleTapConfirmed and onDoubleTap, which pass the tap position to registered listeners
 * in the order they were added, stopping at the first that returns true. When enableGestures is
 * false, both entry points return false and the detector is not fed.
 */
package com.zalreza.android.core.ui.elements;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.zalreza.android.core.ui.components.TelestrationView;

import java.util.ArrayList;

public class VideoView extends RelativeLayout
	implements
	View.OnTouchListener,
	GestureDetector.OnGestureListener,
	GestureDetector.OnDoubleTapListener,
	TelestrationView.OnTouchEventListener
{
	/**
	 * Kept free of nulls and duplicates by the add methods, in the order listeners were added.
	 */
	private final
	ArrayList<OnDoubleTapListener>
	dtListeners = new ArrayList<>();

	private final
	ArrayList<OnSingleTapListener>
	stListeners = new ArrayList<>();
	private GestureDetector gestureDetector;

	private
	VideoSurface videoSurface = null;
	/**
	 * Read on every event, so changing it takes effect from the next touch.
	 */
	public boolean enableGestures = true;

	public VideoView(Context context)
	{
		super(context);

		setOnTouchListener(this);
		gestureDetector = new GestureDetector(context, this);
		// With a double-tap listener set, the detector holds a single tap back until it knows no
		// second tap followed.
		gestureDetector.setOnDoubleTapListener(this);
	}

	public void
	setVideoSurface(VideoSurface vs)
	{
		// The old surface is always removed first; passing null only removes it.
		if (videoSurface != null)
			removeView(videoSurface);

		videoSurface = vs;

		if (videoSurface != null) {
			RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);

			// The surface measures its own height from the width, so centering places a shorter or
			// taller surface in the vertical middle.
			rp.addRule(RelativeLayout.CENTER_IN_PARENT);

			videoSurface.setLayoutParams(rp);
			addView(videoSurface);
		}
	}

	public VideoSurface
	videoSurface()
	{
		return videoSurface;
	}

	public void
	addSingleTapListener(
		@Nullable OnSingleTapListener li)
	{
		if (li == null ||
			stListeners.contains(li))
			return;

		stListeners.add(li);
	}

	public void
	addDoubleTapListener(
		@Nullable OnDoubleTapListener li)
	{
		if (li == null ||
			dtListeners.contains(li))
			return;

		dtListeners.add(li);
	}

	public void
	removeSingleTapListener(
		@Nullable OnSingleTapListener li)
	{
		if (li == null)
			return;

		stListeners.remove(li);
	}

	public void
	removeDoubleTapListener(
		@Nullable OnDoubleTapListener li)
	{
		if (li == null)
			return;

		dtListeners.remove(li);
	}

	public boolean
	onTouchEventListener(MotionEvent ev)
	{
		// Unlike onTouch, this does not claim the down event by itself; it returns true only when
		// the detector handles the event.
		return enableGestures && gestureDetector.onTouchEvent(ev);
	}

	@Override public boolean
	onTouch(View v, MotionEvent ev)
	{
		// Down is taken, so the rest of the gesture comes here and the detector sees the lift.
		return enableGestures && (gestureDetector.onTouchEvent(ev) || ev.getActionMasked() == MotionEvent.ACTION_DOWN);
	}

	public void
	cancelGestures()
	{
		// Passes straight to the View method; the GestureDetector's own state is not touched here.
		cancelPendingInputEvents();
	}

	@Override public boolean
	onSingleTapConfirmed(MotionEvent ev)
	{
		// Dispatch runs over a copy, so a listener may add or remove listeners while being called.
		for (OnSingleTapListener li : (ArrayList<OnSingleTapListener>)stListeners.clone()) {
			if (li.onSingleTap(this, ev.getX(), ev.getY()))
				return true;
		}
		return false;
	}

	@Override public boolean
	onDoubleTapEvent(MotionEvent e) { return false; }

	/**
	 * The detector's down result is not used to claim the gesture; onTouch claims the down event
	 * itself.
	 */
	@Override public boolean
	onDown(MotionEvent e) { return false; }

	@Override public boolean
	onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) { return false; }

	@Override public void
	onLongPress(MotionEvent e) { }

	@Override public boolean
	onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { return false; }

	@Override public void
	onShowPress(MotionEvent e) { }

	@Override public boolean
	onSingleTapUp(MotionEvent e) { return false; }

	@Override public boolean
	onDoubleTap(MotionEvent ev)
	{
		for (OnDoubleTapListener li : (ArrayList<OnDoubleTapListener>)dtListeners.clone()) {
			if (li.onDoubleTap(this, ev.getX(), ev.getY()))
				return true;
		}
		return false;
	}

	public interface OnSingleTapListener
	{
		/**
		 * Returning true consumes the tap and stops later listeners from seeing it.
		 */
		boolean onSingleTap(VideoView view, float x, float y);
	}

	public interface OnDoubleTapListener
	{
		boolean onDoubleTap(VideoView view, float x, float y);
	}
}
