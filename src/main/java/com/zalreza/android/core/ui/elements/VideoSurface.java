/*
 * A transparent SurfaceView whose height follows its width at 16:9 whenever the parent gives any
 * width limit.
 */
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
		int widthMode = MeasureSpec.getMode(widthSpec);
		int widthSize = MeasureSpec.getSize(widthSpec);

		int heightMode = MeasureSpec.getMode(heightSpec);
		int heightSize = MeasureSpec.getSize(heightSpec);

		// An unbounded width gives nothing to scale from, so default measuring is used; otherwise
		// width 1280 gives height 1280 * 9 / 16 = 720, whatever the height spec says.
		if (widthMode == MeasureSpec.UNSPECIFIED) {
			super.onMeasure(widthSpec, heightSpec);
			return;
		}

		// Keep a 16:9 aspect ratio based on the width
		setMeasuredDimension(widthSize, (widthSize * 9) / 16);
	}
}
