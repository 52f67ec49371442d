/*
 * Talks to the EULA web service: a GET asks whether the EULA was accepted, a PUT records
 * acceptance and a DELETE revokes it, all on one URL built from EULA_CHECK_URL and a language
 * code. Each request method stores the caller's delegate in one shared field, starts an
 * HttpAsyncTask and returns at once; the task's success or failure callback later reports through
 * that field. A second call made before an earlier one finishes replaces the delegate, so both
 * results go to the newer one.
 */
package com.dranenor.xech;

import com.dranenor.zwanooutils.HttpAsyncTask;
import com.dranenor.zwanooutils.HttpAsyncTaskDelegate;

import java.util.Locale;

public class EulaCheck
{
	public static final String		LOGTAG			= EulaCheck.class.getSimpleName();
	
	/*************************************************************************
	 Desc: Used both to check the eula status of the device and to send the
	 server its updated eula status. The host comes from the system property
	 eula.host, which defaults to the EULA server's address.
	 *************************************************************************/
	public static final String		EULA_HOST		= System.getProperty("eula.host", "203.0.113.10");
	/**
	 * The %s is filled by countryCode(), giving a path ending in lan=EN or lan=IT; check, accept
	 * and revoke differ only by HTTP method.
	 */
	public static final String		EULA_CHECK_URL	= "http://" + EULA_HOST + "/speedtest/eula/accept/lan=%s";
	/**
	 * Page showing the EULA text, filled the same way by showUrl().
	 */
	public static final String		EULA_SHOW_URL	= "http://" + EULA_HOST + "/speedtest/eula/lan=%s";
	
	/**
	 * Written by every request method and read by the task callbacks; while null, the callbacks
	 * report nothing.
	 */
	private EulaCheckDelegate		mDelegate		= null;
	
	/**
	 * In each callback the first flag tells whether an HTTP response arrived and the second the
	 * outcome; a failed request reports false, false.
	 */
	public interface EulaCheckDelegate
	{
		public void eulaCheckComplete(EulaCheck eulaCheck, boolean receivedResponse, boolean eulaExists);
		public void eulaCheckAcceptComplete(EulaCheck eulaCheck, boolean sendSuccess, boolean eulaTransmitSuccess);
		public void eulaCheckRevokeComplete(EulaCheck eulaCheck, boolean sendSuccess, boolean eulaRemoveSuccess);
	}
	
	/*************************************************************************
	 Desc: Asks the server whether the eula has been accepted. The response
	 content is checked for "accepted".
	 *************************************************************************/
	public void checkEula(EulaCheckDelegate delegate)
	{
		final String url = String.format(EULA_CHECK_URL, countryCode());
		final String method = "GET";
		
		mDelegate = delegate;
		
		HttpAsyncTask httpAsync = new HttpAsyncTask(url, method);
		// Ten-second connection and socket timeouts are set only for this GET.
		httpAsync.setConnectionTimeout(10000);
		httpAsync.setSocketTimeout(10000);
		httpAsync.setDelegate(new HttpAsyncTaskDelegate() {

			public void onHttpAsyncTaskSuccess(HttpAsyncTask httpRequest, String responseContent)
			{
				if (mDelegate != null)
				{
					// Any body containing "accepted" in any letter case counts, for example
					// "ACCEPTED" or "Accepted: yes"; a null body counts as false.
					boolean eulaAccepted = (responseContent != null && responseContent.toLowerCase().contains("accepted"));
					mDelegate.eulaCheckComplete(EulaCheck.this, true, eulaAccepted);
				}
			}

			public void onHttpAsyncTaskFail(HttpAsyncTask httpRequest, Throwable throwable)
			{
				if (mDelegate != null)
					mDelegate.eulaCheckComplete(EulaCheck.this, false, false);
			}

			public void onHttpAsyncTaskComplete(HttpAsyncTask httpRequest)
			{
			}
		});
		
		/*
		 * Start the request.
		 */
		httpAsync.execute();
	} // method
	
	/*************************************************************************
	 Desc: Tells the server that the eula has been accepted. A 201 response
	 means the acceptance was stored.
	 *************************************************************************/
	public void checkEulaAccept(EulaCheckDelegate delegate)
	{
		final String url = String.format(EULA_CHECK_URL, countryCode());
		final String method = "PUT";
		
		mDelegate = delegate;
		
		final HttpAsyncTask httpAsync = new HttpAsyncTask(url, method);
		httpAsync.setDelegate(new HttpAsyncTaskDelegate() {

			public void onHttpAsyncTaskSuccess(HttpAsyncTask httpRequest, String responseContent)
			{
				if (mDelegate != null && httpRequest != null)
				{
					// Success means a response arrived; acceptance counts as stored only for
					// status 201, so a 200 reply gives sendSuccess true but eulaTransmitSuccess
					// false.
					boolean eulaSuccessfullySet = (httpRequest.getResponseStatusCode() == 201);
					mDelegate.eulaCheckAcceptComplete(EulaCheck.this, true, eulaSuccessfullySet);
				}
			}

			public void onHttpAsyncTaskFail(HttpAsyncTask httpRequest, Throwable throwable)
			{
				if (mDelegate != null)
					mDelegate.eulaCheckAcceptComplete(EulaCheck.this, false, false);
			}

			public void onHttpAsyncTaskComplete(HttpAsyncTask httpRequest)
			{
			}
		});
		
		/*
		 * Start the request.
		 */
		httpAsync.execute();
	} // method
	
	/**
	 * Same flow as checkEulaAccept, but a DELETE whose removal counts as done only on status 202.
	 */
	public void checkEulaRevoke(EulaCheckDelegate delegate)
	{
		final String url = String.format(EULA_CHECK_URL, countryCode());
		final String method = "DELETE";
		
		mDelegate = delegate;
		
		HttpAsyncTask httpAsync = new HttpAsyncTask(url, method);
		httpAsync.setDelegate(new HttpAsyncTaskDelegate() {

			public void onHttpAsyncTaskSuccess(HttpAsyncTask httpRequest, String responseContent)
			{
				if (mDelegate != null && httpRequest != null)
				{
					boolean eulaSuccessfullyRevoked = (httpRequest.getResponseStatusCode() == 202);
					mDelegate.eulaCheckRevokeComplete(EulaCheck.this, true, eulaSuccessfullyRevoked);
				}
			}

			public void onHttpAsyncTaskFail(HttpAsyncTask httpRequest, Throwable throwable)
			{
				if (mDelegate != null)
					mDelegate.eulaCheckRevokeComplete(EulaCheck.this, false, false);
			}

			public void onHttpAsyncTaskComplete(HttpAsyncTask httpRequest)
			{
			}
		});
		
		/*
		 * Start the request.
		 */
		httpAsync.execute();
	} // method
	
	/**
	 * 
	 * @return "IT" for Italian, otherwise "EN".
	 */
	public static String countryCode()
	{
		/*
		 * Get the language code, but default to english.
		 */
		Locale l = Locale.getDefault();
		if (l != null)
		{
			// getISO3Language gives a three-letter code, so an Italian locale matches "ita" in any
			// case; every other language, and a null locale, maps to EN.
			if (l.getISO3Language() != null && l.getISO3Language().equalsIgnoreCase("ita"))
				return "IT";
		}
		return "EN";
	}
	
	public static String showUrl()
	{
		return String.format(EULA_SHOW_URL, countryCode());
	}
}
