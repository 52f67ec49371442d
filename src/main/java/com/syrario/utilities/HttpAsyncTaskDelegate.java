/*
 * Callbacks HttpAsyncTask calls after each request: success or fail, then complete.
 */
package com.syrario.utilities;

public interface HttpAsyncTaskDelegate {
	void OnHttpAsyncTaskSuccess(String result);

	void OnHttpAsyncTaskFail(Throwable t);

	void OnHttpAsyncTaskComplete();
}
