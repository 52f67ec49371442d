/*
 * Declares an empty public class with no fields or methods.
 */
package com.dranenor.speedtestengine;

public class SpeedTestTaskThreaded {
}
