/*
 * Handles the POST from the signing page, using the PIN in the "token" form field. It reads the
 * parameters again from the "rp" session value that Sign stored. firmar signs "<id>-original.pdf"
 * into "<id>.pdf" with a hardware token, and uploadFile posts the result as multipart to
 * URL_UPLOAD. It then deletes the local files and either redirects to the session's urlApp or
 * forwards to /documento.jsp. Messages reach the page through the session attribute "error",
 * because firmar reports failures as returned text rather than exceptions.
 */
package nts.com.py;

import java.io.File;
import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nts.com.py.util.Constantes;
import nts.com.py.util.NTSNetUtil;
import nts.com.py.util.NTSUtil;
import nts.com.py.util.URLUtil;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.jalsadex.FirmaPDF;
import org.jalsadex.TokenWrapper;
import org.jalsadex.TokenWrapper.RESULTADOS_TOKEN;

public class Token extends HttpServlet {

	private static final long serialVersionUID = 1L;

	public Token() {
		super();
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		try {

			
			// The value comes from the session, not from the request, so it is only present after
			// Sign has handled a GET.
			String param = (String) request.getSession().getAttribute("rp");
			String dec = URLUtil.decode(param); 
			if(dec == null) {
				return;
			}
			dec = dec.replace("?", "");
			String urlBase = URLUtil.getURLParam("URL_BASE", dec);
			String id = URLUtil.getURLParam("id", dec);
			String tipo = URLUtil.getURLParam("tipo", dec);
			String usuarioValido = URLUtil.getURLParam("uv", dec);
			String urlUpload = URLUtil.getURLParam("URL_UPLOAD", dec);
			String pLLY = URLUtil.getURLParam("LLY", dec);
			String pLLX = URLUtil.getURLParam("LLX", dec);
			String pURY = URLUtil.getURLParam("URY", dec);
			String pURX = URLUtil.getURLParam("URX", dec);
			String paginas = URLUtil.getURLParam("paginas", dec);
			
			urlUpload = URLUtil.decodeUTF8(urlUpload);
			if(urlUpload.contains("?")) {
				urlUpload += "&tipo=" + tipo;
			} else {
				urlUpload += "?tipo=" + tipo;
			}
			urlUpload += "&version=" + Constantes.APP_SIGN_VERSION;
			
			String token = request.getParameter("token");
			// Only a null or empty PIN is rejected here; the PIN itself is checked by the token in
			// firmar.
			if(!validar(token,request)){
				RequestDispatcher dispatcher = getServletContext().getRequestDispatcher("/");
				dispatcher.forward(request, response);
				return;
			}
			
			if(id == null) {
				request.getSession().setAttribute("error", "Documento no valido");
				RequestDispatcher dispatcher = getServletContext().getRequestDispatcher("/");
				dispatcher.forward(request, response);
				return;
			}
			
			// The names follow Sign's rule, so pathOrigen points to the file Sign downloaded for
			// the same id.
			String pathOrigen = new File(id + "-original.pdf").getName();
			String pathDestino = new File(id + ".pdf").getName();
			String pathTemporal = new File(id + ".pdf_temp").getName();
			
			// The box stays all zeros unless tipo is "cota" or "guia". For example, "guia" gives
			// LLX 50, LLY 245, URX 220, URY 200.
			float LLY = 0, LLX = 0, URY = 0, URX = 0;
			if ("cota".equalsIgnoreCase(tipo)) {
				LLY = 265;
				LLX = 195;
				URY = 242;
				URX = 340;

			
			} else if ("guia".equalsIgnoreCase(tipo)) {
				LLY = 245;
				LLX = 50;
				URY = 200;
				URX = 220;

			}
			// Request values override the defaults. They are parsed as long and widened to float,
			// so "12.5" throws NumberFormatException, which is handled by the catch below.
			LLY = pLLY != null ? Long.parseLong(pLLY) : LLY;
			LLX = pLLX != null ? Long.parseLong(pLLX) : LLX;
			URY = pURY != null ? Long.parseLong(pURY) : URY;
			URX = pURX != null ? Long.parseLong(pURX) : URX;
			// paginas becomes firmar's signature count: 4 by default for "cota", otherwise 1.
			if(paginas == null || paginas.isEmpty()) {
				if("cota".equalsIgnoreCase(tipo)) {
					paginas = "4";
				} else {
					paginas = "1";
				}
			}
			
			String resp = Token.firmar(token, usuarioValido, pathOrigen, pathDestino, LLY, LLX, URY, URX, paginas, urlBase);
			
			// On failure the original file is kept, so another POST in the same session can sign
			// it again. Only the partial destination file is removed.
			if(!"ok".equalsIgnoreCase(resp)) {
				request.getSession().setAttribute("error", resp);
				RequestDispatcher dispatcher = getServletContext().getRequestDispatcher("/");
				dispatcher.forward(request, response);
				deleteFile(pathDestino);
				return;				
			}
			
			// The upload result ("Documento Firmado", "Error <status> <body>", or "ERROR") is
			// stored whatever it is, and the local files are deleted in every case.
			String respuesta = uploadFile(pathDestino, urlUpload);
			request.getSession().setAttribute("doc_tittle", respuesta);
			deleteFile(pathOrigen);
			deleteFile(pathDestino);
			deleteFile(pathTemporal);
			
			String urlApp = null;
			if(request.getSession().getAttribute("urlApp") != null) {
				urlApp = request.getSession().getAttribute("urlApp").toString();
				response.sendRedirect(urlApp);
				
			} else {
				RequestDispatcher dispatcher = getServletContext().getRequestDispatcher("/documento.jsp");
				dispatcher.forward(request, response);	
			}
			// The error is cleared only after the redirect or forward has been issued, so the
			// cleared value affects later requests.
			request.getSession().setAttribute("error", "");
			
		} catch (Exception e) {
			// No forward or redirect happens on this path, so the client may get an empty response
			// while "error" is left set for the next page.
			e.printStackTrace();
			request.getSession().setAttribute("error", "Error al firmar");
		}
	}

