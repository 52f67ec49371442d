/*
 * A toggle button carrying an integer value that identifies its segment. The constructors call two
 * empty hooks, so the class adds only the value and its accessors to ToggleButton.
 */
package com.dranenor.xech.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class SegmentedControlItem extends ToggleButton {

	/**
	 * -1 means unset; SegmentedControl replaces it with the child's index when inflated.
	 */
	protected int mValue = -1;
	
	public SegmentedControlItem(Context context) {
		super(context);
		configureView(context);
	}

	public SegmentedControlItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAttributeStyles(context, attrs);
		configureView(context);
	}

	public SegmentedControlItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setAttributeStyles(context, attrs);
		configureView(context);
	}

	@SuppressWarnings("unused")
	private void setAttributeStyles(Context context, AttributeSet attrs) {
	}
	
	@SuppressWarnings("unused")
	private void configureView(Context context) {
	}

	public int getValue() {
		return mValue;
	}

	public void setValue(int value) {
		mValue = value;
	}
}
