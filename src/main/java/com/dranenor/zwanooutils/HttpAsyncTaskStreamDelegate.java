/*
 * Receives the response body stream on the background thread, in place of a result string.
 */
package com.dranenor.zwanooutils;

import java.io.InputStream;

public interface HttpAsyncTaskStreamDelegate {
  public void onHttpAsyncTaskStreamReady(HttpAsyncTask asyncTask, InputStream inputStream);
}
