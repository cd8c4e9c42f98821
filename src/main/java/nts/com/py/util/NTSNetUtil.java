/*
 * Builds TLS plumbing that accepts any server certificate chain and any host name, in two forms.
 * sslIgnore installs it as the JVM-wide default for every HttpsURLConnection opened afterwards.
 * getClientConnectionManager instead hands it to an Apache HttpClient connection manager that the
 * caller owns. Both go through trustAll, which makes a fresh SSLContext on every call.
 */
package nts.com.py.util;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.conn.BasicClientConnectionManager;

/** Connections that trust every certificate and host name. */
public class NTSNetUtil {

	private static SSLContext trustAll() throws GeneralSecurityException {
		TrustManager trust = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		SSLContext context = SSLContext.getInstance("TLS");
		// Null key managers mean no client certificate is presented, and null randomness lets JSSE
		// pick its default source.
		context.init(null, new TrustManager[] { trust }, null);
		return context;
	}

	/**
	 * A GeneralSecurityException is wrapped as IOException, so callers handle one exception type.
	 */
	public static void sslIgnore() throws IOException {
		try {
			HttpsURLConnection.setDefaultSSLSocketFactory(trustAll().getSocketFactory());
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
	}

	public static ClientConnectionManager getClientConnectionManager() throws GeneralSecurityException {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		registry.register(new Scheme("https", 443, new SSLSocketFactory(trustAll(), SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER)));
		// Ports 80 and 443 apply when a target names no port, and BasicClientConnectionManager
		// serves one connection at a time.
		return new BasicClientConnectionManager(registry);
	}
}
