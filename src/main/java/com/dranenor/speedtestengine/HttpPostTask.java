package com.dranenor.speedtestengine;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Posts URL-encoded form data off the main thread, then hands the response to the completion
 * handler and runnable on the UI thread.
 */
public class HttpPostTask extends AsyncTask<Void, Integer, String> {
	
	public static final String LOGTAG = "HttpPostTask";
	
	/** Delegate used by this class to dispatch events. */
	protected HttpPostTaskComplete mPostComplete = null;
	/** Generic runnable that can be passed to this class for execution at completion */
	protected Runnable mPostCompleteRunnable = null;
	/** Indicates successful completion of the task. */
	protected boolean mSuccess = false;
	/** Response text on successul completion */
	protected String mResponseText = null;
	/** Flag for servers with nontrusted certificates; the platform's certificate validation still applies */
	protected boolean mIgnoreNontrustedCert = false;
	/** URL to be used for posted data */
	protected String mUrl = null;
	/** List of post data, cannot include a byte array */
	protected List<NameValuePair> mPostData = null;
	
	/**
	 * Constructor. 
	 * 
	 * @param url The URL to send the data to.
	 * @param postData A List of NameValuePair objects to be sent as post data.
	 */
	public HttpPostTask(String url, List<NameValuePair> postData) {
		mUrl = url;
		mPostData = postData;
	}
	
	/**
	 * Public method to execute the HTTP Request. 
	 */
	@Override
	protected String doInBackground(Void... params) {
		String ret = null;
		DefaultHttpClient client = null;
		
		try {
			client = new DefaultHttpClient();
			// The registration only applies to https URLs; plain http requests skip it.
			if (this.mIgnoreNontrustedCert && this.mUrl.startsWith("https://")) {
				installDefaultSslSocketFactory(client);
			}
			HttpPost httpPost = new HttpPost(this.mUrl);
			// Form data is encoded as UTF-8; a null list makes the entity constructor fail and the
			// task ends unsuccessful.
			httpPost.setEntity(new UrlEncodedFormEntity(this.mPostData, "UTF-8"));
						
            // Reads the entity content back just for the debug log; this relies on the form entity
            // giving a fresh stream on each call.
            if(SpeedTestEngine.getInstance().isDebug()) Log.v(LOGTAG, String.format("Http Post Task: %s", convertStreamToString(httpPost.getEntity().getContent())));
			ResponseHandler <String> responseHandler = new BasicResponseHandler();
			// BasicResponseHandler throws on a status of 300 or above, so mSuccess is set only for
			// 2xx responses with the body returned.
			ret = client.execute(httpPost, responseHandler);
			mSuccess = true;
		}
		catch (Exception ex) {
			// Any failure ends here, ret stays null and mSuccess stays false.
			Log.e(LOGTAG, ex.getMessage());
		}
		finally {
			if (null != client) {
				// Shut down in finally so connections are released whether or not the post
				// succeeded.
				client.getConnectionManager().shutdown();
			}
		}
		
		return ret;
	}
	
    /**
     * Reads the stream as UTF-8 lines, adding a newline after each, so "a\r\nb" becomes "a\nb\n".
     * Always closes the stream; null gives "".
     */
    public String convertStreamToString(InputStream is) throws IOException {
        if (is != null) {
            StringBuilder sb = new StringBuilder();
            String line;
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
            } finally {
                is.close();
            }
            return sb.toString();
        } else {        
            return "";
        }
    }
	
	/**
	 * TODO: Support cancellation
	 */
	@Override
	protected void onCancelled() {
		super.onCancelled();
	}
	
	@Override
	protected void onPostExecute(String result) {
		
		// The response text is kept only on success, so a failed post leaves it null.
		if (mSuccess) {
			mResponseText = result;
		}
		
		// Service Complete?
		if (null != this.mPostComplete) {
			
			// The body is parsed as an integer result; a non-numeric body is logged and mResult
			// keeps its previous value, -1 by default.
			if (null != result) {
				try {
					this.mPostComplete.mResult = Integer.parseInt(result);
				}
				catch (Exception ex) {
					Log.e(LOGTAG, ex.getMessage());
				}
			}
			
			// The handler runs even on failure, so it must check getSuccess or the result itself.
			this.mPostComplete.run();
		}
		
		// Post Complete Runnable
		if (null != this.mPostCompleteRunnable) {
			this.mPostCompleteRunnable.run();
		}
		
		super.onPostExecute(result);
	}
	
	@Override
	protected void onPreExecute() {
		// Reset before each run so stale state from an earlier execution never shows.
		mSuccess = false;
		mResponseText = null;
		super.onPreExecute();
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}
	
	/**
	 * Public HttpPostTaskComplete setter to allow the caller access to the results of the http post task.
	 * 
	 * @param postComplete - Set the post completion handler  
	 */
	public void setPostComplete(HttpPostTaskComplete postComplete) {
		this.mPostComplete = postComplete;
	}
	
	/**
	 * Public HttpPostTaskComplete getter. Allows the caller to verify result. 
	 */
	public HttpPostTaskComplete getPostComplete() {
		return mPostComplete;
	}
	
	/**
	 * Returns the success of the task. 
	 */
	public boolean getSuccess() {
		return mSuccess;
	}
	
	/**
	 * Returns the response text
	 */
	public String getResponseText() {
		return mResponseText;
	}

	/**
	 * Public Runnable setter 
	 * 
	 * @param runnable
	 */
	public void setPostCompleteRunnable(Runnable runnable) {
		mPostCompleteRunnable = runnable;
	}

	public void setIgnoreNontrustedCert(boolean ignore) {
		mIgnoreNontrustedCert = ignore;
	}
	
	/**
	 * Registers the default SSL factory for port 443; certificate checks stay as the platform does
	 * them.
	 */
	private void installDefaultSslSocketFactory(DefaultHttpClient client) {
		
        if(SpeedTestEngine.getInstance().isDebug()) Log.v(LOGTAG, "Installing default SSL socket factory");

		SSLSocketFactory sslsf = SSLSocketFactory.getSocketFactory();
		
		Scheme sch = new Scheme("https", sslsf, 443); 
		client.getConnectionManager().getSchemeRegistry().register(sch);  	
	}
}
