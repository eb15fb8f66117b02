/*
 * Offers a static helper, with a private constructor so that no instance is created, that fetches
 * a URL and returns its body as a string through PrizmSample.convertStreamToString.
 */
package sylazo;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.http.HttpServletResponse;

/**
    The purpose of the PccImagingService class is to make requests to the imaging
    server.
*/
public class PccImagingService {

    //**********************************************************************
    //  constructor
    //**********************************************************************
    private PccImagingService()
    {
    }
    
    /**
     * A malformed URL writes the exception message to the response and returns null. Connection
     * and read failures propagate as IOException.
     */
    public static String issueRequest(String uriString, HttpServletResponse response, boolean sync ) throws IOException
    {
        URL url;

        try {
            url = new URL(uriString);
        }
        catch (MalformedURLException e) {
            response.getWriter().write( e.getMessage() );
            return null;
        }

        URLConnection urlConnection = url.openConnection();

        InputStream inputStream = urlConnection.getInputStream();
        
        return PrizmSample.convertStreamToString(inputStream);
    }
}
