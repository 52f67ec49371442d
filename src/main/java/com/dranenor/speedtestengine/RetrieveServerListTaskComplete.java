/*
 * Wraps an optional Runnable as a completion callback; the server list task stores its Boolean
 * outcome in mResult before calling run, and getResult reads it.
 */
package com.dranenor.speedtestengine;

public class RetrieveServerListTaskComplete {
	protected Boolean mResult = null;
	protected Runnable mRun = null;
	
	public RetrieveServerListTaskComplete() { }
	
	public RetrieveServerListTaskComplete(Runnable run) {
		mRun = run;
	}

	public void run() {
		if (mRun != null)
			mRun.run();
	}

	public void setRun(Runnable run) {
		this.mRun = run;
	}

	public Boolean getResult() {
		return mResult;
	}
}
