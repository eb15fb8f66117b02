// Stand-in for the viewer services library, which can't be had: only the members that sylazo calls.
// Documents are PDFs, opened with Apache PDFBox.
package pccviewerservices;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;

public class Document {

	public enum ViewerType { Html5 }

	private final ServiceLocator locator;
	private final String documentId;

	public Document(ServiceLocator locator, String documentId, String hash) {
		this.locator = locator;
		this.documentId = documentId;
	}

	private PDDocument open() throws IOException {
		return PDDocument.load(locator.findDocument(documentId));
	}

	public void prepareForViewing(ViewerType viewerType, boolean svg) throws IOException {
		open().close();
	}

	public String getAttributes_PageCount(int desiredConfidence) throws IOException {
		try (PDDocument document = open()) {
			return "{\"pageCount\":" + document.getNumberOfPages() + ",\"pageCountConfidence\":100}";
		}
	}
}
