/*
 * Reads and writes annotation XML for a document. A POST stores the request body as UTF-8 in a
 * file under the markups folder. Any other method streams that file back as application/xml, or
 * sends an empty body of length 0 when the file does not exist. The file name joins the markups
 * folder, a file hash, the DocumentID and the AnnotationID. The hash is the one an earlier
 * document-attributes request stored in the session under "UniqueFileIdHash_" plus the DocumentID,
 * so that request must come first; without it, the name contains the text "null". Every failure
 * becomes a 500 plain-text message.
 */
package sylazo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.util.regex.Matcher;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import pccviewerservices.ServiceLocator;

public class GetDocumentArt extends Handler {

	@Override
	public String getRegexp() {
		return "\\/Document\\/([^\\/]+)\\/Art\\/([^\\/]+)$";
	}

	@Override
	public void invoke(Matcher matcher, ServletContext application, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		
		try {
			String postData = "";
			if ("POST".equals(request.getMethod()))
			{
				// The body is read before any parameter is fetched because getPostData sets the
				// UTF-8 request encoding, which only takes effect if nothing has been read yet.
				postData = getPostData(request);
			}

	        String DocumentID = URLDecoder.decode(Handler.decodeParam( request.getParameter("DocumentID") ), "UTF-8");
	        String AnnotationID = Handler.decodeParam( request.getParameter("AnnotationID") );        
			File folder = new File( ServiceLocator.getInstance(application).getApplicationConfig().getMarkupsFolder() );
			// The folder is created first so that the FileOutputStream below can create the
			// annotation file inside it.
			if ( !folder.exists() ) folder.mkdirs();
			String annotationPrefix = ServiceLocator.getInstance(application).getApplicationConfig().getMarkupsFolder() + request.getSession().getAttribute( "UniqueFileIdHash_" + DocumentID ) + "_";
			String annotationFile = annotationPrefix + DocumentID + "_" + AnnotationID + ".xml";        	
			// This rejects any DocumentID or AnnotationID containing separators or ".." segments
			// that would move the file into a different directory from the prefix.
			if ( !isInSameFolder( new File( annotationPrefix ), new File( annotationFile ) ) )
			{
				throw new IOException( "Invalid annotation location" );
			}
			if ("POST".equals(request.getMethod()))
			{
				OutputStream outputFile = new FileOutputStream( annotationFile );
				ByteArrayInputStream bais = new ByteArrayInputStream( postData.getBytes("UTF8"));
				CopyUtils.copyBytes(bais, outputFile);
				outputFile.close();
			}
			else
			{
				InputStream inputStream = null;
				
				int size = 0;

				response.setContentType("application/xml");
				// A missing annotation file is not an error: the reply is an empty XML response
				// with length 0.
				if ( (new File( annotationFile )).exists() ) 
				{
					inputStream = new FileInputStream(annotationFile);
					size = CopyUtils.copyBytes(inputStream, response.getOutputStream());
					inputStream.close();
				}
		        response.setContentLength(size);	
			}
		}
		catch (Exception exception)
		{
			String errorMsg =
					"Imaging Server Error: " + exception.getMessage() + ", <br/>";
			response.setContentType("text/plain");
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.getWriter().write(errorMsg);
		}
	}
	
	
	/**
	 * Returns true only when both paths have the same parent directory after canonical resolution
	 * of ".", ".." and links. A reference with no parent gives false.
	 */
	private static boolean isInSameFolder(File reference, File file) throws IOException
	{
		File expected = reference.getCanonicalFile().getParentFile();
		File actual = file.getCanonicalFile().getParentFile();
		return expected != null && expected.equals(actual);
	}

	//**********************************************************************
	//  method getPostData
	//**********************************************************************
	public   String getPostData(HttpServletRequest req) throws IOException
	{
		// Must run before the parameters or the body are first read, or the container has already
		// fixed the encoding. The copy below also decodes explicitly as UTF-8.
		req.setCharacterEncoding("UTF-8");
		InputStream in = req.getInputStream();
		StringWriter sw = new StringWriter();
		CopyUtils.copy(in, sw, "UTF-8");
		return sw.toString();
	}
}
