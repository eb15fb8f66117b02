/*
 * Starts the web app once for the whole class in an embedded Jetty, with generated PDFs in a temp
 * folder, and drives it over HTTP with HttpURLConnection. All tests share the static server, base
 * URL, folder and imaging port that start() sets. A JVM-wide cookie manager keeps one servlet
 * session across calls, so state that one request leaves in the session is seen by later requests,
 * including requests from other tests. Only fastPageCount and issueRequest run the imaging server
 * themselves; everywhere else no server listens on the imaging port.
 */
package sylazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletResponse;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import imagingserver.ImagingServer;

// Runs the web app of src/main/webapp in Jetty, with its folders and imaging server port pointed at a temp folder.
public class ViewerTest {

	private static Server server;
	private static String base;
	private static File folder;
	/**
	 * A port that was free during start(); the web app is told to use it, but something listens
	 * there only while fastPageCount runs.
	 */
	private static int imagingPort;
	/**
	 * Path of a readable three-page PDF outside the document folder, so a 404 for it shows that
	 * the app refuses paths leading out of that folder.
	 */
	private static String outside;

	@BeforeClass
	public static void start() throws Exception {
		folder = Files.createTempDirectory("viewer").toFile();
		// The outside copy is saved before removePage, so it keeps three pages, while other.pdf
		// has two.
		try (PDDocument document = new PDDocument()) {
			for (int i = 0; i < 3; i++)
				document.addPage(new PDPage(PDRectangle.LETTER));
			document.save(new File(folder, "sample.pdf"));
			outside = File.createTempFile("outside", ".pdf").getPath();
			document.save(outside);
			document.removePage(0);
			document.save(new File(folder, "other.pdf"));
		}
		// A file with a .pdf name but no PDF content, which makes the imaging step fail with a
		// 500.
		Files.writeString(new File(folder, "junk.pdf").toPath(), "not a PDF");
		// Port 0 lets the OS choose a free port; the socket is closed at once so that the port is
		// free for ImagingServer.start later.
		try (ServerSocket socket = new ServerSocket(0)) {
			imagingPort = socket.getLocalPort();
		}
		// Port 0 again, so getURI() after start() holds the port that was actually bound.
		server = new Server(0);
		WebAppContext context = new WebAppContext("src/main/webapp", "/");
		server.setHandler(context);
		server.start();
		// web.xml's settings are read at each request; these replace them.
		context.setInitParameter("DocumentFolder", folder.getPath());
		context.setInitParameter("MarkupsFolder", folder.getPath() + "/markups/");
		context.setInitParameter("TempFolder", folder.getPath());
		context.setInitParameter("ImagingServerPort", String.valueOf(imagingPort));
		base = server.getURI().toString().replaceAll("/$", "");
		// Accepting all cookies makes the session cookie from one call go out with the next, which
		// the session-dependent checks in pageImage and annotations need.
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/**
	 * Builds the form that Handler.decodeParam reads: "e" followed by unpadded Base64 of the UTF-8
	 * bytes, then URL-encoded because Base64 may contain + and /; for example, "a" becomes "eYQ".
	 */
	private static String param(String value) {
		return URLEncoder.encode("e" + Base64.getEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8)),
				StandardCharsets.UTF_8);
	}

	private static HttpURLConnection open(String path) throws IOException {
		return (HttpURLConnection) new URL(base + path).openConnection();
	}

	// The status and the body of the answer.
	private static String call(String method, String path, String body) throws IOException {
		HttpURLConnection connection = open(path);
		connection.setRequestMethod(method);
		if (body != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = connection.getResponseCode();
		// For a status of 400 or more, getInputStream throws, and the body is only readable
		// through getErrorStream.
		try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			return status + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static BufferedImage image(String path) throws IOException {
		HttpURLConnection connection = open(path);
		// Checks the status first, because ImageIO.read would give null rather than fail on an
		// error page.
		assertEquals(200, connection.getResponseCode());
		return ImageIO.read(connection.getInputStream());
	}

	@Test
	public void documentAttributes() throws Exception {
		assertEquals("200 {\"pageCount\":3,\"pageCountConfidence\":100}",
				call("GET", "/Document/x/Attributes?DesiredPageCountConfidence=100&ContentType=png&DocumentID=" + param("sample.pdf"), null));
		assertEquals("404 Source document: none.pdf missing content or is not available. <br/>",
				call("GET", "/Document/x/Attributes?DocumentID=" + param("none.pdf"), null));
		// A file that exists but is not a PDF gets past the existence check and fails later, hence
		// 500 rather than 404.
		assertTrue(call("GET", "/Document/x/Attributes?ContentType=png&DocumentID=" + param("junk.pdf"), null)
				.startsWith("500 Imaging Server Error: "));
		assertTrue(call("GET", "/Document/x/Attributes?DocumentID=" + param(outside), null).startsWith("404 "));
	}

	@Test
	public void pageAttributes() throws Exception {
		// 612 by 792 is US Letter in points (8.5 × 72 and 11 × 72), the size of the page at scale
		// 1.
		assertEquals("200 {\"width\":612,\"height\":792}",
				call("GET", "/Page/x/1/Attributes?DocumentID=" + param("sample.pdf"), null));
		// An absolute path is accepted when it lies inside the document folder.
		assertTrue(call("GET", "/Page/x/1/Attributes?DocumentID=" + param(new File(folder, "sample.pdf").getPath()), null)
				.startsWith("200 "));
		assertTrue(call("GET", "/Page/x/1/Attributes?DocumentID=" + param(outside), null).startsWith("404 "));
		// The name is URL-encoded before param, so the app must decode "%3Cb%3E.pdf" back to
		// "<b>.pdf", and then it HTML-escapes that name in the message.
		assertEquals("404 Source document: &lt;b&gt;.pdf missing content or is not available. <br/>",
				call("GET", "/Page/x/1/Attributes?DocumentID=" + param(URLEncoder.encode("<b>.pdf", "UTF-8")), null));
	}

	@Test
	public void pageImage() throws Exception {
		// Pages are numbered from 0; at scale 0.5 the Letter page gives 306 by 396 pixels.
		BufferedImage page = image("/Page/x/2?Scale=0.5&DocumentID=" + param("sample.pdf"));
		assertEquals(306, page.getWidth());
		assertEquals(396, page.getHeight());
		assertTrue(call("GET", "/Page/x/0?ContentType=svg&DocumentID=" + param("sample.pdf"), null)
				.startsWith("200 <svg xmlns=\"http://www.w3.org/2000/svg\" width=\"612\" height=\"792\">"));
		// Page 3 of a three-page document is past the end, and that error comes back as 500, not
		// 404.
		assertTrue(call("GET", "/Page/x/3?DocumentID=" + param("sample.pdf"), null).startsWith("500 Imaging Server Error: "));
		assertTrue(call("GET", "/Page/x/0?DocumentID=" + param(outside), null).startsWith("404 "));
		// The hash kept in the session for one document doesn't stand for another.
		call("GET", "/Document/x/Attributes?DocumentID=" + param("sample.pdf"), null);
		assertEquals("404 Source document: none.pdf missing content or is not available. <br/>",
				call("GET", "/Page/x/0?DocumentID=" + param("none.pdf"), null));
	}

	@Test
	public void pageTile() throws Exception {
		// The tile is a 100 by 50 region starting at x 10, y 20 of the 306 by 396 page at scale
		// 0.5.
		BufferedImage tile = image("/Page/x/0/Tile/10/20/100/50?Scale=0.5&DocumentID=" + param("sample.pdf"));
		assertEquals(100, tile.getWidth());
		assertEquals(50, tile.getHeight());
		assertTrue(call("GET", "/Page/x/0/Tile/10/20/100/50?DocumentID=" + param(outside), null).startsWith("404 "));
		assertEquals("404 Source document: &lt;b&gt;.pdf missing content or is not available. <br/>",
				call("GET", "/Page/x/0/Tile/10/20/100/50?DocumentID=" + param(URLEncoder.encode("<b>.pdf", "UTF-8")), null));
	}

	@Test
	public void annotations() throws Exception {
		String path = "/Document/x/Art/x?DocumentID=" + param("sample.pdf") + "&AnnotationID=";
		// An annotation that has never been saved reads as 200 with an empty body, not as an
		// error.
		assertEquals("200 ", call("GET", path + param("a"), null));
		assertEquals("200 ", call("POST", path + param("a"), "<markup>one</markup>"));
		assertEquals("200 <markup>one</markup>", call("GET", path + param("a"), null));
		// Saved while another document was opened last, and still found once this one is opened again.
		call("GET", "/Document/x/Attributes?DocumentID=" + param("sample.pdf"), null);
		call("GET", "/Document/x/Attributes?DocumentID=" + param("other.pdf"), null);
		call("POST", path + param("b"), "<markup>two</markup>");
		call("GET", "/Document/x/Attributes?DocumentID=" + param("sample.pdf"), null);
		assertEquals("200 <markup>two</markup>", call("GET", path + param("b"), null));
		// A name that climbs out of the markups folder is refused with a 500 and this message.
		assertEquals("500 Imaging Server Error: Invalid annotation location, <br/>",
				call("GET", path + param("/../../a"), null));
	}

	@Test
	public void licenceIsRefused() throws Exception {
		// The getLicense on this classpath always throws, so only the error answer can be checked.
		assertTrue(call("GET", "/License/ClientViewer?v=1&iv=2&p=3", null).startsWith("500 Imaging Server Error: "));
	}

	@Test
	public void unmatchedPathIsNotFound() throws Exception {
		// No handler regexp matches this path, so the servlet's own 404 answers.
		assertTrue(call("GET", "/Document/x/Other", null).startsWith("404 "));
	}

	@Test
	public void fastPageCount() throws Exception {
		// Binds the port that start() gave the web app, so its fast page count requests reach this
		// server.
		HttpServer imaging = ImagingServer.start(imagingPort);
		try {
			assertEquals("200 pages=3", call("GET", "/GetFastPageCount?fileName=sample.pdf", null));
			assertEquals("200 Error", call("GET", "/GetFastPageCount?fileName=" + URLEncoder.encode(outside, "UTF-8"), null));
		}
		finally {
			imaging.stop(0);
		}
		// The same answers are expected with nothing listening on the imaging port after stop(0).
		assertEquals("200 pages=3", call("GET", "/GetFastPageCount?fileName=sample.pdf", null));
		assertEquals("200 Error", call("GET", "/GetFastPageCount?fileName=none.pdf", null));
	}

	@Test
	public void issueRequest() throws Exception {
		HttpServer imaging = ImagingServer.start(0);
		try {
			String source = URLEncoder.encode(new File(folder, "sample.pdf").getPath(), "UTF-8");
			// Calls the imaging server directly; the expected "3" is the body that the server
			// sends for this query.
			assertEquals("3", PccImagingService.issueRequest("http://localhost:" + imaging.getAddress().getPort()
					+ "/convert2swf?fastpgcnt&source=" + source, null, true));
		}
		finally {
			imaging.stop(0);
		}
		StringWriter written = new StringWriter();
		PrintWriter writer = new PrintWriter(written);
		// Each method of this proxy returns the writer, so getWriter() hands issueRequest the
		// StringWriter-backed PrintWriter.
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> writer);
		// An unknown URL scheme makes issueRequest return null and write the exception message to
		// the response.
		assertNull(PccImagingService.issueRequest("nothing:/x", response, true));
		writer.flush();
		assertEquals("unknown protocol: nothing", written.toString());
	}

	@Test
	public void decodeParamRules() {
		// A single digit appended after the encoded text does not appear in the result, even when
		// the text itself ends in a digit.
		assertEquals("a.pdf", Handler.decodeParam(param("a.pdf") + "2"));
		assertEquals("a.pdf7", Handler.decodeParam(param("a.pdf7") + "1"));
		// Decoding stops at a pair of NULs, while a lone NUL is dropped and the text after it is
		// kept.
		assertEquals("a.pdf", Handler.decodeParam(param("a.pdf\0\0rest")));
		assertEquals("ab", Handler.decodeParam(param("a\0b")));
		try {
			// Text that is not valid after the "e" must throw a RuntimeException; falling through
			// to the AssertionError fails the test.
			Handler.decodeParam("e%%%");
			throw new AssertionError("no error for a malformed parameter");
		}
		catch (RuntimeException expected) {
		}
	}
}
