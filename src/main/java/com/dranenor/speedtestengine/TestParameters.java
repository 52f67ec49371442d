package com.dranenor.speedtestengine;

/**
 * A reading of one test step, tagged with the step it belongs to.
 */
public class TestParameters {
	private SpeedTestType mType = SpeedTestType.None;
	private boolean mSuccess = false;

	public TestParameters(SpeedTestType type) {
		mType = type;
	}

	public SpeedTestType getType() {
		return mType;
	}

	public boolean isSuccess() {
		return mSuccess;
	}

	public void setSuccess(boolean success) {
		mSuccess = success;
	}
}
