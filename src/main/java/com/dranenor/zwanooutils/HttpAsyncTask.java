package com.dranenor.zwanooutils;

import android.os.AsyncTask;
import android.util.Log;

import com.dranenor.speedtestengine.SpeedTestEngine;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

/**
 * Runs one HTTP request off the UI thread and reports to a delegate on completion. The body is
 * either returned as a string or handed to a stream delegate.
 */
public class HttpAsyncTask extends AsyncTask<Void, Integer, String> {
  
  private HttpAsyncTaskDelegate mHttpAsyncTaskDelegate = null;
  private HttpAsyncTaskStreamDelegate mStreamDelegate = null;
  private boolean mSuccess = false;
  private String mResponseText = null;
  public static final String LOGTAG = "HttpAsyncTask";
  private boolean mIgnoreNontrustedCert = false;
  private Exception mLastException = null;
  private String mHttpMethod = "GET";
  private String mFinalUrl = "";
  private String mHttpBody = null;
  private Object mTag = null;
  private Header[] mHeaders = null;
  private Header[] mResponseHeaders = null;
  private boolean mDebugProxy = false;
  /**
   * Stays -1 until a response arrives; the two timeouts below also use -1 to mean "leave the
   * client default".
   */
  private int mResponseStatusCode = -1;
  private int mConnectionTimeout = -1;
  private int mSocketTimeout = -1;
  private boolean mBasicAuthentication = false;
  private String mUsername = null;
  private String mPassword = null;
  private String mUrl = null;
  private List<NameValuePair> mPostData = null;

  /**
   * Construct a new HttpAsyncTask given the specified URL
   * 
   * @param url
   */
  public HttpAsyncTask(final String url, final String httpMethod) {
    mUrl = url;
    mHttpMethod = httpMethod;
    mPostData = null;
    mHttpBody = null;
  }
  
  /**
   * Construct a new HttpAsyncTask with a raw HTTP body
   * @param url
   * @param httpBody
   */
  public HttpAsyncTask(final String url, final String httpMethod, final String httpBody) {
    mUrl = url;
    mHttpMethod = httpMethod;
    mPostData = null;
    mHttpBody = httpBody;
  }

  /**
   * Construct a new HttpAsyncTask with post data values
   * @param url
   * @param postData
   */
  public HttpAsyncTask(final String url, final String httpMethod, final List<NameValuePair> postData) {
    mUrl = url;
    mHttpMethod = httpMethod;
    mPostData = postData;
    mHttpBody = null;
  }
  
  public Object getTag() {
    return mTag;
  }

  public void setTag(Object tag) {
    mTag = tag;
  }

  public void setHeaders(Header[] headers) {
    mHeaders = headers;
  }

  public void setDebugProxy(boolean debugProxy) {
    mDebugProxy  = debugProxy;
  }

