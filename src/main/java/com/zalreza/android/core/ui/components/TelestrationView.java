/*
 * Overlays a drawing surface on video. Finger strokes are drawn into an offscreen bitmap on this
 * view, while a transparent WebView, loaded from a local HTML page, handles editing through
 * JavaScript. Java drives the page by loading "javascript:" URLs through execute, and the page
 * calls back through the AppFunction object registered as appFunction, which posts each callback
 * to the main thread and forwards it to the Delegate. The ready flag holds back calls until the
 * page has loaded; the video frame and the tool size are stored meanwhile so onPageFinished can
 * send them. Scribbling is allowed only while the view is enabled, not editing, and permitted by
 * setCanScribble.
 */
package com.zalreza.android.core.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.zalreza.android.core.ZalreZa;
import com.zalreza.android.core.ui.elements.Gfx;
import com.zalreza.android.core.ui.elements.VideoSurface;

import java.util.Locale;

import org.json.JSONObject;

public class TelestrationView extends View implements View.OnTouchListener {

    // ==================================================================
    // Nested types
    // ==================================================================
    private static class AppFunction {

        private TelestrationView view;

        public AppFunction( TelestrationView view ) {
            this.view = view;
        }

        @JavascriptInterface
        public void saveData( String json_string ) {
            try {
                // Parsing happens before posting, so malformed JSON is only logged and the
                // delegate is never called.
                final JSONObject data = new JSONObject( json_string );
                Handler handler = new Handler( Looper.getMainLooper() );
                handler.post( new Runnable() {

                    @Override
                    public void run() {
                        if ( view.delegate != null ) {
                            // Reports data changed in the page, with should_save set to false.
                            view.delegate.teleViewZwibblerDataChanged( view, data, false );
                        }

                    }
                } );

            } catch ( Exception e ) {
                log( "exception: %s", e.toString() );
            }
        }
        @JavascriptInterface
        public void autoSaveData( String json_string ) {
            try {
                final JSONObject data = new JSONObject( json_string );
                Handler handler = new Handler( Looper.getMainLooper() );
                handler.post( new Runnable() {

                    @Override
                    public void run() {
                        if ( view.delegate != null ) {
                            view.delegate.teleViewAutoSave( view, data );
                        }

                    }
                } );

            } catch ( Exception e ) {
                log( "exception: %s", e.toString() );
            }
        }

