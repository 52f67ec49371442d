/*
 * Exposes several android.os.Build fields through static methods, choosing once between an
 * implementation that reads the real fields on API level 8 (FROYO) and above and one that returns
 * null for each field on older releases.
 */
package com.dranenor.compatibility;

import android.os.Build;

public class BuildWrapper 
{

	private static BuildWrapperInterface sWrap = null;
	/**
	 * Runs once at class load, so sWrap is set before any static accessor can run, and the class
	 * that reads newer Build fields is only instantiated on devices that have them.
	 */
	static
	{
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) 
		{
			sWrap = new BuildWrapperMain();    	
		}
		else
		{
			sWrap = new BuildWrapperPre8();    	
		}
	}	
	
	public static String HARDWARE()
	{ 
		return sWrap.HARDWARE();
	}

	public static String UNKNOWN()
	{ 
		return sWrap.UNKNOWN();
	}

	public static String RADIO()
	{ 
		return sWrap.RADIO();
	}
	public static String CPU_ABI2()
	{ 
		return sWrap.CPU_ABI2();
	}
	public static String BOOTLOADER()
	{ 
		return sWrap.BOOTLOADER();
	}

	private static class BuildWrapperMain implements BuildWrapperInterface
	{
		@Override
		public String HARDWARE() { return Build.HARDWARE; }
		@Override
		public String UNKNOWN() { return Build.UNKNOWN; }
		@Override
		public String RADIO() { return Build.RADIO; }	
		@Override
		public String CPU_ABI2() { return Build.CPU_ABI2; }	
		@Override
		public String BOOTLOADER() { return Build.BOOTLOADER; }		

	}
	/**
	 * Every accessor here returns null, so callers on pre-FROYO devices must handle null.
	 */
	private static class BuildWrapperPre8 implements BuildWrapperInterface
	{
		@Override
		public String HARDWARE() { return null; }
		@Override
		public String UNKNOWN() { return null; }
		@Override
		public String RADIO() { return null; }
		@Override
		public String CPU_ABI2() { return null; }	
		@Override
		public String BOOTLOADER() { return null; }			
	}
	
}