  @Override
  protected String doInBackground(Void... params) {

    if (SpeedTestEngine.getInstance().isDebug()) {
      Log.v(LOGTAG, String.format("HttpAsyncTask request: %s", mUrl));
    }

    DefaultHttpClient client = null;
    String result = null;

    // Cleared so a failure from an earlier run of this object is not reported again.
    mLastException = null;

    try {
      
      // Set the HTTP connection and socket timeouts
      HttpParams httpParams = new BasicHttpParams();
      if (mConnectionTimeout != -1) {
        HttpConnectionParams.setConnectionTimeout(httpParams, mConnectionTimeout);
      }
      if (mSocketTimeout != -1) {
        HttpConnectionParams.setSoTimeout(httpParams, mSocketTimeout);
      }

      // Construct the DefaultHttpClient instance and attempt to connect
      client = new DefaultHttpClient(httpParams);
      
      if (mDebugProxy){
        // Routes all traffic through the given proxy host and port.
        HttpHost proxy = new HttpHost("10.0.2.2", 8888);        
        client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
      }
      
      // Only applies to https URLs. It replaces the client's "https" scheme registration on port
      // 443 with the one built in installDefaultSslSocketFactory.
      if (mIgnoreNontrustedCert && mUrl.startsWith("https://")) {
        installDefaultSslSocketFactory(client);
      }
      HttpResponse response = null;
      HttpContext localContext = new BasicHttpContext();
      // Starts as the requested URL and is overwritten with the host plus request URI once the
      // request has executed.
      mFinalUrl = mUrl;
      
      HttpRequestBase httpRequest = null;
      
      // Build the request for the requested HTTP method
      if (mHttpMethod.equalsIgnoreCase("post")) {
        // Build the HTTP POST request
        HttpPost post = new HttpPost(mUrl);
        
        // Set the HTTP body if URL-encoded POST data was specified
        if (mPostData != null) {
          // Form data wins over a raw body when both are set. PUT, DELETE and GET never carry a
          // body.
          post.setEntity(new UrlEncodedFormEntity(mPostData, HTTP.UTF_8));
        } else if (mHttpBody != null) {
          post.setEntity(new StringEntity(mHttpBody));
        }
        
        // Make a general handle to the request portion for later use
        httpRequest = post;
      }
      else if (mHttpMethod.equalsIgnoreCase("put")) {
        // Build the HTTP PUT request
        httpRequest = new HttpPut(mUrl);
      }
      else if (mHttpMethod.equalsIgnoreCase("delete")) {
        // Build the HTTP DELETE request
        httpRequest = new HttpDelete(mUrl);
      }
      else {
        // Build the HTTP GET request
        httpRequest = new HttpGet(mUrl);
      }
      
      // See if we should add a basic auth header
      if (mBasicAuthentication) {
        String header = String.format("%s:%s", mUsername, mPassword);
        String authValue = Base64.encodeBytes(header.getBytes());
        BasicHeader basicHeader = new BasicHeader("Authorization",
            String.format("Basic %s", authValue));

        // Appends the Authorization header after any caller headers. For example, 2 caller headers
        // give a 3-slot array with auth in slot 2. The result is stored back into mHeaders.
        int headersRequired = 0;
        if (mHeaders != null) {
          headersRequired = mHeaders.length;
        }
        headersRequired++;
        Header[] newHeaders = new Header[headersRequired];
        if (mHeaders != null) {
          System.arraycopy(mHeaders, 0, newHeaders, 0, headersRequired - 1);
        }
        newHeaders[headersRequired - 1] = basicHeader;
        mHeaders = newHeaders;
      }

      // Add any headers that were requested
      if (mHeaders != null) {
        httpRequest.setHeaders(mHeaders);
      }

      // Actually execute the outbound HTTP request
      response = client.execute(httpRequest, localContext);

      // Read from the execution context to get the host and request as actually sent. This is how
      // mFinalUrl reflects redirects.
      HttpHost finalHost = (HttpHost) localContext
          .getAttribute(ExecutionContext.HTTP_TARGET_HOST);
      HttpUriRequest finalRequest = (HttpUriRequest) localContext
          .getAttribute(ExecutionContext.HTTP_REQUEST);

      // A malformed final URL is only logged; mFinalUrl keeps the requested URL and the request
      // still counts as successful.
      try {
        URL finalHostUrl = new URI(finalHost.toURI()).toURL();
        mFinalUrl = new URL(finalHostUrl, finalRequest.getURI().toString()) 
            .toExternalForm();
      } catch (MalformedURLException urlEx) {
        Log.w(LOGTAG,
            "Invalid host/uri specified in final fetch: " + finalHost
                + finalRequest.getURI());
      }

      mResponseHeaders = response.getAllHeaders();

      // Check and save the HTTP status code for later delegate consumption
      mResponseStatusCode = response.getStatusLine().getStatusCode();
      
      if (response.getEntity() == null) {
        // A reply with no body, such as a 204, gives an empty result
        result = "";
      } else if (mStreamDelegate != null) {
        // The stream is passed on before the finally block shuts down the connection manager, so
        // the stream delegate must read it inside the callback.
        InputStream inputStream = response.getEntity().getContent();
        mStreamDelegate.onHttpAsyncTaskStreamReady(this, inputStream);
      } else {
        // Build the result string using the returned stream instance
        result = convertStreamToString(response.getEntity().getContent());
      }
      mSuccess = true;
      
    } catch (Exception ex) {
      Log.e(LOGTAG, ex.getMessage(), ex);
      mLastException = ex;
    }
    finally {
      if (client != null) {
        // Runs on success and failure, releasing the client's connections.
        client.getConnectionManager().shutdown();
      }
    }
    return result;
  }
  
  /**
   * Gets the HTTP response status code for this request
   * @return The HTTP response status code, or -1 if not used/available yet
   */
  public int getResponseStatusCode() {
    return mResponseStatusCode;
  }
  
  /**
   * Sets the basic-auth username and password for this authentication
   * 
   * @param username
   * @param password
   */
  public void setBasicAuthentication(String username, String password) {
    mBasicAuthentication = true;
    mUsername = username;
    mPassword = password;
  }

