package com.dranenor.speedtestengine;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Downloads and parses a server list from the URL in params[0] off the UI thread and reports a
 * Boolean result to the post-execute object.
 */
public class RetrieveServerListTask extends AsyncTask<String, Integer, Boolean> {
	private static final String LOGTAG = "RetrieveServerListTask";
	
	private boolean mRemoveAllServersFirstExplicitlySet = false;
	protected boolean mRemoveAllServersFirst = true;
	
	protected Context mContext = null;
	
	protected Runnable mPreExecute = null;
	protected RetrieveServerListTaskComplete mPostExecute = null;
	
	protected boolean mIgnoreServers = false;
	
	protected Exception mLastException = null;
	
	protected boolean mCustomClientFeed = false;
	
	private boolean mParseLocation = true;
	
	@Override
	protected void onPreExecute() {
		if (mPreExecute != null)
			mPreExecute.run();
		
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		boolean success = true;		
		
		XmlConfigHandler xch = new XmlConfigHandler();
		try {
			if (SpeedTestEngine.getInstance().isDebug())
				Log.v(LOGTAG, String.format("Running server update: %s", params[0]));
			
			// Options are copied into the handler before parse so they apply to this run only.
			xch.mRemoveAllServersFirst = mRemoveAllServersFirst;
			xch.setIgnoreServers(mIgnoreServers);
			xch.setCustomClientFeed(mCustomClientFeed);
			xch.setParseLocation(mParseLocation);
			
			xch.parse(mContext, new URL(params[0]));
			// A parse that returns normally can still report failure through isFailed.
			success = !xch.isFailed();
		} catch (MalformedURLException ex) {
			success = false;
			mLastException = ex;
		} catch (Exception ex) {
			success = false;
			mLastException = ex;
		}
		
		return success;
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		// Nothing so far
	}
	
	/**
	 * Runs on the UI thread after doInBackground, so callbacks here may touch UI state.
	 */
	protected void onPostExecute(Boolean result) {
		if (SpeedTestEngine.getInstance().isDebug())
			Log.v(LOGTAG, String.format("RetrieveServerListTask complete: Success=%s", result ? "Yes" : "No"));
		
		// If we couldn't read the XML and there was an exception
		if (!result && mLastException != null) {
			// Unless the server list was to be replaced, the existing list is kept and this counts as a success
			result = !mRemoveAllServersFirst;
			
			// If there is a message, display it to the log
			if (mLastException.getMessage() != null) {
				Log.e(LOGTAG, mLastException.getMessage(), mLastException);
			} else {
				Log.e(LOGTAG, "Unknown error occured", mLastException);
			}
		}
				
		
		if (mPostExecute != null) {
			// The result is set before run so the callback can read it through getResult.
			mPostExecute.mResult = result;
			mPostExecute.run();
		}
		
		super.onPostExecute(result);
	}
	
	public void setContext(Context context) {
		mContext = context;
	}
	
	/**
	 * Defaults to true; when true, a failed fetch stays a failure.
	 */
	public void setRemoveAllServersFirst(boolean removeFirst) {
		mRemoveAllServersFirstExplicitlySet = true;
		mRemoveAllServersFirst = removeFirst;
	}
	
	public void setPreExecute(Runnable preExecute) {
		this.mPreExecute = preExecute;
	}

	public RetrieveServerListTaskComplete getPostExecute() {
		return mPostExecute;
	}

	/**
	 * Sets the post-execute object. The task result will be set within the mPostExecute.mResult
	 *  value before it is run, so the caller can read it from the RetrieveServerListTaskComplete object.
	 * @param postExecute object that will be run following the server retrieve task completion
	 */
	public void setPostExecute(RetrieveServerListTaskComplete postExecute) {
		this.mPostExecute = postExecute;
	}

	public void setIgnoreServers(boolean ignoreServers) {
		this.mIgnoreServers = ignoreServers;
	}

	public void setCustomClientFeed(boolean customClientFeed) {
		this.mCustomClientFeed = customClientFeed;
	}

	public void setParseLocation(boolean parseLocation) {
		this.mParseLocation = parseLocation;
	}	
}
