/*
 * Gives callers one shared SignalStrengthInterface, picked once at class load by API level, for
 * reading the latest cellular signal values. On ECLAIR_MR1 (API 7) and above, startListening
 * registers a PhoneStateListener whose callback caches each SignalStrength it is given, and the
 * getters read from that cached object. stopListener unregisters the listener and drops the cache.
 * Below that level a stub logs a warning on start and reports zero for every reading. Readings
 * only mean something after startListening, and every getter returns 0 while not listening or
 * before the first update arrives.
 */
package com.dranenor.compatibility;

import android.content.Context;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.dranenor.speedtestengine.SpeedTestEngine;

public class SignalStrengthWrapper 
{
	public static final String LOGTAG = "SignalStrengthWrapper";
	
	private static SignalStrengthInterface sWrap = null;
	static
	{
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR_MR1) 
		{
			sWrap = new SignalStrengthWrapperMain();    	
		}
		else
		{
			sWrap = new SignalStrengthWrapperPre7();    	
		}
	}	

	/**
	 * All callers get the same instance and so share its listener and cached reading; one caller's
	 * stopListener ends readings for all of them.
	 */
	public static SignalStrengthInterface getInterface() { return sWrap; }
	
	public interface SignalStrengthInterface
	{
		public void startListening(Context context);
		public void stopListener(Context context);
		
		public int getCurrentCdmaDbm();
		public int getCurrentCdmaEcio();
		public int getCurrentEbdoDbm();
		public int getCurrentEvdoEcio();
		public int getCurrentEvdoSnr();
		public int getCurrentGsmBitErrorRate();
		public int getCurrentGsmSignalStrength();
	
		public boolean isEnabled();
		public boolean isLibraryAvailable();
	}
	
	static class SignalStrengthWrapperMain implements SignalStrengthInterface
	{
		/**
		 * Latest snapshot from the callback; it stays null until the first
		 * onSignalStrengthsChanged after registration, which is why each getter checks it.
		 */
		SignalStrength mSignalStrength = null;
		private TelephonyManager mTelephonyManager = null; 
		private PhoneStateListener mPhoneState = null;
		
		/**
		 * True only after listen() succeeded; stopListener checks it, so calling stop without a
		 * successful start does nothing.
		 */
		private boolean mIsListening = false;
		
		private SignalStrengthWrapperMain() { }
		
		@Override
		public boolean isLibraryAvailable() { return true; }
		
		@Override
		public void startListening(Context context)
		{
			// A listener from an earlier call is unregistered before it is replaced.
			stopListener(context);
			try
			{
				mPhoneState = new PhoneStateListener()
				{
					@Override
					public void onSignalStrengthsChanged(SignalStrength signalStrength) 
					{
						// Stores each new object the platform delivers; a repeat of the same
						// reference is left as it is.
						if (mSignalStrength != signalStrength)
						{
							mSignalStrength = signalStrength;
						}
					}
				};
	
				mTelephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
				// If the service lookup yields null, mIsListening stays false and the getters keep
				// returning 0.
				if (mTelephonyManager != null)
				{
					mTelephonyManager.listen(mPhoneState,
							PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
					mIsListening = true;
				}
			}
			catch (Exception ex)
			{
				SpeedTestEngine.getInstance().getLogger().e(LOGTAG, "Error listening for signal changed", ex);
				// Any failure while building or registering the listener resets all state, leaving
				// the instance as if it had never started.
				mIsListening = false;
				mTelephonyManager = null;
				mPhoneState = null;
				mSignalStrength = null;
			}
		} 
		@Override
		public void stopListener(Context context)
		{
			if (mIsListening)
			{
				// Cleared before unregistering, so the instance ends up stopped even if the listen
				// call throws.
				mIsListening = false;
				try
				{
					if (mTelephonyManager != null)
					{
						mTelephonyManager.listen(mPhoneState, 
								PhoneStateListener.LISTEN_NONE);		
					}
					mPhoneState = null;
					mTelephonyManager = null;
					mSignalStrength = null;
				}
				catch (Exception ex)
				{
					SpeedTestEngine.getInstance().getLogger().e(LOGTAG, "Error listening for signal changed", ex);
					mIsListening = false;
					mTelephonyManager = null;
					mPhoneState = null;
					mSignalStrength = null;
				}
			}
		}

		@Override
		public int getCurrentCdmaDbm()
		{
			// 0 is the fallback both before the first callback and when not listening, so a real
			// reading of 0 cannot be told apart from no data.
			int ret = 0;
			if (mIsListening && mSignalStrength != null)
			{
				ret = mSignalStrength.getCdmaDbm();				
			}
			
			return ret;
		}
		
		@Override
		public int getCurrentCdmaEcio()
		{
			int ret = 0;
			if (mIsListening && mSignalStrength != null)
			{
				ret = mSignalStrength.getCdmaEcio();
			}

			return ret;
		}
		
		@Override
		public int getCurrentEbdoDbm()
		{
			int ret = 0;
			if (mIsListening && mSignalStrength != null)
			{
				ret = mSignalStrength.getEvdoDbm();
			}

			return ret;
		}
		
		@Override
		public int getCurrentEvdoEcio() 
		{
			int ret = 0;
			if (mIsListening && mSignalStrength != null)
			{
				ret = mSignalStrength.getEvdoEcio();
			}

			return ret;
		}

		@Override
		public int getCurrentEvdoSnr()
		{
			int ret = 0;
			if (mIsListening && mSignalStrength != null)
			{
				ret = mSignalStrength.getEvdoSnr();
			}

			return ret;
		}
		
		@Override
		public int getCurrentGsmBitErrorRate()
		{
			int ret = 0;
			if (mIsListening && mSignalStrength != null)
			{
				ret = mSignalStrength.getGsmBitErrorRate();
			}

			return ret;
		}
		
		@Override
		public int getCurrentGsmSignalStrength()
		{
			int ret = 0;
			if (mIsListening && mSignalStrength != null)
			{
				ret = mSignalStrength.getGsmSignalStrength();
			}
			
			return ret;
		}

		@Override
		public boolean isEnabled()
		{
			return mIsListening;
		}
	}
	
	/**
	 * Used below API 7: it reports the library as unavailable, never enabled, and every reading as
	 * 0.
	 */
	private static class SignalStrengthWrapperPre7 implements SignalStrengthInterface
	{
		public void startListening(Context context) 
		{
			SpeedTestEngine.getInstance().getLogger().w(LOGTAG, "Library not available for listening to signal strength change");
		}
		public void stopListener(Context context) { }
		
		public int getCurrentCdmaDbm() { return 0; };
		public int getCurrentCdmaEcio() { return 0; };
		public int getCurrentEbdoDbm() { return 0; };
		public int getCurrentEvdoEcio() { return 0; };
		public int getCurrentEvdoSnr() { return 0; };
		public int getCurrentGsmBitErrorRate() { return 0; };
		public int getCurrentGsmSignalStrength() { return 0; };
		
		public boolean isEnabled() { return false; }
		
		@Override
		public boolean isLibraryAvailable() { return false; }
	}	
}
