package com.dranenor.speedtestengine;

/**
 * A download or upload reading: bytes moved, progress from 0 to 1 and the speed in bytes per
 * second.
 */
public class TestParametersTransfer extends TestParameters {
	private int mBytes = 0;
	private float mProgress = 0f;
	private int mSpeed = 0;

	public TestParametersTransfer(SpeedTestType type) {
		super(type);
	}

	public int getBytes() {
		return mBytes;
	}

	public void setBytes(int bytes) {
		mBytes = bytes;
	}

	public void clearBytes() {
		mBytes = 0;
	}

	public float getProgress() {
		return mProgress;
	}

	public void setProgress(float progress) {
		mProgress = progress;
	}

	public void clearProgress() {
		mProgress = 0f;
	}

	public int getSpeed() {
		return mSpeed;
	}

	public void setSpeed(int speed) {
		mSpeed = speed;
	}
}