        @JavascriptInterface
        public void exit( String json_string, final boolean data_changed ) {
            try {
                final JSONObject data = new JSONObject( json_string );

                Handler handler = new Handler( Looper.getMainLooper() );
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (view.delegate != null) {
                            view.delegate.teleViewRequestExit(view, data, data_changed);
                        }

                    }
                });
            } catch (Exception e) {
                log("exception: %s", e.toString());
            }
        }

        @JavascriptInterface
        public void delete() {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (view.delegate != null) {
                        view.delegate.teleViewDelete(view);
                    }

                }
            });
        }

        private void log(String msg, Object... args) {
            Log.v("AppFunction", String.format(Locale.US, msg, args));
        }
    }

    /**
     * A hook that sees touches before this view's own handling or the WebView's; returning true
     * consumes the event.
     */
    public interface OnTouchEventListener {
        public boolean onTouchEventListener (MotionEvent event);
    };
	private OnTouchEventListener touchEventListener = null;
    public interface Delegate {
        void teleViewEditingChanged( TelestrationView telestrationView, Boolean isEditing );
        void teleViewHasScribbles( TelestrationView telestrationView, boolean hasScribbles );
        void teleViewZwibblerDataChanged(TelestrationView telestrationView, JSONObject data, Boolean should_save);
        void teleViewRequestExit( TelestrationView telestrationView, JSONObject data, boolean hasScribbles );
        void teleViewAutoSave( TelestrationView telestrationView, JSONObject data );
        void teleViewDelete( TelestrationView telestrationView );
    }

    /**
     * Minimum movement in pixels on either axis before a move counts as drawing; e.g. a 3-pixel
     * jitter adds nothing to the stroke.
     */
    private static final float TOUCH_TOLERANCE = 4;

    /**
     * The last known video frame in this view's pixel units, kept so it can be resent once the
     * page loads.
     */
    private int videoX = 0;
    private int videoY = 0;
    private int videoW = 0;
    private int videoH = 0;

    private WebView zwView;
    private VideoSurface videoSurface = null;
    private View.OnLayoutChangeListener videoSurfaceListener = null;
    private Delegate delegate = null;

    private Bitmap mBitmap = null;
    private Canvas mCanvas = null;
    private Path mPath;
    private Paint mBitmapPaint;
    private Paint mPaint;
    private float mX, mY;
    /**
     * Stays -1 until onSizeChanged first runs; clearScribbles uses width > 0 to tell whether a
     * bitmap exists yet.
     */
    private int width = -1;
    private int height;
    private boolean enabled = false;
    /**
     * Becomes true once the page has finished loading; calls that need the page check it first.
     */
    private Boolean ready = false;
    private Boolean moved = false;
    private Boolean isEditing = false;
    private Boolean canScribble = true;
    private Boolean canEdit = false;
    private Boolean editsChanged = false;
    private Boolean smallTools = false;
    /**
     * Whether any stroke has been drawn since the last clear; the delegate is told only when this
     * changes.
     */
    private Boolean hasScribbles = false;
    /**
     * Set once the current touch moves past TOUCH_TOLERANCE; it decides whether touch_up commits a
     * stroke.
     */
    private boolean scribbling = false;

    public View view() {
        return zwView;
    }



	public TelestrationView( Context context ) {
		super(context);

		mPath = new Path();
		mPaint  = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		// Strokes are opaque yellow and 12 pixels wide, with round joins and caps.
		mPaint.setColor(Color.argb(255, 200, 200, 0));
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(12);

		zwView = new WebView( ZalreZa.instance(null).appContext );

		zwView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		zwView.getSettings().setJavaScriptEnabled( true );
		zwView.setBackgroundColor( Color.TRANSPARENT );
		// Touches on the WebView go to onTouch, which consults only touchEventListener.
		zwView.setOnTouchListener(this);

		zwView.setWebViewClient( new WebViewClient() {

			@Override
			public void onPageFinished( WebView view, String aurl ) {
				super.onPageFinished( view, aurl );
				log( "onPageFinished called for : %s", aurl );
				// With the page loaded, sends the current size, the video frame and the tool size
				// that were stored while it was loading.
				ready = true;

				updateDimensions();

				setSmallTools( smallTools );
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				log("error - %s\n %s", failingUrl, description );
			}
		});

		log( "injecting java object" );

		zwView.addJavascriptInterface( new AppFunction( this ), "appFunction" );
		// ready takes canEdit's value, which is false at construction, so page calls wait for
		// onPageFinished.
		ready = canEdit;
		zwView.loadUrl( "file:///android_asset/IOSTelestrations/index.html" );
	}

	private void updateDimensions() {

        // Every size and position is passed through Gfx.sp_to_dp before it goes to the page.
        String data = String.format(Locale.US, "initZW(%d,%d)", Gfx.sp_to_dp(zwView.getWidth()), Gfx.sp_to_dp(zwView.getHeight()));
        execute(data);
        log( data );

		data = String.format(Locale.US, "setVideoFrame(%d,%d,%d,%d)", Gfx.sp_to_dp(videoX), Gfx.sp_to_dp(videoY), Gfx.sp_to_dp(videoW), Gfx.sp_to_dp(videoH));
		execute( data );
		log( data );
	}

    // ==================================================================
    // Public Methods
    public void setVideoSurface( VideoSurface surface ) {

        // Detaches the listener from the previous surface so that surface stops updating this
        // view's frame.
        if ( videoSurface != null ) {
            videoSurface.removeOnLayoutChangeListener( videoSurfaceListener );
            videoSurfaceListener = null;
        }

        videoSurface = surface;

        if ( videoSurface != null ) {
            videoSurfaceListener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Turns the surface's bounds into an origin plus a size; e.g. left 10 and
                    // right 650 give a width of 640.
                    setVideoFrame( left, top, right - left, bottom - top );
                }
            };
            videoSurface.addOnLayoutChangeListener( videoSurfaceListener );
        }
    }

    private void setVideoFrame(int left, int top, int width, int height) {
        videoX = left;
        videoY = top;
        videoW = width;
        videoH = height;

        // Before the page is ready the frame is only stored, and updateDimensions sends it later.
        if (ready) {
            String data = String.format(Locale.US, "setVideoFrame(%d,%d,%d,%d)", Gfx.sp_to_dp(videoX), Gfx.sp_to_dp(videoY), Gfx.sp_to_dp(videoW), Gfx.sp_to_dp(videoH));
            execute( data );
            log( data );
        }
    }

	public void setDelegate( Delegate delegate ) {
        this.delegate = delegate;
    }

    @Override
    public void setEnabled( boolean enabled ) {
        super.setEnabled( enabled );
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }

	public void displayZwibblerData(String jsonString) {
		// Backslashes are escaped first and the quotes afterwards, so the added backslashes are
		// not doubled again, and the text fits inside the single-quoted JavaScript literal; e.g.
		// it's becomes it\'s.
		String data = jsonString.replace( "\\", "\\\\" );
		data = data.replace( "'", "\\'" );
		data = data.replace( "\"", "\\\"" );

			execute(String.format(Locale.US, "newData('%s')", data));
}

	public void start() {
		setEnabled( true );
	}

	public void stop() {
		clearAll();
		setEnabled( false );
	}

	protected void execute(String javascript) {
		// Loading a "javascript:" URL runs the code in the current page instead of navigating
		// away.
		zwView.loadUrl(String.format( Locale.US, "javascript:%s", javascript));
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawBitmap( mBitmap, 0, 0, mBitmapPaint );
		canvas.drawPath( mPath, mPaint );
	}

	public void freeBitmap() {
		mCanvas = null;

		if ( mBitmap != null ) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}



	private void touch_start(float x, float y) {
		scribbling = false;
		// Each new touch starts a fresh path at the finger position.
		mPath.reset();
		mPath.moveTo(x, y);
		mX = x;
		mY = y;
	}
	private void touch_move(float x, float y) {

		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			scribbling = true;

			if ( !hasScribbles ) {
				hasScribbles = true;
				if ( delegate != null )
					delegate.teleViewHasScribbles( this, true );
			}

			// Curves to the midpoint between the last point and the current one, using the last
			// point as the control point, which smooths the stroke; e.g. from (0,0) to (10,0), the
			// curve ends at (5,0).
			mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
			mX = x;
			mY = y;
		}
	}
	private void touch_up() {

		if ( scribbling ) {
			// Finishes the path at the last point reached and draws it into the bitmap, so onDraw
			// keeps showing it after the path is reset.
			mPath.lineTo(mX, mY);
			// commit the path to our offscreen

			mCanvas.drawPath( mPath, mPaint);
			// kill this so we don't double draw
			mPath.reset();

			scribbling = false;
		}
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldw, int oldh) {
		super.onSizeChanged(width, height, oldw, oldh);

		// When a bitmap exists and the size is unchanged, the bitmap is only wiped to transparent
		// rather than reallocated; clearScribbles relies on this by passing the current size.
		if ( mBitmap != null && this.width == width && this.height == height ) {
			mBitmap.eraseColor(Color.TRANSPARENT);
			return;
		}

		// Releases the old bitmap before creating one for the new size.
		freeBitmap();

		this.width = width;
		this.height = height;

		log( "creating new bitmap for telestrations - (%d, %d)", width, height );
		mBitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
		mCanvas = new Canvas( mBitmap );
	}

	public void clearScribbles() {
		// Wipes the bitmap through onSizeChanged's same-size branch and redraws; it does nothing
		// before the first layout.
		if ( this.width > 0 ) {
			setDrawingCacheEnabled( false );
			onSizeChanged( width, height, width, height );
			invalidate();
			setDrawingCacheEnabled( true );

			if ( hasScribbles ) {
				hasScribbles = false;

				if (delegate != null)
					delegate.teleViewHasScribbles(this, false);
			}
		}
	}

    public Boolean hasScribbles() {
        return hasScribbles;
    }

	@Override
	public boolean onTouch( View view, MotionEvent event ) {
		// Touches on the WebView are consumed only when the listener takes them; otherwise the
		// WebView handles them itself.
		if ( touchEventListener != null && touchEventListener.onTouchEventListener( event ) )

			return true;

		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if ( touchEventListener != null && touchEventListener.onTouchEventListener( event ) )
			return true;

		// Only down, up and move are handled; any other action code falls through and returns
		// false.
		if ( allowScribbles() ) {
			float x = event.getX();
			float y = event.getY();

			switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:
					log("Action Down: %f, %f", x, y);
					touch_start(x, y);
                    invalidate();
                    return true;
                case MotionEvent.ACTION_UP:
                    // A tap without movement commits nothing to the bitmap, and its path is reset
                    // on the next down.
                    if (scribbling) {
                        touch_up();
                        invalidate();
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    touch_move(x, y);
                    invalidate();
                    return true;
            }
        }
        return false;
    }

	public void clearAll() {
		clearScribbles();
		clearEdits();
	}

	public void clearEdits() {
		execute("clear()");
		editsChanged = false;
	}

	public void startEditing() {

		// Entering edit mode wipes the scribbles and, through allowScribbles, blocks new ones
		// until stopEditing.
		if ( !isEditing ) {
			isEditing = true;
			clearScribbles();

			execute("startEdit()");

			if (delegate != null)
				delegate.teleViewEditingChanged(this, isEditing);
		}
	}

	public void stopEditing() {

		if ( isEditing ) {
			isEditing = false;
			execute("endEdit()");

			if (delegate != null)
				delegate.teleViewEditingChanged(this, isEditing);
		}
	}

	public Boolean canEdit() {
		return zwView != null && canEdit;
	}

    public void editsChanged( Boolean changed ) {
        editsChanged = changed;

        // Passing false also tells the page to commit its pending changes.
        if ( !editsChanged )
            execute( "commitChanges()" );
    }


    private void log( String msg, Object... args ) {
        Log.v( "TelestrationView", String.format( Locale.US, msg, args ) );
    }

    public void setZwData(String data) {
        // A null value is ignored; otherwise the data is escaped as in displayZwibblerData, and
        // the edits are marked as changed.
        if ( data != null ) {
            data = data.replace("\\", "\\\\");
            data = data.replace("'", "\\'");
            data = data.replace("\"", "\\\"");
            execute(String.format(Locale.US, "newData('%s')", data));
            editsChanged = true;
        }
    }

    public void setSmallTools( Boolean small ) {
        this.smallTools = small;

        // Before the page is ready the value is only stored, and onPageFinished sends it.
        if ( ready )
            execute( String.format( Locale.US, "useSmallTools(%s)", small ? "true" : "false") );
    }

    public boolean isEditing() {
        return isEditing;
    }

	public void setOnTouchEventListener(OnTouchEventListener listener) {
		touchEventListener = listener;
	}

	public void setCanScribble( boolean can_scribble ) {
        canScribble = can_scribble;
    }

    public boolean allowScribbles() {
		// All three must hold: canScribble is set, editing is off, and the view is enabled through
		// start or setEnabled.
		return canScribble && !isEditing && enabled;
	}
}
