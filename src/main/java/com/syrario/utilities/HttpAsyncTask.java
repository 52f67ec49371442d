/*
 * Runs one HTTP GET or form-encoded POST on a background thread and reports the outcome to a
 * delegate on the UI thread. doInBackground builds a fresh client, optionally registers an
 * all-trusting https scheme, executes the request and records either success or the last exception
 * in fields. onPostExecute reads those fields, keeps the response text and calls the delegate's
 * success or fail callback, then complete. onPreExecute clears the result fields, and
 * setIgnoreNontrustedCert should be called before execute so doInBackground sees it.
 */
package com.syrario.utilities;

import android.os.AsyncTask;
import android.util.Log;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpAsyncTask extends AsyncTask<Void, Integer, String> {
	public static final String LOGTAG = "HttpAsyncTask";

	private HttpAsyncTaskDelegate mHttpAsyncTaskDelegate = null;
	private boolean mSuccess = false;
	private String mResponseText = null;
	private boolean mIgnoreNontrustedCert = false;
	private Exception mLastException = null;
	private String mHttpMethod = "GET";
	private String mUrl = null;
	private List<NameValuePair> mPostData = null;

	/**
	 * No form body is kept; any method other than "post" (case-insensitive) is sent as GET.
	 */
	public HttpAsyncTask(String url, String httpMethod) {
		mUrl = url;
		mHttpMethod = httpMethod;
		mPostData = null;
	}

	/**
	 * postData is only sent when httpMethod equals "post" ignoring case; for a GET it is stored
	 * but never used.
	 */
	public HttpAsyncTask(String url, String httpMethod,
			List<NameValuePair> postData) {
		mUrl = url;
		mHttpMethod = httpMethod;

		mPostData = postData;
	}

	@Override
	protected String doInBackground(Void... params) {
		String result = null;
		// Cleared so an exception from an earlier run is not reported for this one.
		mLastException = null;
		DefaultHttpClient httpClient = null;

		try {
			// Create Request to server and get response
			httpClient = new DefaultHttpClient();

			if (mIgnoreNontrustedCert) {
				// The all-trusting scheme is only registered for https URLs; plain http URLs skip
				// it even when the flag is set.
				if (mUrl.startsWith("https://")) {
					installAllTrustingManager(httpClient);
				}
			}

			HttpUriRequest httpRequest = null;

			if (mHttpMethod.equalsIgnoreCase("post")) {
				httpRequest = new HttpPost(mUrl);
				if (mPostData != null) {
					((HttpPost) httpRequest).setEntity(new UrlEncodedFormEntity(
							mPostData, "UTF-8"));
				}
			} else {
				httpRequest = new HttpGet(mUrl);
			}

			// Execute HTTP request
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			// BasicResponseHandler returns the body as a string and throws for status codes of 300
			// or above, so such responses land in the catch block with mSuccess still false.
			result = httpClient.execute(httpRequest, responseHandler);

			mSuccess = true;
		} catch (Exception e) {
			// String.valueOf turns a null exception message into the text "null" before logging.
			Log.e(LOGTAG, String.valueOf(e.getMessage()));
			mLastException = e;
		} finally {
			// Shuts down this run's client and its connections; every run builds a new client.
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}

		return result;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(String result) {
		// The response text is only updated on success, so after a failure getResponseText stays
		// null from onPreExecute.
		if (mSuccess) {
			mResponseText = result;
		}

		if (mHttpAsyncTaskDelegate != null) {
			try {
				// A null body counts as failure even when mSuccess is true; with no stored
				// exception it is reported as "Unknown error".
				if (!mSuccess || result == null || mLastException != null) {
					if (mLastException == null) {
						mLastException = new Exception("Unknown error");
					}
					// Throwing sends every failure into the catch below, so OnHttpAsyncTaskFail
					// receives either the stored exception or the generated one.
					throw mLastException;
				}
				// If the delegate's success handler throws, that exception also reaches
				// OnHttpAsyncTaskFail.
				mHttpAsyncTaskDelegate.OnHttpAsyncTaskSuccess(result);
			} catch (Exception e) {
				Log.e(LOGTAG, String.valueOf(e.getMessage()));
				mHttpAsyncTaskDelegate.OnHttpAsyncTaskFail(e);
			}

			// Runs after either the success or the fail callback, once per run, whenever a
			// delegate is set.
			mHttpAsyncTaskDelegate.OnHttpAsyncTaskComplete();
		}

		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		mSuccess = false;
		mResponseText = null;
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	public void setDelegate(HttpAsyncTaskDelegate postComplete) {
		mHttpAsyncTaskDelegate = postComplete;
	}

	public HttpAsyncTaskDelegate getDelegate() {
		return mHttpAsyncTaskDelegate;
	}

	public boolean getSuccess() {
		return mSuccess;
	}

	public String getResponseText() {
		return mResponseText;
	}

	public void setIgnoreNontrustedCert(boolean ignoreNontrustedCert) {
		mIgnoreNontrustedCert = ignoreNontrustedCert;
	};

	/**
	 * Registers an https scheme on port 443 backed by TrustAllSSLSocketFactory; only this run's
	 * client is affected.
	 */
	private void installAllTrustingManager(DefaultHttpClient httpClient) {
		Log.v(LOGTAG, "Installing All Trusting Cert Manager!");
		TrustAllSSLSocketFactory tas = null;
		try {
			tas = new TrustAllSSLSocketFactory();
		} catch (KeyManagementException e1) {
			e1.printStackTrace();
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		} catch (KeyStoreException e1) {
			e1.printStackTrace();
		} catch (UnrecoverableKeyException e1) {
			e1.printStackTrace();
		}

		Scheme sch = new Scheme("https", tas, 443);
		httpClient.getConnectionManager().getSchemeRegistry().register(sch);
	}
}
