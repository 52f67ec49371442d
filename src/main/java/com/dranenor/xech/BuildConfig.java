package com.dranenor.xech;

/*
 * Build time constants.
 */
public final class BuildConfig
{
	public static final boolean	DEBUG	= true;
}
