package com.dranenor.speedtestengine;

/**
 * Completion handler for HttpPostTask. mResult stays -1 unless the task parsed an integer response
 * body.
 */
public class HttpPostTaskComplete {
	/** Post result */
	protected int mResult = -1;
	/** Runnable to execute in run method */
	protected Runnable mRun = null;
	
	/** Constructuors */
	public HttpPostTaskComplete() {}
	
	public HttpPostTaskComplete(Runnable run) {
		mRun = run;
	}
	
	/** Method executed by the target HttpPostTask */
	public void run() {
		// With no runnable set, run does nothing.
		if (null != this.mRun) {
			this.mRun.run();
		}
	}
	
	/**
	 * Method to set the runnable execute at HttpPostTask completion. 
	 * 
	 * @param run
	 */
	public void setRun(Runnable run) {
		mRun = run;
	}
	
	/**
	 * Method to access the result. 
	 * 
	 * @return
	 */
	public int getResult() {
		return mResult;
	}
}