  @Override
  protected void onCancelled() {
    super.onCancelled();
  }

  @Override
  protected void onPostExecute(String result) {
    
    // mResponseText is only set after a successful run, so a failed run leaves it null.
    if (mSuccess) {
      mResponseText = result;
    }
    
    if (mHttpAsyncTaskDelegate != null) {
      try {
        // Without a stream delegate, a null result means failure even if no exception was stored,
        // and it is reported as "Unknown error". Exceptions thrown by the success callback are
        // only logged and are not turned into a fail call.
        if ((result == null && mStreamDelegate == null) || mLastException != null) {
          if (mLastException == null) {
            mLastException = new Exception("Unknown error");
          }
          mHttpAsyncTaskDelegate.onHttpAsyncTaskFail(this, mLastException);
        } else {
          try {
            mHttpAsyncTaskDelegate.onHttpAsyncTaskSuccess(this, result);
          } catch (Exception ex) {
            Log.e(LOGTAG, "Delegate threw exception", ex);
          }
        }
      } catch (Exception ex) {
        Log.e(LOGTAG, ex.getMessage());
        mHttpAsyncTaskDelegate.onHttpAsyncTaskFail(this, ex);
      }
      // Called after either the success or the fail callback, but only when a delegate is set.
      mHttpAsyncTaskDelegate.onHttpAsyncTaskComplete(this);
    }
    super.onPostExecute(result);
  }

  @Override
  protected void onPreExecute() {
    // Reset on the UI thread before each run so getters do not show a previous result.
    mSuccess = false;
    mResponseText = null;
    super.onPreExecute();
  }

  @Override
  protected void onProgressUpdate(Integer... values) {
    super.onProgressUpdate(values);
  }

  /**
   * Set the delegate instance to be used
   * 
   * @param postComplete
   */
  public void setDelegate(HttpAsyncTaskDelegate postComplete) {
    mHttpAsyncTaskDelegate = postComplete;
  }

  /**
   * Get the current HTTP Async Task delegate
   * 
   * @return
   */
  public HttpAsyncTaskDelegate getDelegate() {
    return mHttpAsyncTaskDelegate;
  }

  /**
   * Get the success status
   * 
   * @return
   */
  public boolean getSuccess() {
    return mSuccess;
  }

  /**
   * Get the response text returned from the request
   * 
   * @return
   */
  public String getResponseText() {
    return mResponseText;
  }

  /**
   * Get the response headers
   * 
   * @return
   */
  public Header[] getResponseHeaders() {
    return mResponseHeaders;
  }

  /**
   * Get the final URL (following redirects) for this request
   * 
   * @return
   */
  public String getFinalUrl() {
    return mFinalUrl;
  }

  /**
   * Ask to register the platform's default certificate verification
   * before fetching an SSL resource
   * 
   * @param ignoreNontrustedCert
   */
  public void setIgnoreNontrustedCert(boolean ignoreNontrustedCert) {
    mIgnoreNontrustedCert = ignoreNontrustedCert;
  }

  /**
   * Installs the platform's default certificate-verifying socket factory
   */
  private void installDefaultSslSocketFactory(DefaultHttpClient httpClient) {
    // Registers the scheme using SSLSocketFactory.getSocketFactory() for port 443.
    Scheme sch = new Scheme("https", SSLSocketFactory.getSocketFactory(), 443); 
    httpClient.getConnectionManager().getSchemeRegistry().register(sch);
  }
  
  private static String convertStreamToString(InputStream is) throws Exception {
    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    StringBuilder sb = new StringBuilder();
    String line = null;
    // readLine drops the line terminators, so each line gets "\n" back. The text therefore always
    // ends in "\n" when the body is non-empty, and CRLF becomes LF.
    while ((line = reader.readLine()) != null) {
      sb.append(line + "\n");
    }
    is.close();
    return sb.toString();
  }
  
  public void setStreamDelegate(HttpAsyncTaskStreamDelegate streamDelegate) {
    mStreamDelegate=streamDelegate;
  }

  public void setConnectionTimeout(int connectionTimeout) {
    mConnectionTimeout = connectionTimeout;
  }

  public int getConnectionTimeout() {
    return mConnectionTimeout;
  }

  public void setSocketTimeout(int timeout) {
    mSocketTimeout = timeout;
  }

  public int getSocketTimeout() {
    return mSocketTimeout;
  }

}
