// Stand-in for the imaging server, which can't be had: it answers only the fast page count that
// GetFastPageCount asks for, /convert2swf?fastpgcnt&source=PATH, with the PDF's page count
// (Apache PDFBox), and 404 to anything else. Start: java imagingserver.ImagingServer PORT
package imagingserver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.pdmodel.PDDocument;

public class ImagingServer {

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", ImagingServer::answer);
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		boolean fastPageCount = false;
		String source = null;
		if ("/convert2swf".equals(exchange.getRequestURI().getPath()) && query != null) {
			for (String part : query.split("&")) {
				if (part.equals("fastpgcnt"))
					fastPageCount = true;
				else if (part.startsWith("source="))
					source = URLDecoder.decode(part.substring("source=".length()), StandardCharsets.UTF_8);
			}
		}
		int status = 404;
		String body = "Not found";
		if (fastPageCount && source != null) {
			try (PDDocument document = PDDocument.load(new File(source))) {
				status = 200;
				body = String.valueOf(document.getNumberOfPages());
			}
			catch (IOException e) {
				status = 500;
				body = String.valueOf(e.getMessage());
			}
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
