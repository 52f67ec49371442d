/*
 * Declares six constants naming speed test types, from None through Complete.
 */
package com.dranenor.speedtestengine;

public enum SpeedTestType {
	None,
	ThrottlingCheck,		
	Latency,
	Download,
	Upload,
	Complete;
}
