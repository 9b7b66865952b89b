// Stand-in for the HTTP client library's HTTPConnection: only matchNonProxy, answering from the
// list of hosts not to proxy that the server's proxy settings hold (global setting dontproxylist:
// host names or *.domain patterns separated by commas).
package HTTPClient;

import com.adventnet.appmanager.util.DBUtil;

public class HTTPConnection {

	public static boolean matchNonProxy(String host) {
		String nonProxyHosts = DBUtil.getGlobalConfigValue("dontproxylist");
		if (host == null || nonProxyHosts == null) {
			return false;
		}
		for (String pattern : nonProxyHosts.toLowerCase().split(",")) {
			pattern = pattern.trim();
			if (!pattern.isEmpty() && (host.equalsIgnoreCase(pattern) || (pattern.startsWith("*") && host.toLowerCase().endsWith(pattern.substring(1))))) {
				return true;
			}
		}
		return false;
	}
}
