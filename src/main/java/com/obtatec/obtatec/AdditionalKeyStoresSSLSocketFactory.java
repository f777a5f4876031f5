/*
 * Builds HTTPS sockets from a private TLS context. That context's single trust manager accepts a
 * server chain when either the platform's default trust store or the supplied keystore accepts it.
 * The constructor initializes the context first, and both createSocket overrides go through it
 * rather than through the superclass, so connections made through these methods get the combined
 * check. Client checks consult only the first collected manager. The accepted issuers are the
 * lists of all managers joined together.
 */
package com.obtatec.obtatec;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * HTTPS socket factory that trusts the certificates of the given keystore (the bundled
 * res/raw/mystore) as well as the ones the device trusts by default.
 */
public class AdditionalKeyStoresSSLSocketFactory extends SSLSocketFactory {
	/**
	 * Created at field initialization, before the constructor body calls init on it; the two
	 * createSocket overrides depend on that init having run.
	 */
	protected SSLContext sslContext = SSLContext.getInstance("TLS");

	public AdditionalKeyStoresSSLSocketFactory(KeyStore keyStore) throws NoSuchAlgorithmException,
			KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		// The superclass gets a null truststore; the two overrides below bypass whatever context
		// it builds.
		super((KeyStore) null);
		// Only trust managers are supplied; the nulls leave the key managers and random source to
		// the provider's defaults.
		sslContext.init(null, new TrustManager[] { new AdditionalKeyStoresTrustManager(keyStore) }, null);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}

	/**
	 * Accepts a server chain when the default trust managers or the keystore's ones accept it.
	 */
	static class AdditionalKeyStoresTrustManager implements X509TrustManager {
		List<X509TrustManager> managers = new ArrayList<X509TrustManager>();

		AdditionalKeyStoresTrustManager(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
			// A null keystore gives the default trust managers.
			for (KeyStore ks : new KeyStore[] { null, keyStore }) {
				// A new factory is built per keystore. The null (default) pass runs first, so
				// managers.get(0) is a default-store manager whenever that factory yields an X509
				// one.
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(ks);
				for (TrustManager tm : tmf.getTrustManagers())
					if (tm instanceof X509TrustManager)
						managers.add((X509TrustManager) tm);
			}
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// Only the first collected manager is asked; the keystore's managers play no part in
			// client checks.
			managers.get(0).checkClientTrusted(chain, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// Managers are tried in insertion order, defaults first. The first that accepts
			// returns at once, and each rejection is dropped so the next can try.
			for (X509TrustManager m : managers) {
				try {
					m.checkServerTrusted(chain, authType);
					return;
				} catch (CertificateException e) {
					// try the next one
				}
			}
			// Reached when every manager rejected the chain, or when none were collected. The
			// individual rejection causes are not attached.
			throw new CertificateException("certificate not trusted");
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			List<X509Certificate> issuers = new ArrayList<X509Certificate>();
			for (X509TrustManager m : managers)
				for (X509Certificate c : m.getAcceptedIssuers())
					issuers.add(c);
			// Issuers from all managers are concatenated in order; duplicates across managers are
			// kept.
			return issuers.toArray(new X509Certificate[issuers.size()]);
		}
	}
}
