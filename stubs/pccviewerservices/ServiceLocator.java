// Stand-in for the viewer services library, which can't be had: only the members that sylazo calls.
package pccviewerservices;

import java.io.File;

import javax.servlet.ServletContext;

public class ServiceLocator {

	public static class ApplicationConfig {
		private final ServletContext application;

		ApplicationConfig(ServletContext application) {
			this.application = application;
		}

		public String getDocumentFolder() {
			return application.getInitParameter("DocumentFolder");
		}

		public String getMarkupsFolder() {
			return application.getInitParameter("MarkupsFolder");
		}
	}

	private final ApplicationConfig config;

	private ServiceLocator(ServletContext application) {
		config = new ApplicationConfig(application);
	}

	public static ServiceLocator getInstance(ServletContext application) {
		return new ServiceLocator(application);
	}

	public ApplicationConfig getApplicationConfig() {
		return config;
	}

	// As the handlers do: a document ID with no folder is in the documents folder.
	File findDocument(String documentId) {
		File file = new File(documentId);
		return file.getParent() == null ? new File(config.getDocumentFolder(), documentId) : file;
	}
}
