/*
 * Wraps a platform TLS socket factory in the Apache HttpClient SSLSocketFactory type, so
 * HttpClient connections get their sockets from it. The constructor builds a TLS context whose
 * only trust manager has empty check methods. It keeps that context's socket factory and sets the
 * allow-all host name verifier. Both createSocket overrides pass their arguments straight to the
 * kept factory.
 */
package com.syrario.utilities;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * An https socket factory that accepts every certificate and host name, for servers whose
 * certificate can't be checked.
 */
public class TrustAllSSLSocketFactory extends SSLSocketFactory {
	private final javax.net.ssl.SSLSocketFactory mFactory;

	public TrustAllSSLSocketFactory() throws KeyManagementException, NoSuchAlgorithmException,
			KeyStoreException, UnrecoverableKeyException {
		// The parent constructor takes a truststore; null is passed because the sockets come from
		// mFactory, not from the parent's own context.
		super((KeyStore) null);
		TrustManager trustAll = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		SSLContext context = SSLContext.getInstance("TLS");
		// Null key managers and a null random source leave those to the platform defaults.
		context.init(null, new TrustManager[] { trustAll }, null);
		mFactory = context.getSocketFactory();
		setHostnameVerifier(ALLOW_ALL_HOSTNAME_VERIFIER);
	}

	@Override
	public Socket createSocket() throws IOException {
		return mFactory.createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return mFactory.createSocket(socket, host, port, autoClose);
	}
}
