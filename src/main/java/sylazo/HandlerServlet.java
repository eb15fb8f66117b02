package sylazo;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
    Hands each request to the handler whose regexp matches its path; 404 where none does.
*/
public class HandlerServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private final Handler[] handlers = { new GetDocumentAttributes(), new GetAttributes(), new GetImage(),
			new GetImageTile(), new GetDocumentArt(), new GetLicense() };

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		for (Handler handler : handlers) {
			Matcher matcher = Pattern.compile(handler.getRegexp()).matcher(request.getRequestURI());
			if (matcher.find()) {
				Handler.setNoCaching(response);
				handler.invoke(matcher, getServletContext(), request, response);
				return;
			}
		}
		response.sendError(HttpServletResponse.SC_NOT_FOUND);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		doGet(request, response);
	}
}
