/*
 * Answers the document-attributes request, which registers a document for the other handlers. It
 * resolves the file from DocumentID and computes its file hash. It stores that hash in the session
 * under "UniqueFileIdHash_" plus the DocumentID, where GetDocumentArt, GetImage and GetImageTile
 * look for it. It then returns the page count text that a Document object produces. A file outside
 * the document folder, or one with no hash, gets a 404 text message, and any later failure gets a
 * 500.
 */
package sylazo;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.regex.Matcher;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import pccviewerservices.Document;
import pccviewerservices.ServiceLocator;
import pccviewerservices.Utils;

public class GetDocumentAttributes extends Handler {

	@Override
	public String getRegexp() {
		return "\\/Document\\/([^\\/]+)\\/Attributes$"; 
	}

	@Override
	public void invoke(Matcher matcher, ServletContext application, HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		String uniqueFileIdHash = "";
		String desiredFileExtension;

        String DocumentID = URLDecoder.decode(Handler.decodeParam( request.getParameter("DocumentID") ), "UTF-8");
        
        String documentName = new File(DocumentID).getName();
        String documentLocation = new File(DocumentID).getParent();
        
		if (Utils.isEmpty(documentLocation))
			documentLocation = ServiceLocator.getInstance(application).getApplicationConfig().getDocumentFolder();
        
		String desiredPageCountConfidenceString = request.getParameter("DesiredPageCountConfidence");
		// Defaults to 100. Integer.valueOf(null) throws NumberFormatException, so an absent
		// parameter lands in the catch and keeps 100, just like non-numeric text does.
		int desiredPageCountConfidence = 100;
		
		try {
			desiredPageCountConfidence = Integer.valueOf(desiredPageCountConfidenceString);
		}
		catch ( NumberFormatException ignored ) {

		}

		// A file outside the configured document folder is never hashed, so it keeps the empty
		// hash and gets the 404 below.
		if (Handler.isInDocumentFolder(application, new File(documentLocation, documentName)))
			uniqueFileIdHash = PrizmSample.getFileHash(Utils.combine(documentLocation, documentName));

		if (PrizmSample.isEmpty(uniqueFileIdHash))
		{
			String errorMsg =
				"Source document: " + Handler.escapeHtml(documentName) + " missing content or is not available. <br/>";

			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			response.getWriter().write(errorMsg);

			return;
		}

		try {
			// The session entry is written only after the hash is known to be non-empty, so other
			// handlers never find an empty value stored here.
			request.getSession().setAttribute("UniqueFileIdHash_" + DocumentID, uniqueFileIdHash);

			Document doc = new Document(ServiceLocator.getInstance(application), DocumentID, 
					uniqueFileIdHash);

			// if ContentType is defined as a query string parameter, initiate conversion here.
			desiredFileExtension = request.getParameter("ContentType");
			if (!PrizmSample.isEmpty(desiredFileExtension))
				doc.prepareForViewing(Document.ViewerType.Html5, desiredFileExtension.equals("svg"));

			String resp = doc.getAttributes_PageCount(desiredPageCountConfidence);

			response.setStatus(HttpServletResponse.SC_OK);
			response.setContentType("text/plain");
			response.getWriter().write(resp);
		}
		catch (Exception exception) {
			String errorMsg =
					"Imaging Server Error: " + exception.getMessage() + ", <br/>";
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.getWriter().write(errorMsg);
		}
	}
}
