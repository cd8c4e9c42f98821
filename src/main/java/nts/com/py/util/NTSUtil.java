package nts.com.py.util;

import java.io.IOException;

public class NTSUtil {

	/** The PKCS#11 driver paths that the document system names for this OS, or null. */
	public static String[] getLibrary(String urlBase) throws IOException {
		// Matched by substring: "Windows 10" reads LIBS_WINDOWS and "Mac OS X" reads LIBS_MAC. Any
		// other OS gives null without a request.
		String os = System.getProperty("os.name").toLowerCase();
		String key = os.contains("win") ? "LIBS_WINDOWS" : os.contains("linux") ? "LIBS_LINUX" : os.contains("mac") ? "LIBS_MAC" : null;
		String libs = key == null ? null : NTSParamsUtil.getParam(urlBase, key);
		// Spaces around entries and empty entries between commas are kept.
		return libs == null ? null : libs.split(",");
	}
}
