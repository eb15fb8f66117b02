/*
 * Each loadConfig call builds a new Config from the servlet context's init parameters as they are
 * at that moment, and getUrlStart joins the host and port into an HTTP base URL. getFileHash
 * hashes a file's whole contents; the two-argument form first joins a folder and a name. Nothing
 * is cached between calls.
 */
package sylazo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.servlet.ServletContext;

/**
    Helpers shared by the handlers: the settings of web.xml, file hashes and stream reading.
*/
public class PrizmSample {

	public static class Config {
		public String documentPath;
		public String tempPath;
		String imagingServerHost;
		String imagingServerPort;

		public String getUrlStart() {
			return "http://" + imagingServerHost + ":" + imagingServerPort;
		}
	}

	public static Config loadConfig(ServletContext application, PrintWriter writer) {
		Config config = new Config();
		config.documentPath = application.getInitParameter("DocumentFolder");
		config.tempPath = application.getInitParameter("TempFolder");
		config.imagingServerHost = application.getInitParameter("ImagingServerHost");
		config.imagingServerPort = application.getInitParameter("ImagingServerPort");
		return config;
	}

	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	public static String getFileHash(String folder, String file) throws IOException {
		return getFileHash(new File(folder, file).getPath());
	}

	// Hex digest of the file's bytes; empty when the file is missing.
	public static String getFileHash(String path) throws IOException {
		File file = new File(path);
		// A directory also fails isFile(), so it gets the same empty hash as a missing file.
		if (!file.isFile())
			return "";
		try {
			StringBuilder hash = new StringBuilder();
			// MD5 gives 16 bytes and therefore 32 lowercase hex characters; %02x keeps the leading
			// zero (0x0a gives "0a"), and a negative byte such as -1 gives "ff".
			for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath())))
				hash.append(String.format("%02x", b));
			return hash.toString();
		}
		catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, and wrapping the exception keeps the method's
			// throws clause to IOException.
			throw new IOException(e);
		}
	}

	public static String convertStreamToString(InputStream in) throws IOException {
		// Reads until end of stream without closing it; bytes that are not valid UTF-8 become
		// U+FFFD.
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}
}
