/*
 * Draws a progress bar from two image children: a gray base image covering the whole view, and a
 * red image covering only the completed fraction. onMeasure scales the base drawable's intrinsic
 * size uniformly to fit the space offered. onLayout then stretches the red image with a matrix and
 * sizes its child to percent-complete times the width. setPercentComplete and setDirection only
 * store state and request layout, so the bar changes on the next layout pass.
 */
package com.dranenor.xech.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dranenor.xech.R;

/**
 * A very simple progress view that has direction and supports percentage complete.
 *
 */
public class ProgressView extends ViewGroup {

    /**
     * Chooses the edge the red fill grows from: LeftToRight anchors it at the left edge,
     * RightToLeft at the right edge.
     */
    public enum Direction {
        LeftToRight,
        RightToLeft
    }

    private ImageView mBaseView = null;
    private ImageView mCompletedView = null;
    /**
     * Fraction of the bar that is filled; onLayout multiplies it by the width, so 0.25 on a 200 px
     * view gives a 50 px red child. Values are not clamped here.
     */
    private float mPercentComplete = 0;
    private Direction mDirection = Direction.LeftToRight;
    /**
     * Reused across layouts; onLayout resets it with setScale on every pass before any
     * translation, so translations do not accumulate.
     */
    private Matrix mCompletedImageMatrix = new Matrix();
    private Matrix mBaseImageMatrix = new Matrix();

    /**
     * Create a ProgressView.
     */
    public ProgressView(Context context) {
        super(context);
        setupView(context, null);
    }
    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView(context, attrs);
    }
    public ProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupView(context, attrs);
    }

    /**
     * The gray child is added first and the red one second, so red draws on top. Red uses MATRIX
     * so its image is scaled by mCompletedImageMatrix rather than squeezed into the narrower child
     * bounds.
     */
    private void setupView(Context context, AttributeSet attrs) {
        mBaseView = new ImageView(context);
        mBaseView.setImageResource(R.drawable.progress_gray);
        mBaseView.setScaleType(ImageView.ScaleType.FIT_XY);
        this.addView(mBaseView);

        mCompletedView = new ImageView(context);
        mCompletedView.setImageResource(R.drawable.progress_red);
        mCompletedView.setScaleType(ImageView.ScaleType.MATRIX);
        this.addView(mCompletedView);
    }
    /*
     * @see android.view.View#onFinishInflate()
     */
    @Override
    protected void onFinishInflate() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        
        // Determine the width and height based on our scalable resources.
        int resourceWidth = mBaseView.getDrawable().getIntrinsicWidth();
        int resourceHeight  = mBaseView.getDrawable().getIntrinsicHeight();

        int measuredWidth;
        int measuredHeight;

        //Decode the width parameters from the MeasureSpec
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Takes the smaller of the width and height ratios; a 300x30 drawable offered 150x100
        // gives min(0.5, 3.33) = 0.5 and a measured size of 150x15.
        float percentage = (float)widthSize / resourceWidth;
        percentage = Math.min(percentage, heightSize/ (float)resourceHeight);
        measuredWidth = (int)(resourceWidth * percentage);
        measuredHeight = (int)(resourceHeight * percentage);

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int newWidth = r - l;
        int newHeight = b - t;
        
        // These factors are recomputed even when changed is false, because a percent change
        // re-lays out the red child without the view's size changing.
        float sx = (float)newWidth / mBaseView.getDrawable().getIntrinsicWidth();
        float sy = (float)newHeight / mBaseView.getDrawable().getIntrinsicHeight();
        
        if (changed) {
            // Set the base matrix which will retain the scaled background image as the percent
            // complete is changed.
            mBaseImageMatrix.setScale(sx, sy);
            mBaseView.setImageMatrix(mBaseImageMatrix);
        }

        mCompletedImageMatrix.setScale(sx, sy);

        int childLeft = 0;
        int childTop = 0;
        int childRight = childLeft + newWidth;
        int childBottom = childTop + newHeight;
        // Layout the gray background view.
        mBaseView.layout(childLeft, childTop, childRight, childBottom);
        // Layout the red completed view.
        int completedViewWidth = (int)(mPercentComplete * newWidth);
        if (mDirection == Direction.RightToLeft) {
            // With width 200 and a 50 px fill, childLeft is 150, and translating the image by -150
            // shows its right end, lining it up with the gray image beneath.
            childLeft = newWidth - completedViewWidth;
            mCompletedImageMatrix.postTranslate(-childLeft, 0);
        }
        mCompletedView.layout(childLeft, childTop, childLeft + completedViewWidth, childBottom);

        mCompletedView.setImageMatrix(mCompletedImageMatrix);
    }

    /**
     * @param percentComplete - A number between 0 and 1.0.
     */
    public void setPercentComplete(float percentComplete) {
        // An unchanged value skips requestLayout.
        if (mPercentComplete != percentComplete) {
            mPercentComplete = percentComplete;
            this.requestLayout();
        }
    }

    /**
     * Sets the direction that content will flow.
     *
     */
    public void setDirection(Direction newDirection) {
        mDirection = newDirection;
        // A fresh matrix drops any translation left from the previous direction; onLayout rebuilds
        // it after requestLayout.
        mCompletedImageMatrix = new Matrix();
        mCompletedView.setImageMatrix(mCompletedImageMatrix);
        requestLayout();
    }
}
