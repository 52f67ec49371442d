/*
 * Maps a TelephonyManager phone-type constant to a display name (CDMA, GSM, None, or Unknown for
 * any other value). The mapping goes through an implementation chosen once at class load by
 * whether the device is at API level 8 (FROYO) or above.
 */
package com.dranenor.compatibility;

import android.os.Build;
import android.telephony.TelephonyManager;

public class TelephonyManagerWrapper 
{
	private static TelephonyManagerInterface sWrap = null;
	static
	{
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) 
		{
			sWrap = new TelephonyManagerWrapperMain();    	
		}
		else
		{
			sWrap = new TelephonyManagerWrapperPre8();    	
		}
	}
	
	public static String phoneType(int phoneType)
	{
		return sWrap.phoneType(phoneType);
	} 
	
	private interface TelephonyManagerInterface
	{
		public String phoneType(int phoneType);
	}
	
	//////////////////////  Main  //////////////////////////
	private static class TelephonyManagerWrapperMain implements TelephonyManagerInterface
	{		
		/**
		 * Any unmatched value, for example a type constant added in a later platform release,
		 * falls through to Unknown.
		 */
		public String phoneType(int phoneType) 
		{
			String ret;
			switch (phoneType)
			{
			case TelephonyManager.PHONE_TYPE_CDMA:
				ret = "CDMA";
				break;
			case TelephonyManager.PHONE_TYPE_GSM:
				ret = "GSM";
				break;
			case TelephonyManager.PHONE_TYPE_NONE:
				ret = "None";
				break;
			default:
				ret = "Unknown";
			}
	        
	        return ret;
		};
	} 
	
	//////////////////////  Pre8  //////////////////////////
	private static class TelephonyManagerWrapperPre8 implements TelephonyManagerInterface
	{		
		/**
		 * Gives the same mapping as the main implementation; both must be edited together to keep
		 * the names consistent across API levels.
		 */
		public String phoneType(int phoneType) 
		{
			String ret;
			switch (phoneType)
			{
			case TelephonyManager.PHONE_TYPE_CDMA:
				ret = "CDMA";
				break;
			case TelephonyManager.PHONE_TYPE_GSM:
				ret = "GSM";
				break;
			case TelephonyManager.PHONE_TYPE_NONE:
				ret = "None";
				break;
			default:
				ret = "Unknown";
			}
	        
	        return ret;
		};
	} 
	
}
