package com.dranenor.speedtestengine;

import com.dranenor.enums.SpeedTestError;

/**
 * What a test task reports, always on the main thread.
 */
public interface TestTaskCallbacks {
	void onBeginTest();
	void onTestUpdate(TestParameters... testParameters);
	void onTestComplete(TestParameters testParameters);
	void onTestFailed(SpeedTestError error, TestParameters testParameters);
}
