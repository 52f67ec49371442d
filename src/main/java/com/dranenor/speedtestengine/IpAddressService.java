package com.dranenor.speedtestengine;

import android.util.Log;

import com.dranenor.zwanooutils.HttpAsyncTask;
import com.dranenor.zwanooutils.HttpAsyncTaskDelegate;

import java.net.URLDecoder;
import java.util.UUID;

/**
 * Fetches the client's IP address, location and ISP, then reports success or failure to one
 * delegate.
 */
public class IpAddressService {
	
	public static final String LOGTAG = "IpAddressService";
	public static final String DEFAULT_FEED_URL = "http://api.example/api/ipaddress.php"; 
	
	/** Parser instance */
	private IpAddressServiceParse mParser = null;
	/** Delegates get notified on success and failure of the ipaddress process. */
	private IpAddressServiceDelegate mDelegate = null;
	/** Url of the feed service */
	private String mFeedUrl = null;
	/** Last error registered by the service. */
	private IpAddressServiceError mErrorType = IpAddressServiceError.None;
	
	/**
	 * Default c'tor. 
	 */
	public IpAddressService() {
		mFeedUrl = DEFAULT_FEED_URL;
	}
	
	/**
	 * C'tor with url 
	 * 
	 * @param feedUrl
	 */
	public IpAddressService(String feedUrl) {
		mFeedUrl = feedUrl;
	}

	/**
	 * Gets ipaddress parser instance.
	 * 
	 * @return
	 */
	public IpAddressServiceParse getParser() {
		if (null == this.mParser) {
			this.mParser = new IpAddressServiceParse();
		}
		
		return this.mParser;
	}
	
	/**
	 * Sets the ipaddress parser instance - can be a derived instance.
	 * 
	 * @param parser
	 */
	public void setParser(IpAddressServiceParse parser) {
		mParser = parser;
	}

	/**
	 * Fetches error type
	 * 
	 * @return
	 */
	public IpAddressServiceError getErrorType() {
		return mErrorType;
	}
	
	/**
	 * Starts the service process - async. 
	 * 
	 * @param delegate
	 */
	public void start(IpAddressServiceDelegate delegate) {
		
		// Index delegate
		mDelegate = delegate;
		// Clear error
		mErrorType = IpAddressServiceError.None;
		
		boolean urlhasParams = mFeedUrl.contains("?");
		// A random UUID query parameter makes each request URL unique, which avoids cached
		// responses. The existing query decides between "&" and "?".
		String httpPath = String.format("%s%sornd=%s", this.mFeedUrl, urlhasParams ? "&" : "?", UUID.randomUUID().toString());
		
		// Create the async task to fetch the ip address information.
		HttpAsyncTask httpRequest = new HttpAsyncTask(httpPath, "GET");
		httpRequest.setDelegate(new HttpAsyncTaskDelegate() {
			@Override
			public void onHttpAsyncTaskSuccess(HttpAsyncTask httpRequest, String result) {
				// Set the default result to failure
				boolean success = false;
				try {
					// Parse the response
					getParser().parse(result);
					// Clear any previous error
					mErrorType = IpAddressServiceError.None;
					// Set successful
					success = true;
				}
				catch (IpAddressServiceParse.IpAddressServerParseException ex) {
					mErrorType = IpAddressServiceError.Parse;
					Log.e(LOGTAG,  "Failed to parse response", ex);
				}
				// Unknown exception type
				catch (Exception ex) {
					mErrorType = IpAddressServiceError.Unknown;
					Log.e(LOGTAG,  "Failed to parse response", ex);
				}
				
				// Success?
				if (null != mDelegate) {
					if (success) {
						mDelegate.ipAddressServiceSuccess(IpAddressService.this);
					}
					else {
						mDelegate.ipAddressServiceFailed(IpAddressService.this);
					}
				}
			}
			
			@Override
			public void onHttpAsyncTaskFail(HttpAsyncTask httpRequest,
					Throwable error) {
				mErrorType = IpAddressServiceError.Network;
				if (null != mDelegate) {
					mDelegate.ipAddressServiceFailed(IpAddressService.this);
				}
			}
			
			@Override
			public void onHttpAsyncTaskComplete(HttpAsyncTask httpRequest) {
				// Nop - success or fail processed in either of the previous methods
			}
		});
		
		httpRequest.execute();
	}

	/**
	 * Class define IpAddressService error types
	 */
	public enum IpAddressServiceError {
		None,
		Unknown,
		Network,
		Parse
	}
	
	/**
	 * Interface to delegand ipaddress service event handling.
	 */
	public interface IpAddressServiceDelegate {
		void ipAddressServiceSuccess(IpAddressService service);
		void ipAddressServiceFailed(IpAddressService service);
	}
	
	/**
	 * Internal ipaddress parse class to handle the responses from the service. 
	 *
	 */
	public class IpAddressServiceParse {
		
		/** Ipaddress of the client */
		private String mIpAddress = null;
		/** Latitude of the client */
		private double mLatitude = 0.0;
		/** Longitude of the client */
		private double mLongitude = 0.0;
		/** ISP of the client */
		private String mIsp = null;
		/** Flag to indicate the parsing of the response. */
		private boolean mParsed = false;
		
		public IpAddressServiceParse() {}
		
		public IpAddressServiceParse(String responseText) throws IpAddressServerParseException {
			parse(responseText);
		}
		
		public void parse(String responseText) throws IpAddressServerParseException {
			
			// Cleared first, so an empty or failed parse leaves isParsed false while fields from
			// earlier parses keep their values; either one throws.
			mParsed = false;
			
			// Empty response?
			if (null == responseText || responseText.length() <= 0) { throw new IpAddressServerParseException(); }
			
			try {
				
				// Split on ampersands
				String[] subStrings = responseText.split("&");
				
				for (String subString : subStrings) {
					// Split on equals
					String[] keyValues = subString.split("=");
					
					// Do we have two results?
					if (keyValues.length == 2) {
						
						// Split the text, first value is the key, the second is the value.
						String key = keyValues[0];
						// Values are URL-decoded, so "%20" becomes a space; keys are compared as
						// sent.
						String value = URLDecoder.decode(keyValues[1]);
						
						// Switch on the key
						if ("ip_address".equals(key)) {
							mIpAddress = value;
						}
						else if ("lat".equals(key)) {
							mLatitude = Double.parseDouble(value);
						}
						else if ("lon".equals(key)) {
							mLongitude = Double.parseDouble(value);
						}
						else if ("isp".equals(key)) {
							mIsp = value;
						}
					}
				}
				
				// Reached only if every recognised value decoded and parsed; a bad number aborts
				// the rest of the string.
				mParsed = true;
			
			}
			catch (Exception ex) {
				Log.e(LOGTAG, "Failed to parse", ex);
				throw new IpAddressServerParseException();
			}
		}
		
		public String getIpAddress() {
			return mIpAddress;
		}
		
		public double getLatitude() {
			return mLatitude;
		}
		
		public double getLongitude() {
			return mLongitude;
		}
		
		public String getIsp() {
			return mIsp;
		}
		
		public boolean isParsed() {
			return mParsed;
		}
		
		/**
		 * Inner exception classes
		 */
		public class IpAddressServerParseException extends Exception {
			private static final long serialVersionUID = 5282164698244868790L;
		}
	}
}
