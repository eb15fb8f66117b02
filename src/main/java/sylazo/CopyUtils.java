/*
 * Copies an input stream to its end, either as raw bytes to an output stream or decoded with the
 * named charset into a character writer.
 */
package sylazo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;

public class CopyUtils {

	// Returns the number of bytes copied.
	public static int copyBytes(InputStream in, OutputStream out) throws IOException {
		return (int) in.transferTo(out);
	}

	public static void copy(InputStream in, Writer out, String encoding) throws IOException {
		new InputStreamReader(in, encoding).transferTo(out);
	}
}
