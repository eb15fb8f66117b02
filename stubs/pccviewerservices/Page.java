// Stand-in for the viewer services library, which can't be had: only the members that sylazo calls.
// Pages are rendered by Apache PDFBox, at 72 dpi for scale 1. This is no SVG renderer: an SVG is the
// rendered page, embedded as a PNG in an <svg> of the same size.
package pccviewerservices;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

public class Page {

	private final ServiceLocator locator;
	private final String documentId;
	private final int pageNumber;

	public Page(ServiceLocator locator, String documentId, int pageNumber, String hash, boolean svg) {
		this.locator = locator;
		this.documentId = documentId;
		this.pageNumber = pageNumber;
	}

	private BufferedImage render(double scale) throws IOException {
		try (PDDocument document = PDDocument.load(locator.findDocument(documentId))) {
			return new PDFRenderer(document).renderImage(pageNumber, (float) scale);
		}
	}

	public String getAttributes() throws IOException {
		BufferedImage image = render(1);
		return "{\"width\":" + image.getWidth() + ",\"height\":" + image.getHeight() + "}";
	}

	public InputStream getPage(String ext) throws IOException {
		return encode(render(1), ext);
	}

	public InputStream getScaledPage(double scale, String ext) throws IOException {
		return encode(render(scale), ext);
	}

	public InputStream getTile(double scale, int x, int y, int w, int h, String ext) throws IOException {
		return encode(render(scale).getSubimage(x, y, w, h), ext);
	}

	private static InputStream encode(BufferedImage image, String ext) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (!ImageIO.write(image, ext.equals("svg") ? "png" : ext, bytes))
			throw new IOException("Unsupported content type: " + ext);
		if (ext.equals("svg")) {
			String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + image.getWidth() + "\" height=\""
					+ image.getHeight() + "\"><image width=\"100%\" height=\"100%\" href=\"data:image/png;base64,"
					+ Base64.getEncoder().encodeToString(bytes.toByteArray()) + "\"/></svg>";
			return new ByteArrayInputStream(svg.getBytes(StandardCharsets.UTF_8));
		}
		return new ByteArrayInputStream(bytes.toByteArray());
	}
}
