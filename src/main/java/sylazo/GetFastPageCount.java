/*
 * A servlet that writes "pages=N" for a document. The count comes from a cache file in the temp
 * folder when one exists; otherwise it is fetched over HTTP from the conversion endpoint and then
 * saved to that file. The fileName parameter is split into folder and name, and a bare name is
 * resolved against the configured document path. The file hash is stored in the session under
 * "UniqueFileIdHash_" plus fileName, even when it is empty. "Error" is written instead when the
 * file does not exist or fails the document-folder check.
 */
package sylazo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLEncoder;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import pccviewerservices.Utils;

public class GetFastPageCount extends HttpServlet {

	private static final long serialVersionUID = -2170936623201851823L;

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        ServletContext servletContext = request.getSession().getServletContext();
        ServletOutputStream os = response.getOutputStream();
        PrintWriter respWriter = new PrintWriter(os);
        String documentPath = PrizmSample.loadConfig(servletContext, respWriter).documentPath;
        String tempPath = PrizmSample.loadConfig(servletContext, respWriter).tempPath;

        String fileName = request.getParameter("fileName");
        // A missing fileName becomes empty text, which has no parent, so the folder falls back to
        // documentPath and the name is empty.
        if (fileName == null) fileName = "";
        File f = new File(fileName);
        // The parent path gets a trailing separator here, while documentPath is used as
        // configured; Utils.combine joins folder and name below.
        String folder = f.getParentFile() == null ? documentPath : f.getParentFile().getAbsolutePath() + File.separator;
        String file = f.getName();
        String pages = "1";
        String uniqueFileIdHash = "";
        if (Handler.isInDocumentFolder(servletContext, new File(folder, file)))
        	uniqueFileIdHash = PrizmSample.getFileHash(folder, file);
        request.getSession().setAttribute("UniqueFileIdHash_" + fileName, uniqueFileIdHash );
        
        String docFile = Utils.combine(folder, file);
        // The cache entry is keyed by hash and file name. For example, hash "abc" and "a.pdf" give
        // "abc_a.pdf_fastpagecount.txt", so a file whose content changes, and therefore gets a new
        // hash, gets a new entry.
        String fastPageCountFile = Utils.combine(tempPath, uniqueFileIdHash + "_" + file + "_fastpagecount.txt" );
        BufferedReader br;
        PrintWriter writer;
    	if ((new File(docFile)).exists() && !PrizmSample.isEmpty(uniqueFileIdHash))    	
    	{
	    	if ((new File(fastPageCountFile)).exists())
	    	{
	    		br = new BufferedReader(new InputStreamReader(new FileInputStream(fastPageCountFile)));
	            // Only the first line of the cache file is used as the count.
	            pages = br.readLine();
	            br.close();    	
	    	}
	    	else
	    	{
	            String urlPath = PrizmSample.loadConfig(servletContext, respWriter).getUrlStart() + "/convert2swf?fastpgcnt&source=" + URLEncoder.encode(docFile, "UTF-8");
	            URL url = new URL(urlPath);
	            InputStream in = url.openStream();
	            // The service's reply is taken as the count without parsing and saved, so later
	            // requests for the same hash skip the HTTP call.
	            pages = PrizmSample.convertStreamToString(in);
	            in.close();
                writer = new PrintWriter(fastPageCountFile);
                writer.write( pages );
                writer.close();
	    	}
	        os.print("pages=" + pages);
    	}
    	else
    		os.print("Error");
    }
    
}
