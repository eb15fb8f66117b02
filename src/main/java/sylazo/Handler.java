/*
 * Base class for the path-routed request handlers. Each subclass supplies a regular expression for
 * the request path and an invoke method that reads groups from the resulting Matcher. The static
 * helpers unwrap encoded parameters, test whether a file lies in the configured document folder,
 * escape text for HTML error messages and turn off response caching.
 */
package sylazo;

import java.io.File;
import java.io.IOException;
import java.util.Base64;
import java.util.regex.Matcher;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import pccviewerservices.ServiceLocator;

public abstract class Handler {

	static void setNoCaching(HttpServletResponse response) { 
		response.setHeader("Expires", "Sat, 6 May 1995 12:00:00 GMT"); 
		response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate"); 
		response.addHeader("Cache-Control", "post-check=0, pre-check=0"); 
		response.setHeader("Pragma", "no-cache"); 
	} 

	public abstract String getRegexp();
	public abstract void invoke(Matcher matcher, ServletContext application, HttpServletRequest request, HttpServletResponse response) throws IOException;

	/**
	 * Strips one leading "e" and one trailing 1, 2 or 3, base64-decodes the rest with the platform
	 * charset, cuts at the first pair of NUL characters and drops any NULs left. For example,
	 * "eYWJj1" becomes "YWJj" and then "abc". Invalid base64 becomes a RuntimeException, and a
	 * null argument throws at the first replaceAll.
	 */
	static String decodeParam( String arg )
	{
		arg = arg.replaceAll( "^e", "" );
		arg = arg.replaceAll( "[123]$", "" );
		
	    try {
			arg = new String(Base64.getDecoder().decode(arg));
			int pos = arg.indexOf("\0\0");
			if ( pos != -1 )
			{
				arg = arg.substring(0, pos);
			}
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		}
	    arg = arg.replace("\0", "");
	    
		return arg;
	}

	// Whether the file lies inside the documents folder.
	static boolean isInDocumentFolder( ServletContext application, File file ) throws IOException
	{
		File folder = new File( ServiceLocator.getInstance(application).getApplicationConfig().getDocumentFolder() );
		// Path.startsWith compares whole name elements, so /docs2/a.pdf does not count as inside
		// /docs. Canonical resolution first removes ".." segments and links.
		return file.getCanonicalFile().toPath().startsWith( folder.getCanonicalFile().toPath() );
	}

	// The text, safe to write into HTML.
	static String escapeHtml( String text )
	{
		// The ampersand is replaced first, so the entities added afterwards are not escaped a
		// second time.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
