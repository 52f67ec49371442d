package com.dranenor.xech;

import android.view.View;

/**
 * A rectangle in pixels, from its top-left corner and size, that can place a view on itself.
 */
public class Frame {
	private int mX;
	private int mY;
	private int mWidth;
	private int mHeight;

	public Frame(int x, int y, int width, int height) {
		mX = x;
		mY = y;
		mWidth = width;
		mHeight = height;
	}

	public int getX() {
		return mX;
	}

	public int getY() {
		return mY;
	}

	public void setY(int y) {
		mY = y;
	}

	public int getWidth() {
		return mWidth;
	}

	public void setWidth(int width) {
		mWidth = width;
	}

	public int getHeight() {
		return mHeight;
	}

	public void setHeight(int height) {
		mHeight = height;
	}

	public int getCenterX() {
		return mX + mWidth / 2;
	}

	public int getCenterY() {
		return mY + mHeight / 2;
	}

	/**
	 * Moves the rectangle so its centre is at (x, y), keeping its size.
	 */
	public void setCenter(int x, int y) {
		mX = x - mWidth / 2;
		mY = y - mHeight / 2;
	}

	public void layout(View view) {
		view.layout(mX, mY, mX + mWidth, mY + mHeight);
	}
}
