/*
 * Returns the client viewer license as plain text. The text is built by a PrizmContentConnect from
 * the v and iv parameters and the API type parsed from p. Any failure writes a 500 text message.
 */
package sylazo;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.regex.Matcher;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import pccviewerservices.PrizmContentConnect;
import pccviewerservices.ServiceLocator;

public class GetLicense extends Handler {

	@Override
	public String getRegexp() {
		return "\\/License\\/ClientViewer$";
	}

	@Override
	public void invoke(Matcher matcher, ServletContext application, HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		String responseData = "";
		String version = request.getParameter("v");
		String iv = request.getParameter("iv");
		int apiType = 0;

		try {
			// Integer.valueOf(null) throws NumberFormatException, so an absent p, like a
			// non-numeric one, leaves apiType at 0.
			apiType = Integer.valueOf(request.getParameter("p"));
		}
		catch (NumberFormatException ignored) {

		}

		PrintWriter writer = response.getWriter();
		try {
			response.setContentType("text/plain");
			PrizmContentConnect content = new PrizmContentConnect(ServiceLocator.getInstance(application));
			content.getLicense(version, iv, apiType);
			// The result of this call is the one written to the response.
			responseData = content.getLicense(version, iv, apiType);
			writer.write(responseData);
		}
		catch (Exception exception) {
			String errorMsg = "Imaging Server Error: " + exception.getMessage() + ", <br/>";
			writer.write( errorMsg );
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
}
