/*
 * Serves one rendered page image. The page number comes from the matched path, the document from
 * the decoded DocumentID parameter, and the format from ContentType, which defaults to png. SVG is
 * returned from the page as is; any other format is rendered through getScaledPage at the parsed
 * scale, which is reset to 1.0 when it is not above 0 and at most 1. The file hash is taken from
 * the session when a document-attributes request stored one. It is computed directly only when
 * none is stored and the file lies inside the document folder. An empty hash gives a 404, and any
 * rendering failure gives a 500 text message.
 */
package sylazo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.regex.Matcher;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import pccviewerservices.Page;
import pccviewerservices.ServiceLocator;
import pccviewerservices.Utils;

public class GetImage extends Handler 
{
	@Override
	public String getRegexp() {
		return "\\/Page\\/([^\\/]+)\\/(\\d+)$";
	}

	
	@Override
	public void invoke(Matcher matcher, ServletContext application, HttpServletRequest request,
			HttpServletResponse response) throws IOException {

        String DocumentID = URLDecoder.decode(Handler.decodeParam( request.getParameter("DocumentID") ), "UTF-8");
        
        String documentName = new File(DocumentID).getName();
        String documentLocation = new File(DocumentID).getParent();
        
		if (Utils.isEmpty(documentLocation))
			documentLocation = ServiceLocator.getInstance(application).getApplicationConfig().getDocumentFolder();
		
		String pageNumberString = matcher.group(2);				// 2 is index of group matching page number
		
		int pageNumber = 0;
		
		try {
			// Group 2 holds only digits, so parsing fails only on int overflow, and then the page
			// number stays 0.
			pageNumber = Integer.parseInt( pageNumberString );
		}
		catch ( NumberFormatException ignored ) {
			
		}

		String desiredFileExtension = request.getParameter("ContentType");
		if (PrizmSample.isEmpty(desiredFileExtension)) 
			desiredFileExtension = "png";
		String scaleQueryParm = request.getParameter("Scale");
		double scale = 1.0;
		try {
			// An absent or unparsable Scale keeps 1.0.
			if (scaleQueryParm != null)
				scale = Double.valueOf(scaleQueryParm);
		}
		catch (NumberFormatException ignored) {

		}
		// For example, Scale=0.5 is kept, while Scale=2 or Scale=-1 falls back to 1.0.
		if ( scale <= 0 || scale > 1 ) {
			scale = 1.0;
		}
		
		
		// A hash from an earlier document-attributes request is reused as is. The folder check and
		// the hashing run only when no hash is stored.
		String uniqueFileIdHash = (String)request.getSession().getAttribute("UniqueFileIdHash_" + DocumentID);
		if (PrizmSample.isEmpty(uniqueFileIdHash) && Handler.isInDocumentFolder(application, new File(documentLocation, documentName)))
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
			InputStream contentStream;
			
			int size = 0;
			
			// Only the exact lowercase "svg" takes this branch. The last Page argument is true
			// here and false in the raster branch.
			if (desiredFileExtension.equals("svg")) {				

				Page page = new Page(ServiceLocator.getInstance(application), DocumentID, pageNumber, uniqueFileIdHash, true);
				contentStream = page.getPage(desiredFileExtension);	// PRIZM call is made here to get SVG stream.
				response.setContentType("image/svg+xml");				
				size = CopyUtils.copyBytes(contentStream, response.getOutputStream());
			}
			else {		
				
				Page page = new Page(ServiceLocator.getInstance(application), DocumentID, pageNumber, uniqueFileIdHash, false);
				contentStream = page.getScaledPage( scale, desiredFileExtension);	// PRIZM call is made here to get image stream
				// The MIME type is built from the extension, so "jpeg" gives "image/jpeg".
				response.setContentType("image/" + desiredFileExtension);
				response.setStatus(HttpServletResponse.SC_OK);
				size = CopyUtils.copyBytes(contentStream, response.getOutputStream());
			}
			contentStream.close();
	        
	        response.setContentLength(size);
		}
		catch (Exception exception)
		{
			String errorMsg =
					"Imaging Server Error: " + exception.getMessage() + ", <br/>";
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.getWriter().write(errorMsg);
		}
	}

}
