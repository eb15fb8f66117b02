/*
 * Sends each GET and each POST to the first handler, in array order, whose regexp finds a match in
 * the request URI, after calling Handler.setNoCaching on the response; when no regexp matches, the
 * answer is 404.
 */
package sylazo;

import java.io.IOException;
import java.util.Arrays;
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
	/**
	 * Built once per servlet instance, in the same order as handlers, so patterns[i] belongs to
	 * handlers[i].
	 */
	private final Pattern[] patterns = Arrays.stream(handlers).map(handler -> Pattern.compile(handler.getRegexp()))
			.toArray(Pattern[]::new);

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		for (int i = 0; i < handlers.length; i++) {
			Matcher matcher = patterns[i].matcher(request.getRequestURI());
			// find() accepts a match anywhere in the URI, so a regexp that is not anchored may
			// match inside a longer path, and the earlier handler wins when two match.
			if (matcher.find()) {
				Handler.setNoCaching(response);
				handlers[i].invoke(matcher, getServletContext(), request, response);
				return;
			}
		}
		response.sendError(HttpServletResponse.SC_NOT_FOUND);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		doGet(request, response);
	}
}
