// Stand-in for the viewer services library, which can't be had: only the members that sylazo calls.
// There is no licence server here, so the viewer licence is always refused.
package pccviewerservices;

import java.io.IOException;

public class PrizmContentConnect {

	public PrizmContentConnect(ServiceLocator locator) {
	}

	public String getLicense(String version, String iv, int apiType) throws IOException {
		throw new IOException("no viewer licence is available (licence stand-in)");
	}
}
