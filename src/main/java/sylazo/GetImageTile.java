/*
 * Serves a rectangular tile of a rendered page. The path supplies the page number and then x, y,
 * width and height as groups 2 to 6. Scale and ContentType choose the zoom and the format, with
 * png as the default format. The file hash is read from the session and computed only when it is
 * absent and the file lies inside the document folder; without a hash the reply is a 404. The
 * response is reset before the image bytes are streamed, and any failure from then on writes a 500
 * text message.
 */
package sylazo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.regex.Matcher;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import pccviewerservices.Page;
import pccviewerservices.ServiceLocator;

public class GetImageTile extends Handler {

	@Override
	public String getRegexp() {
		return "\\/Page\\/([^\\/]+)\\/(\\d+)\\/Tile\\/(\\d+)\\/(\\d+)\\/(\\d+)\\/(\\d+)$";
	}

	@Override
	public void invoke(Matcher matcher, ServletContext application, HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		// The regex admits only digits in groups 3 to 6, but the conversions below have no catch,
		// so a value beyond the int range throws out of invoke.
		String x_param = matcher.group(3);
		String y_param = matcher.group(4);
		String w_param = matcher.group(5);
		String h_param = matcher.group(6);

		int x,y,w,h;
		int pageNumber = 0;

        String DocumentID = URLDecoder.decode(Handler.decodeParam( request.getParameter("DocumentID") ), "UTF-8");

        String documentName = new File(DocumentID).getName();
        String documentLocation = "";

        // A parent such as docs in docs/a.pdf is made absolute against the process working
        // directory. A bare name has no parent and uses the configured folder.
        if (new File(DocumentID).getParentFile() != null)
        	documentLocation = new File(DocumentID).getParentFile().getAbsolutePath();

		if (documentLocation.length() == 0) 
			documentLocation = ServiceLocator.getInstance(application).getApplicationConfig().getDocumentFolder();
		
		String pageNumberString = matcher.group(2);				// 2 is index of group matching page number
		
		try {
			pageNumber = Integer.parseInt( pageNumberString );
		}
		catch ( NumberFormatException ignored ) {
			
		}


		String scaleQueryParm = request.getParameter("Scale");
		double scale = 1.0;
		// Any parsed value goes to getTile unchanged; an absent or unparsable Scale keeps 1.0.
		try {
			if (scaleQueryParm != null)
				scale = Double.valueOf(scaleQueryParm);
		}
		catch (NumberFormatException ignored) {

		}

		
		String requestedFileType = request.getParameter("ContentType");
		if (PrizmSample.isEmpty(requestedFileType)) 
			requestedFileType = "png";
		x = Integer.valueOf( x_param );
		y = Integer.valueOf( y_param );
		w = Integer.valueOf( w_param );
		h = Integer.valueOf( h_param );
		String uniqueFileIdHash = (String)request.getSession().getAttribute("UniqueFileIdHash_" + DocumentID);
		PrintWriter writer = response.getWriter();
		if (PrizmSample.isEmpty(uniqueFileIdHash) && Handler.isInDocumentFolder(application, new File(documentLocation, documentName)))
			uniqueFileIdHash = PrizmSample.getFileHash(documentLocation, documentName);
		
		if (PrizmSample.isEmpty(uniqueFileIdHash))
		{
			String errorMsg =
				"Source document: " + Handler.escapeHtml(documentName) + " missing content or is not available. <br/>";

			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			writer.write( errorMsg );

			return;
		}

		try {
	        // reset clears the status, headers and buffered output, so it must come before the
	        // image content type and status are set.
	        response.reset();
        	response.setContentType("image/" + requestedFileType);

			response.setStatus(HttpServletResponse.SC_OK);
			// Passing null removes any charset, so the content type stays a bare "image/..."
			// value.
			response.setCharacterEncoding(null);
			
			Page page = new Page(ServiceLocator.getInstance(application), DocumentID, pageNumber, uniqueFileIdHash, false);
			int size;
			// try-with-resources closes the tile stream even when the copy throws; the outer catch
			// then reports the failure.
			try (InputStream contentStream = page.getTile( scale, x, y, w, h, requestedFileType)) {	// PRIZM call is made here to get tile stream
				size = CopyUtils.copyBytes(contentStream, response.getOutputStream());
			}
			response.setContentLength(size);
		}
		catch (Exception exception)
		{
			String errorMsg =
					"Imaging Server Error: " + exception.getMessage() + ", <br/>";
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			writer.write(errorMsg);
		}
	}
}