	/**
	 * Records "Token no válido" in the session when the PIN is null or empty, so the page shown
	 * after the forward can display it.
	 */
	private boolean validar(String token, HttpServletRequest request){
		
		if(token == null || "".equals(token)){			
			request.getSession().setAttribute("error", "Token no válido");
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * Sends the file as part "upfile" together with a fixed "text" part. Any exception, including
	 * file or network failure, gives "ERROR".
	 */
	private String uploadFile(String fileName, String url) {

		try {
        	HttpClient httpClient = new DefaultHttpClient(NTSNetUtil.getClientConnectionManager());

            File file = new File(fileName);
            String message = "This is a multipart post";
            
            HttpEntity data = MultipartEntityBuilder.create()
            		.setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
            		.addBinaryBody("upfile", file, ContentType.DEFAULT_BINARY, file.getName())
            		.addTextBody("text", message, ContentType.DEFAULT_BINARY)
            		.build();

            HttpUriRequest request = RequestBuilder.post(url)
                    .setEntity(data)
                    .build();

            System.out.println("Executing request " + request.getRequestLine());

            // Create a custom response handler
            ResponseHandler<String> responseHandler = response -> {
                int status = response.getStatusLine().getStatusCode();
                // Statuses 200 to 302 inclusive count as success, so a 301 or 302 reply also
                // reports "Documento Firmado". For example, 404 gives "Error 404 " followed by the
                // body.
                if (status >= 200 && status <= 302) {
                	return "Documento Firmado";
                } else {
                	HttpEntity entity = response.getEntity();
                    return "Error " + status + " " + (entity != null ? EntityUtils.toString(entity) : null);
                }
            };
            
            String responseBody = httpClient.execute(request, responseHandler);
            
            System.out.println("----------------------------------------");
            System.out.println(responseBody);

            return responseBody;

    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	return "ERROR";
	}
	

	/**
	 * Returns true only when the file was removed. A missing file simply returns false.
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
	
	/**
	 * Returns "ok" or a user-facing message and never throws. The steps run in order: reject a
	 * null usuarioValido, load the driver libraries chosen for urlBase, open the token with the
	 * PIN, map failure codes to messages, match the certificate holder, then sign.
	 */
	public static String firmar(String pass, String usuarioValido, String pathOrigen, String pathDestino, float lly, float llx, float ury, float urx, String paginas, String urlBase) {

		if(usuarioValido == null) {
			return "Firma no válida. Verifique";
		}
		
		TokenWrapper token = new TokenWrapper();
		try {
			String[] LIBS = NTSUtil.getLibrary(urlBase);
			if(LIBS == null) {
				return "Sistema Operativo no válido.";
			}
			
			token.setDriverPath(LIBS);
			RESULTADOS_TOKEN resultadoInicializacion = token.initToken(pass);
			System.out.println(resultadoInicializacion);
			
			if (RESULTADOS_TOKEN.PIN_INCORRECTO.equals(resultadoInicializacion)) {
				// Each early return also passes through finally, where destroy runs again.
				token.destroy();
				return "Pin Incorrecto";
			} else if (RESULTADOS_TOKEN.PIN_INVALIDO.equals(resultadoInicializacion)) {
				token.destroy();
				return "Pin Invalido";
			} else if (RESULTADOS_TOKEN.DISPOSITIVO_NO_ENCONTRADO.equals(resultadoInicializacion)) {
				token.destroy();
				return "Dispositivo no encontrado";
			} else if (RESULTADOS_TOKEN.CERTIFICADO_EXPIRADO.equals(resultadoInicializacion)) {
				token.destroy();
				return "Certificado Expirado";
			} else if (!RESULTADOS_TOKEN.INICIALIZADO.equals(resultadoInicializacion)) {
				token.destroy();
				return "Error al intentar firmar";
			}
			
			
			// Only the first certificate is checked. If the chain is empty or that certificate is
			// not X509, the identity check is skipped and signing continues.
			Certificate[] chain = token.getChain();
			if (chain.length > 0) {
				Certificate x = chain[0];
				if (x instanceof X509Certificate) {
					X509Certificate cert = (X509Certificate) x;
					X500Name subject = new JcaX509CertificateHolder(cert).getSubject();
					// A subject without a SERIALNUMBER attribute makes [0] throw, which leads to
					// "Error al intentar firmar".
					RDN doc = subject.getRDNs(BCStyle.SERIALNUMBER)[0];
					String firmante = IETFUtils.valueToString(doc.getFirst().getValue());
					
					// The subject's serial number must match uv exactly as text; for example,
					// "CI123" does not match "123".
					if(!usuarioValido.equals(firmante)) {
						return "Firma no válida. Verifique";
					} 
				}
			}
			
			boolean visible = true;
			boolean lastPage = true;
			
			
			// A non-numeric paginas throws here and leads to the generic error message.
			int cantidadFirmas = Integer.parseInt(paginas);


			String fieldName = null;
			boolean bloquear = true;
			FirmaPDF firmador = new FirmaPDF(token);
			// Reads pathOrigen and writes pathDestino. The box coordinates are passed in the order
			// lly, llx, ury, urx, exactly as received.
			firmador.signWithTokenFromFile(pathOrigen, pathDestino, true, bloquear,
					fieldName, cantidadFirmas, visible, lastPage, false, lly, llx, ury, urx);

		} catch (Exception e) {
			e.printStackTrace();
			return "Error al intentar firmar";
		} finally {
			// Releases the token on every path, including each of the early returns above.
			token.destroy();
		}
		
		return "ok";
	}

}
