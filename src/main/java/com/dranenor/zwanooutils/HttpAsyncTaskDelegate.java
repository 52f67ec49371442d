/*
 * Callbacks that HttpAsyncTask's onPostExecute calls: success or fail first, then complete.
 */
package com.dranenor.zwanooutils;

public interface HttpAsyncTaskDelegate {
  public void onHttpAsyncTaskComplete(HttpAsyncTask asyncTask);
  public void onHttpAsyncTaskSuccess(HttpAsyncTask asyncTask, String responseText);
  public void onHttpAsyncTaskFail(HttpAsyncTask asyncTask, Throwable ex);
}
