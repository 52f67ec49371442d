package com.dranenor.xech.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.dranenor.xech.R;

/**
 * Horizontal row of toggle items where one item, found by its value, is checked at a time.
 */
public class SegmentedControl extends LinearLayout {

	public static final String LOGTAG = "SegmentedControl";

	public interface OnSetSelectedItemListener
	{
	    public abstract void onChange(View view, int selectedItem);
	}

	/**
	 * Holds a child index, while setSelectedItem takes an item value; the two match only for items
	 * that kept their default index value.
	 */
	protected int mCurrentSelectedItem = -1;
	protected OnSetSelectedItemListener mOnSetSelectedItemListener;

	public SegmentedControl(Context context) {
		super(context);
		mCurrentSelectedItem = -1;
	}

	public SegmentedControl(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SegmentedControl);
		// -1 if unset, which checks the first child.
		mCurrentSelectedItem = a.getInteger(R.styleable.SegmentedControl_selectedItem, -1);
		a.recycle();
	}

	/*
	 * @see android.view.View#onFinishInflate()
	 */
	@Override
	protected void onFinishInflate() {

		// NOTE:  Button values are indexed by order they were added by default
		// Set the weight of children so that they all take the same amount of space.
		for (int i = 0; i < this.getChildCount(); i++) {
			View childView = this.getChildAt(i);
			// Exact class match, so subclasses of SegmentedControlItem are not given weight, value
			// or click handling.
			if (childView.getClass() == SegmentedControlItem.class) {
				SegmentedControlItem button = (SegmentedControlItem) this.getChildAt(i);
				LinearLayout.LayoutParams buttonLayoutParams = (LinearLayout.LayoutParams)button.getLayoutParams();
				// Equal weights share the row width evenly.
				buttonLayoutParams.weight = 1;
				
				// By default a button is assigned its index as its value.
				if (button.getValue() == -1) {
					button.setValue(i);
				}
				
				childView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						setSelectedItem(((SegmentedControlItem)v).getValue());
					}
				});

				// Compared with the child index, counting any non-item children in front of it.
				boolean segmentChecked = (i == mCurrentSelectedItem) || (mCurrentSelectedItem == -1 && i == 0);
				button.setChecked(segmentChecked);
			}
			
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	    super.onLayout(changed, l, t, r, b);
	}

	protected void addItem(SegmentedControlItem button) {

		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setSelectedItem(((SegmentedControlItem)v).getValue());
			}
		});
		
		this.addView(button);
	}

	/**
	 * Checks the button with the given value and unchecks the others.
	 *
	 * @param value The value of the button to select.
	 */
	public void setSelectedItem(int value) {
		// The children of the segemented control
		int buttonCount = this.getChildCount();
		
		for (int i = 0; i < buttonCount; i++) {
			// Casts every child, so this throws if the control holds anything but
			// SegmentedControlItem.
			SegmentedControlItem button = (SegmentedControlItem)this.getChildAt(i);
			
			if (value == button.getValue()) {
				button.setChecked(true);
				mCurrentSelectedItem = i;
			} else {
				button.setChecked(false);
			}
		}

		if(mOnSetSelectedItemListener != null) {
		    // Called even when no item has the value, in which case all items end up unchecked.
		    mOnSetSelectedItemListener.onChange(this, value);
		}
	}

	public void setOnSelectedItemChange(OnSetSelectedItemListener onSetSelectedItemListener) {
	    mOnSetSelectedItemListener = onSetSelectedItemListener;
	}
}
