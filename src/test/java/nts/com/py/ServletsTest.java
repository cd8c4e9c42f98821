/*
 * Runs the Sign and Token servlets against a DocServer that serves a per-test copy of stubs/www,
 * with Mockito mocks for the request, session and context. Each test packs its query into rp,
 * calls a servlet, then checks the forwarded path, the session attributes and the files.
 * Attributes that one call stores stay in the session map for the next call in the same test.
 */
package nts.com.py;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.sun.net.httpserver.HttpServer;

import stub.DocServer;

public class ServletsTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private File www;
	private HttpServer server;
	private String base;
	private final Map<String, Object> session = new HashMap<>();
	private final Map<String, String> parameters = new HashMap<>();
	/**
	 * Holds the last path passed to getRequestDispatcher; null means the servlet never asked to
	 * forward.
	 */
	private String forwarded;

	@Before
	public void start() throws Exception {
		www = temp.newFolder();
		// Tests write params and uploads into www, so stubs/www itself stays unchanged.
		FileUtils.copyDirectory(new File("stubs/www"), www);
		server = DocServer.start(0, www);
		base = "http://localhost:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
		// Sign and Token leave these files in the working directory; deleting them keeps tests
		// apart.
		new File("123-original.pdf").delete();
		new File("123.pdf").delete();
	}

	private String rp(String tipo, String uv) {
		// The download and upload URLs are percent-encoded so that their own ?, & and = characters
		// don't split the outer query.
		String query = "?URL_BASE=" + base + "&id=2024/123&tipo=" + tipo + "&codigo=55&uv=" + uv
				+ "&URL_DOWNLOAD=" + URLEncoder.encode(base + "/123.pdf?id=123&u=jperez", StandardCharsets.UTF_8)
				+ "&URL_UPLOAD=" + URLEncoder.encode(base + "/upload", StandardCharsets.UTF_8);
		return Base64.getUrlEncoder().encodeToString(query.getBytes(StandardCharsets.UTF_8));
	}

	private void call(HttpServlet servlet, boolean post) throws Exception {
		HttpSession httpSession = mock(HttpSession.class);
		when(httpSession.getAttribute(anyString())).thenAnswer(i -> session.get(i.getArgument(0)));
		doAnswer(i -> session.put(i.getArgument(0), i.getArgument(1))).when(httpSession).setAttribute(anyString(), any());
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getSession()).thenReturn(httpSession);
		when(request.getParameter(anyString())).thenAnswer(i -> parameters.get(i.getArgument(0)));
		ServletContext context = mock(ServletContext.class);
		when(context.getRequestDispatcher(anyString())).thenAnswer(i -> {
			forwarded = i.getArgument(0);
			return mock(RequestDispatcher.class);
		});
		ServletConfig config = mock(ServletConfig.class);
		when(config.getServletContext()).thenReturn(context);
		servlet.init(config);
		// Cleared here so that an assertNull can't pass or fail on an earlier call's forward.
		forwarded = null;
		// The response is null, so any path that writes to it would throw; post picks
		// Token.doPost, otherwise Sign.doGet.
		if (post) {
			((Token) servlet).doPost(request, null);
		} else {
			((Sign) servlet).doGet(request, null);
		}
	}

	@Test
	public void signOpensTheDocument() throws Exception {
		parameters.put("rp", rp("guia", "CI1234567"));
		call(new Sign(), false);
		// Sign must upper-case tipo, label codigo, take u from the download URL and save
		// 123-original.pdf.
		assertEquals("/", forwarded);
		assertEquals("GUIA", session.get("documento"));
		assertEquals("NRO. DE GUIA: 55", session.get("doc_label"));
		assertEquals("jperez", session.get("u"));
		assertTrue(new File("123-original.pdf").length() > 0);
	}

	@Test
	public void signAsksForAnUpdateOrIgnoresABadRequest() throws Exception {
		parameters.put("rp", "no base64!");
		call(new Sign(), false);
		assertNull(forwarded);

		// Setting MIN_VERSION=2, above APP_SIGN_VERSION of 1, must send the user to /update.jsp
		// with UPDATE_URL kept as updateURL.
		FileUtils.write(new File(www, "params"), "MIN_VERSION=2\nUPDATE_URL=http://localhost/new", StandardCharsets.UTF_8);
		parameters.put("rp", rp("guia", "CI1234567"));
		call(new Sign(), false);
		assertEquals("/update.jsp", forwarded);
		assertEquals("http://localhost/new", session.get("updateURL"));
	}

	@Test
	public void tokenSignsEveryPageAndUploads() throws Exception {
		parameters.put("rp", rp("cota", "CI1234567"));
		call(new Sign(), false);
		parameters.put("token", "1234");
		call(new Token(), true);
		assertEquals("/documento.jsp", forwarded);
		assertEquals("Documento Firmado", session.get("doc_tittle"));
		// Both working copies must be gone and the signed file uploaded, which DocServer stores as
		// firmados/123.pdf.
		assertFalse(new File("123.pdf").exists() || new File("123-original.pdf").exists());

		AcroFields fields = new PdfReader(Files.readAllBytes(new File(www, "firmados/123.pdf").toPath())).getAcroFields();
		Set<Integer> pages = new HashSet<>();
		for (String name : fields.getSignatureNames()) {
			PdfPKCS7 signature = fields.verifySignature(name);
			assertTrue(signature.verify());
			assertEquals("JUAN PEREZ", signature.getSignName());
			// Index 0 of getFieldPositions is the page of the field's first widget.
			pages.add((int) fields.getFieldPositions(name)[0]);
		}
		// Because this is a set, it requires a signature on each of pages 1 to 4 and none
		// elsewhere.
		assertEquals(Set.of(1, 2, 3, 4), pages);
	}

	@Test
	public void tokenRefusesBadPinsAndSigners() throws Exception {
		// Each row holds a pin, a uv and the expected error: an empty pin, a wrong pin, and the
		// right pin with another uv.
		String[][] cases = { { "", "CI1234567", "Token no válido" }, { "9999", "CI1234567", "Pin Incorrecto" },
				{ "1234", "CI999", "Firma no válida. Verifique" } };
		for (String[] c : cases) {
			session.put("rp", rp("guia", c[1]));
			parameters.put("token", c[0]);
			call(new Token(), true);
			assertEquals("/", forwarded);
			assertEquals(c[2], session.get("error"));
		}
	}
}
