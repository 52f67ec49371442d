package com.dranenor.enums;

/**
 * Why a speed test or one of its steps did not finish; None when nothing went wrong.
 */
public enum SpeedTestError {
	None,
	TEST_RUN,
	TEST_RUN_IO,
	COULD_NOT_DOWNLOAD_SERVERS,
	PREPARING_CURRENT_TEST,
	STARTING_CURRENT_TEST,
	THROTTLING_LIMIT;
}
