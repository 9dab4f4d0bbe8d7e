package com.zalreza.android.core.ui.elements;

import android.content.Context;
import android.graphics.Color;
import android.view.SurfaceView;

public class VideoSurface extends SurfaceView
{
	public VideoSurface(Context context)
	{
		super(context, null);
		setBackgroundColor(Color.TRANSPARENT);
	}

	@Override protected void
	onMeasure(int widthSpec, int heightSpec)
	{
		int ww = MeasureSpec.getMode(widthSpec);
		int wh = MeasureSpec.getSize(widthSpec);

		int hw = MeasureSpec.getMode(heightSpec);
		int hh = MeasureSpec.getSize(heightSpec);

		// With no width constraint there is nothing to derive the height from, so default
		// measuring applies. Otherwise a width of 1280 gives a height of 720.
		if (ww == MeasureSpec.UNSPECIFIED) {
			super.onMeasure(widthSpec, heightSpec);
			return;
		}

		// Keep a 16:9 aspect ratio based on the width
		setMeasuredDimension(wh, (wh * 9) / 16);
	}
}
