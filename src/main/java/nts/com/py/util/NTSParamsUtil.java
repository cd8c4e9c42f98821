/*
 * Fetches URL_BASE + "/params" again on every call, with no caching, and parses it as a Java
 * properties file. A missing key gives null, and a failed fetch throws IOException.
 */
package nts.com.py.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/** Reads the settings that the document system publishes at URL_BASE/params. */
public class NTSParamsUtil {

	public static String getMinVersion(String urlBase) throws IOException {
		return getParam(urlBase, "MIN_VERSION");
	}

	public static String getUpdateUrl(String urlBase) throws IOException {
		return getParam(urlBase, "UPDATE_URL");
	}

	public static String getParam(String urlBase, String key) throws IOException {
		Properties params = new Properties();
		try (InputStream in = new URL(urlBase + "/params").openStream()) {
			params.load(in);
		}
		return params.getProperty(key);
	}
}
