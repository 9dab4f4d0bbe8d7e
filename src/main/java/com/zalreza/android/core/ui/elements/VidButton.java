/*
 * Wraps either an icon view or a text view as a tappable video control, set up as a one-state
 * button or a two-state toggle by one of the make methods, which set type, action and the public
 * view field. updateState picks the on or off image and text from on_state and type and writes
 * both into the inner views. Touches on either inner view reach onTouch only when a delegate was
 * given, and are reduced to one pressed and one released callback per gesture. A make method must
 * run before touches, setHidden or setGone, because those read view and type.
 */
package com.zalreza.android.core.ui.elements;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zalreza.android.R;
import com.zalreza.android.core.ZalreZa;

import java.util.Locale;

public class VidButton implements View.OnTouchListener {
	private CharSequence 
		text_on = null, 
		text_off = null;

	private Drawable 
		image_on = null, 
		image_off = null;

	private boolean on_state;
	public  Type    type;
	public  View    view;

	protected final
	ZalreZa zalreza;

	private final
	Context context;

	private final
	TextView textView;

	private final
	ImageView iconView;

	private final
	int size;

	/**
	 * Caller-defined code handed back by getAction; it stays 0 until a make method runs.
	 */
	private int action;

	/**
	 * Bounds of the pressed view, set on down and cleared on release; null means no press is
	 * active.
	 */
	private Rect view_rec
		= null;

	private final
	Delegate delegate;

	// ==================
	// === Public API ===
	// ==================

	public VidButton(Context context, ZalreZa zalreza, int size, int padding, Delegate delegate) {

		this.delegate = delegate;
		this.zalreza  = zalreza;
		this.context  = context;
		this.size = size;
		action = 0;

		iconView = new ImageView(context);
		iconView.setLayoutParams(new LinearLayout.LayoutParams(size, size));

		textView = new TextView(context);
		textView.setLayoutParams(new LinearLayout.LayoutParams(size, size));

		initView(textView);
		initView(iconView);

		iconView.setAdjustViewBounds(true);
		iconView.setPadding(padding, padding, padding, padding);

		textView.setTextColor(zalreza.getColor(R.color.video_icon));
		textView.setTypeface(zalreza.awesomeTypeface, Typeface.NORMAL);
		textView.setGravity(Gravity.CENTER);
	}

	private void initView(View v) {
		v.setPadding(0,0,0,0);
		v.setFocusableInTouchMode(false);
		v.setFocusable(false);
		// Lets code that holds only the View find its owning VidButton.
		v.setTag(this);
		// Without a delegate no listener is attached, so onTouch never runs and never calls a null
		// delegate.
		if (delegate != null)
			v.setOnTouchListener(this);
	}

	public void makeButton(int action, int on_icon_res)
	{
		type = Type.BUTTON;
		this.action = action;
		// Icon buttons draw through updateState, which also writes text_on (null unless set
		// earlier) into the text view.
		image_on = loadImage(on_icon_res);
		on_state = true;
		view = iconView;
		updateState();
	}

	public void makeButton(
		int       action,
		CharSequence text_on,
		Typeface  font,
		float     size)
	{
		type = Type.BUTTON;
		this.action = action;
		this.text_on = text_on;
		// Text buttons set their text directly and leave on_state alone; because type is BUTTON,
		// later updateState calls still show text_on.
		textView.setText(text_on);
		textView.setTextSize(size);
		// A null font falls back to the typeface from ZalreZa.instance(null), not from the zalreza
		// field.
		textView.setTypeface(font == null ? ZalreZa.instance(null).awesomeTypeface : font);
		view = textView;
	}

	public void makeToggle(int action,int on_icon_res,int off_icon_res)
	{
		type = Type.TOGGLE;
		this.action = action;
		image_on = loadImage(on_icon_res);
		image_off = loadImage(off_icon_res);
		view = iconView;
		// Toggles start in the on state, so image_on is shown first.
		setOnState(true);
	}

	public void makeToggle(int action,
		CharSequence text_on,
		CharSequence text_off,
		Typeface  font,
		int       size)
	{
		type = Type.TOGGLE;
		this.action = action;
		this.text_on = text_on;
		this.text_off = text_off;

		textView.setTypeface(font == null ? ZalreZa.instance(null).awesomeTypeface : font);
		textView.setTextSize(size);
		view = textView;
		// The text is not set directly here; setOnState(true) writes text_on through updateState.
		setOnState(true);
	}

	public boolean getOnState() {
		return on_state;
	}

	public void setOnState(boolean onState) {
		on_state = onState;
		updateState();
	}

	public int  getAction() { return action; }

	public enum Type
	{
		BUTTON,
		TOGGLE
	}

	public interface Delegate
	{
		void vidButtonPressed(VidButton vidButton);
		void vidButtonReleased(VidButton vidButton);
	}

	// ===================
	// === Internal    ===
	// === Mechanics   ===
	// ===================

	private void updateState()
	{
		// A BUTTON always shows its on visuals, whatever on_state holds.
		if (on_state || type == Type.BUTTON)
			setVisuals(image_on, text_on);
		else
			setVisuals(image_off, text_off);
	}

	private void setVisuals(Drawable img,CharSequence text)
	{
		textView.setText(text);
		iconView.setImageDrawable(img);
	}

	private Drawable loadImage(int id)
	{
		// Scale the bounds to 70% of the button size
		Drawable result = ContextCompat.getDrawable(context, id);
		if (result != null) {
			// Multiplying before dividing keeps integer precision: size 48 gives 3360 / 100 = 33.
			int scaledSize = size * 70 / 100;
			result.setBounds(0, 0, scaledSize, scaledSize);
		}
		return result;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				log("Button %s pressed", type);
				// The rectangle starts at 0,0 because getX and getY are reported in the touched
				// view's own coordinates.
				view_rec = new Rect(0, 0, view.getWidth(), view.getHeight());
				delegate.vidButtonPressed(this);
				break;
			case MotionEvent.ACTION_MOVE:
				// A move with no press in progress is ignored, including moves after a slide-out
				// release.
				if (view_rec == null) break;
				int x = (int) event.getX(), y = (int) event.getY();
				// Right and bottom edges are exclusive: on a 48x48 view a move to (50,10), or even
				// (48,10), misses and falls through to release.
				if (view_rec.contains(x,y)) break;
				// Moved outside the button: treat as a release
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// The null check makes sure each press gives only one release, whether it ends by
				// lift, cancel or sliding out.
				if (view_rec != null) {
					log("Button %s released", type);
					delegate.vidButtonReleased(this);
					view_rec = null;
				}
				break;
		}
		// Consuming every event keeps the rest of the gesture coming to this listener.
		return true;
	}

	public void setHidden(boolean hidden) {
		view.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
	}

	public void setGone(boolean gone) {
		view.setVisibility(gone ? View.GONE : View.VISIBLE);
	}

	private void log(String msg, Object... args)
	{ Log.v("VidButton", String.format(Locale.US, msg, args)); }
}
