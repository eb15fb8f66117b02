/*
 * Answers a page-attributes request with the JSON that a Page object builds. The page number comes
 * from the matched URL path and the document from the decoded DocumentID parameter. The ID is
 * split into a file name and a parent folder, and the folder defaults to the configured document
 * folder. The request is served only when the file lies inside that folder and yields a non-empty
 * file hash; otherwise the reply is a 404 text message. SVG output is chosen from the browser
 * version and the optional ContentType parameter.
 */
package sylazo;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import pccviewerservices.Page;
import pccviewerservices.ServiceLocator;

public class GetAttributes extends Handler {

	@Override
	public String getRegexp() {
		return "\\/Page\\/([^\\/]+)\\/(\\d+)\\/Attributes$";
	}

	@Override
	public void invoke(Matcher matcher, ServletContext application, HttpServletRequest request, HttpServletResponse response)
			throws IOException {
        // DocumentID arrives wrapped twice: decodeParam removes the outer base64 layer, then URL
        // decoding runs on the result.
        String DocumentID = Handler.decodeParam( request.getParameter("DocumentID") );
        DocumentID = URLDecoder.decode(DocumentID, "UTF-8");
		String pageNumberString = matcher.group(2);				// 2 is index of group matching page number
		int pageNumber = 0;

		// The regex lets only digits into group 2, so parsing fails only on int overflow, such as
		// "99999999999", and then pageNumber stays 0.
		try {
			pageNumber = Integer.valueOf(pageNumberString);
		}
		catch ( NumberFormatException ignored ) {

		}
		String uaString = request.getHeader("User-Agent");
		Pattern pattern = Pattern.compile( "MSIE (\\d+)" );
		// A missing User-Agent header is matched as empty text, so useSvg stays true.
		Matcher ieMatcher = pattern.matcher( uaString == null ? "" : uaString );
		boolean useSvg = true;
		if ( ieMatcher.find() ) {
			int version = 0;
			try {
				version = Integer.valueOf( ieMatcher.group(1) );
			}
			catch ( NumberFormatException ignored ) {

			}
			// For example, "MSIE 8.0" gives version 8 and turns SVG off, while "MSIE 9.0" keeps it
			// on.
			useSvg = version > 8;
		}

		String desiredFileExtension = request.getParameter("ContentType");
		// Any ContentType other than "svg", such as "png", turns SVG off. An absent or empty value
		// keeps the browser-based choice.
		if (!PrizmSample.isEmpty(desiredFileExtension) && !desiredFileExtension.equals("svg"))
			useSvg = false;

		File f = new File(DocumentID);
		String documentName = f.getName();
		String documentLocation = f.getParent();
		if (PrizmSample.isEmpty(documentLocation))
			documentLocation = ServiceLocator.getInstance(application).getApplicationConfig().getDocumentFolder();
		String uniqueFileIdHash = "";
		// A file outside the document folder keeps the empty hash and falls into the 404 branch
		// below.
		if (Handler.isInDocumentFolder(application, new File(documentLocation, documentName)))
			uniqueFileIdHash = PrizmSample.getFileHash(documentLocation, documentName);

		if (PrizmSample.isEmpty(uniqueFileIdHash))
		{
			String errorMsg =
				"Source document: " + Handler.escapeHtml(documentName) + " missing content or is not available. <br/>";

			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			response.getWriter().write(errorMsg);

			return;
		}

		try {
			Page page = new Page(ServiceLocator.getInstance(application), DocumentID, pageNumber, uniqueFileIdHash, useSvg);

			String resp = page.getAttributes();

	        response.setContentType("application/json;charset=utf-8");
			response.setStatus(HttpServletResponse.SC_OK);
			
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
