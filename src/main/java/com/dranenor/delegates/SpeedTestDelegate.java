/*
 * Declares callbacks that report engine preparation, closest-server lookup, per-test preparation,
 * progress, results and finalization, errors, throttling countdown and completion, using
 * SpeedTestType, TestParameters and SpeedTestError; three callbacks return a boolean to whatever
 * calls them, and the interface does not define what that answer means.
 */
package com.dranenor.delegates;

import com.dranenor.enums.SpeedTestError;
import com.dranenor.speedtestengine.SpeedTestType;
import com.dranenor.speedtestengine.TestParameters;

public interface SpeedTestDelegate {
	void speedTestPreparingEngine();
	boolean speedTestsWillStart();
	void speedTestFindingClosestServer(int session);
	void speedTestFindingClosestServerComplete();
	void speedTestNewTestConfigComplete();
	boolean speedTestCurrentTestPrepare(SpeedTestType testType);
	void speedTestResultUpdate(TestParameters testParams);
	void speedTestResultComplete(TestParameters testParams);
	void speedTestResultError(SpeedTestType testType, SpeedTestError speedTestError);			
	boolean speedTestCurrentTestFinalize(SpeedTestType testType);
	void speedTestThrottlingCountdown(int nCountdownSecoundsRemaining);
	void speedTestError(SpeedTestError speedTestError);
	void speedTestsComplete();
	void speedTestReady();
}
