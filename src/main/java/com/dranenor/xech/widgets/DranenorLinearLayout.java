package com.dranenor.xech.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Can set a bitmap background drawable which is drawn in onDraw.
 *
 */
public class DranenorLinearLayout extends LinearLayout {

	/**
	 * Holds a bitmap background that onDraw paints instead of the platform background. It has no
	 * initializer, so a background that the super constructor sets from XML is kept.
	 */
	private Drawable mBackgroundDrawable;

	public DranenorLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Must not be set so onDraw will get called.
		setWillNotDraw(false);
	}
	public DranenorLinearLayout(Context context) {
		this(context, null);
	}

	/**
	 * Override to ensure that the drawable is cleared
	 */
	@Override
	public void setBackgroundColor(int color) {
		super.setBackgroundColor(color);
		// A plain colour replaces any bitmap drawable so the two are not painted together.
		mBackgroundDrawable = null;
	}
	/**
	 * Override to allow our Drawable to pass through, otherwise, send up to super.
	 *
	 */
	@Override
	public void setBackgroundDrawable(Drawable d) {
		// Only bitmap drawables are kept here; anything else, including null, goes to the platform
		// background.
		if (d != null && d instanceof BitmapDrawable) {
			mBackgroundDrawable = d;
			invalidate();
		} else {
			super.setBackgroundDrawable(d);
		}
	}
	/**
	 * Override to allow our Drawable to pass through, otherwise, send up to super.
	 *
	 */
	@Override
	public void setBackgroundResource(int resid) {
		Drawable d = getResources().getDrawable(resid);
		if (d != null) {
			// Routed through setBackgroundDrawable so bitmap resources are held by this class as
			// well.
			setBackgroundDrawable(d);
		} else {
			super.setBackgroundResource(resid);
		}
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBackgroundDrawable != null) {
			// Painted after super.onDraw, so it is drawn over whatever the layout itself draws.
			mBackgroundDrawable.setBounds(0, 0, getWidth(), getHeight());
			mBackgroundDrawable.draw(canvas);
		}
	}
}
