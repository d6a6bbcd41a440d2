/*
 * ListView that clips all of its drawing to a rounded rectangle. The path is rebuilt from the view
 * size in onSizeChanged and applied around super.draw; the radius is fixed at construction from
 * the screen density.
 */
package com.galdaro.gateway.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 圆角ListView: a ListView whose rows are clipped to a rectangle with rounded corners.
 */
public class CornerListView extends ListView {
	private static final float RADIUS_DP = 8f;
	private final Path clipPath = new Path();
	private final RectF clipRect = new RectF();
	private float radius;

	public CornerListView(Context context) {
		super(context);
		init(context);
	}

	public CornerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CornerListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// 8 dp in pixels; at density 2.0 the corners get a 16 px radius.
		radius = RADIUS_DP * context.getResources().getDisplayMetrics().density;
		// Hardware canvases before API 18 cannot clip to a path.
		if (Build.VERSION.SDK_INT < 18) {
			setLayerType(LAYER_TYPE_SOFTWARE, null);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		clipRect.set(0, 0, w, h);
		clipPath.reset();
		clipPath.addRoundRect(clipRect, radius, radius, Path.Direction.CW);
	}

	/**
	 * Clips background, rows and dividers alike.
	 */
	@Override
	public void draw(Canvas canvas) {
		int save = canvas.save();
		// The path stays empty until the first size change, and until then drawing goes unclipped.
		if (!clipPath.isEmpty()) {
			canvas.clipPath(clipPath);
		}
		super.draw(canvas);
		// Restoring to the saved count drops the clip, so it does not affect what the parent draws
		// afterwards.
		canvas.restoreToCount(save);
	}
}
