// Stand-in for the viewer services library, which can't be had: only the members that sylazo calls.
package pccviewerservices;

import java.io.File;

public class Utils {

	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	public static String combine(String folder, String file) {
		return new File(folder, file).getPath();
	}
}
