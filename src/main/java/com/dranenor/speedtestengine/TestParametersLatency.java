package com.dranenor.speedtestengine;

/**
 * A latency reading: the last sample's ping and the lowest ping so far, in milliseconds, with the
 * share of samples taken.
 */
public class TestParametersLatency extends TestParameters {
	private int mPing = -1;
	private int mMinPing = -1;
	private float mProgress = 0f;

	public TestParametersLatency() {
		super(SpeedTestType.Latency);
	}

	public int getPing() {
		return mPing;
	}

	public void setPing(int ping) {
		mPing = ping;
	}

	public int getMinPing() {
		return mMinPing;
	}

	public void setMinPing(int minPing) {
		mMinPing = minPing;
	}

	public float getProgress() {
		return mProgress;
	}

	public void setProgress(float progress) {
		mProgress = progress;
	}
}
