/*
 * Handles a GET whose "rp" parameter holds encoded, named values, and prepares a document for
 * signing. When the minimum version returned by NTSParamsUtil for URL_BASE is greater than
 * Constantes.APP_SIGN_VERSION, it forwards to /update.jsp. Otherwise it stores display values in
 * the session, downloads URL_DOWNLOAD to "<id>-original.pdf" in the working directory and forwards
 * to "/". Token's POST handler reads the "rp" session attribute and the downloaded file, so a GET
 * to this servlet must come before it in the same session.
 */
package nts.com.py;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nts.com.py.util.Constantes;
import nts.com.py.util.NTSNetUtil;
import nts.com.py.util.NTSParamsUtil;
import nts.com.py.util.URLUtil;

import org.apache.commons.io.FileUtils;

public class Sign extends HttpServlet {

	private static final long serialVersionUID = 7241437471762483296L;

	public Sign() {
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		String param = request.getParameter("rp");
		
		// If decoding yields null, the method returns without forwarding or writing anything.
		String dec = URLUtil.decode(param); 
		if(dec == null) {
			return;
		}
		dec = dec.replace("?", "");
		String urlBase = URLUtil.getURLParam("URL_BASE", dec);
		String id = URLUtil.getURLParam("id", dec);
		String tipo = URLUtil.getURLParam("tipo", dec);
		String codigo = URLUtil.getURLParam("codigo", dec);
		String urlDownload = URLUtil.getURLParam("URL_DOWNLOAD", dec);
		String titulo = URLUtil.getURLParam("titulo", dec);
		String label = URLUtil.getURLParam("label", dec);
		
		String minVersion = NTSParamsUtil.getMinVersion(urlBase);
		// A null or non-numeric minimum version throws NumberFormatException, which is not caught
		// here.
		long iMinVersion = Long.parseLong(minVersion);
		if(iMinVersion > Constantes.APP_SIGN_VERSION) {
			request.getSession().setAttribute("updateURL", NTSParamsUtil.getUpdateUrl(urlBase));
			RequestDispatcher dispatcher = getServletContext().getRequestDispatcher("/update.jsp");
			dispatcher.forward(request, response);
			return;
		}
		
		urlDownload = URLUtil.decodeUTF8(urlDownload);
		
		// The raw, still-encoded "rp" value is kept so that Token can decode the same parameters
		// again later.
		request.getSession().setAttribute("rp", param);
		request.getSession().setAttribute("error", "");
		
		// If urlDownload is null here, the method ends without a forward and the session values
		// above remain set.
		if(urlDownload != null) {
			try {
				// Example: "...?x=1&u=abc" gives "abc". The check pos > 0 ignores a match at index
				// 0.
				int pos = urlDownload.indexOf("&u=");
				if(pos > 0) {
					request.getSession().setAttribute("u", urlDownload.substring(pos + 3));
				}	
			} catch (Exception e) {}
			
			
			request.getSession().setAttribute("version", Constantes.APP_SIGN_VERSION);
			
			// Precedence is titulo, then tipo upper-cased, then "DOCUMENTO". For example, tipo
			// "guia" gives "GUIA".
			if(titulo != null) {
				request.getSession().setAttribute("documento", titulo);
			} else {
				if(tipo != null && !"".equals(tipo)) {
					request.getSession().setAttribute("documento", tipo.toUpperCase());
				} else {
					request.getSession().setAttribute("documento", "DOCUMENTO");
				}	
			}
			
			if(label != null) {
				request.getSession().setAttribute("doc_label", label);
			} else {
				if(codigo != null && !"".equals(codigo)) {
					// Example: documento "GUIA" with codigo "123" gives "NRO. DE GUIA: 123".
					request.getSession().setAttribute("doc_label", "NRO. DE " + request.getSession().getAttribute("documento") + ": " + codigo);
				} else {
					request.getSession().setAttribute("doc_label", "");
				}	
			}
			
			
			NTSNetUtil.sslIgnore();
			// getName keeps only the last path component, so the file is always in the working
			// directory. For example, id "a/b" gives "b-original.pdf".
			String fileName = new File(id + "-original.pdf").getName();
			// Removes a leftover copy from an earlier request with the same id. A false result is
			// ignored.
			deleteFile(fileName);
			
			File file = new File(fileName);
			
			// The value is appended with '&', so URL_DOWNLOAD is expected to already carry a query
			// string.
			urlDownload += "&tipo=" + tipo;
			URL url = new URL(urlDownload);
			FileUtils.copyURLToFile(url, file);
			
			RequestDispatcher dispatcher = getServletContext().getRequestDispatcher("/");
			dispatcher.forward(request, response);
			return;
			
		}
	}
	
	/**
	 * Copies the URL's stream into the file in 1024-byte chunks and closes both streams in
	 * finally, even when reading fails.
	 */
	public void saveUrl(final String filename, final String urlString) throws MalformedURLException, IOException {
	    BufferedInputStream in = null;
	    FileOutputStream fout = null;
	    try {
	        in = new BufferedInputStream(new URL(urlString).openStream());
	        fout = new FileOutputStream(filename);

	        final byte data[] = new byte[1024];
	        int count;
	        while ((count = in.read(data, 0, 1024)) != -1) {
	            fout.write(data, 0, count);
	        }
	    } finally {
	        if (in != null) {
	            in.close();
	        }
	        if (fout != null) {
	            fout.close();
	        }
	    }
	}
	
	
	/**
	 * Returns true only when the file was actually removed, and false when it is absent or cannot
	 * be deleted.
	 */
	private boolean deleteFile(String pathFile) {
		try {
			File file = new File(pathFile);
			if (file.delete()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
