/*
 * Runs GET requests and follows redirects by hand. makeRequest builds an unconnected
 * HttpURLConnection with headers, timeouts, redirects turned off and, when enabled, stored
 * cookies. doRequest connects it, follows 3xx Location headers by building a new connection for
 * each hop, and hands a 200 response to a ResponseParser. When SdkConfig.cookiesEnabled() is true,
 * cookies from each 200 and redirect response go into GemiusCookieStore. doRequest also first
 * removes the cookies a platform CookieManager holds for the starting URL. The two show methods
 * only log header maps through Logger.
 */
package unnamed;

import android.text.TextUtils;

import com.gemius.sdk.internal.communication.RequestException;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HttpClient {
	/**
	 * Returns the parser's result, or null when there is no parser. Throws RequestException on too
	 * many hops, a status outside 200 and 300–307, or a redirect without Location.
	 */
	public static Object doRequest(HttpURLConnection urlConn, String userAgent, String netpanelHeader, String encoding, ResponseParser parser) throws RequestException, IOException {

		// count goes up before each response is read, so a limit of N allows N−1 responses. With N
		// = 5, that is the first response plus 3 redirects, and the fifth pass throws.
		int count = 0;

		// Drop cookies the default cookie handler holds for this URL
		CookieHandler ch = CookieHandler.getDefault();

		if (ch != null && ch instanceof CookieManager) {

			CookieStore store = ((CookieManager) ch).getCookieStore();

			if (store != null) {
				try {
					URI uri = urlConn.getURL().toURI();

					// Clearing these before connect keeps a CookieManager from adding its own
					// cookies for this URI.
					for (HttpCookie c : store.get(uri)) {
						store.remove(uri, c);
					}

				} catch (URISyntaxException e) {

					Logger.e(e.getMessage());
				}
			}
		}

		try {
			urlConn.connect();

			while (true) {
				if (++count >= SdkConfig.MAX_REDIRECTS) {
					urlConn.disconnect();
					throw new RequestException("Too many redirections");
				}

				int resultCode = urlConn.getResponseCode();

				if (resultCode == HttpURLConnection.HTTP_OK) {

					if (SdkConfig.cookiesEnabled()) {
						GemiusCookieStore.getInstance(AppContext.get()).parse(urlConn);
					}

					if (parser != null) {
						Object result = parser.parse(urlConn);
						urlConn.disconnect();
						return result;
					} else {
						urlConn.disconnect();
						return null;
					}
				} else if (resultCode < 300 || resultCode > 307) {
					urlConn.disconnect();
					throw new RequestException("Server Error. Response code:" + resultCode);
				}

				// Cookies from the redirect response are stored before the next hop, so
				// makeRequest can send them on it.
				if (SdkConfig.cookiesEnabled()) {
					GemiusCookieStore.getInstance(AppContext.get()).parse(urlConn);
				}

				String loc = urlConn.getHeaderField("Location");

				if (loc != null) {

					urlConn.disconnect();

					URL oldUrl = urlConn.getURL();
					URL newUrl = new URL(oldUrl, loc);

					// urlConn is reassigned, so the finally block disconnects the latest
					// connection.
					urlConn = HttpClient.makeRequest(newUrl, userAgent, netpanelHeader, encoding);
					urlConn.connect();

				} else {
					throw new RequestException("Missing Location in redirect response");
				}
			}
		} catch (IOException e) {
			throw new IOException(e);
		} finally {
			urlConn.disconnect();
		}
	}

	public static String getBaseUrl(String url) throws MalformedURLException {

		URL newUrl = new URL(url);
		String file = newUrl.getPath();

		int lastIndex = file.lastIndexOf("/");

		if (lastIndex >= 0) {
			file = file.substring(0, file.lastIndexOf("/"));
		}

		return newUrl.getProtocol() + "://" + newUrl.getAuthority() + file + "/";
	}

	/**
	 * Returns the connection without connecting, and it is doRequest that calls connect().
	 */
	public static HttpURLConnection makeRequest(URL url, String userAgent, String netpanelHeader, String encoding) throws IOException {

		HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();

		// if client supports storing cookies, then read cookies and send all valid cookies to server.
		if (SdkConfig.cookiesEnabled()) {
			GemiusCookieStore.getInstance(AppContext.get()).addCookieHeader2URLConnection(urlConn);
		}

		urlConn.setDoInput(true);
		urlConn.setRequestMethod("GET");
		urlConn.setReadTimeout(4000 /* milliseconds */);
		urlConn.setConnectTimeout(8000 /* milliseconds */);
		// Turned off so that doRequest sees each 3xx response and can store its cookies.
		urlConn.setInstanceFollowRedirects(false);

		if (!TextUtils.isEmpty(userAgent)) {

			urlConn.setRequestProperty("User-Agent", userAgent);
		}

		if (!TextUtils.isEmpty(netpanelHeader)) {
			urlConn.setRequestProperty("X-Gemius-Netpanel", netpanelHeader);
		}

		if (!TextUtils.isEmpty(encoding)) {
			urlConn.setRequestProperty("Accept-Encoding", encoding);
		}

		return urlConn;

	}

	public static void showRequestHeader(URLConnection urlConn) {

		Logger.v("Request Header ------>");
		Map<String, List<String>> requestProperties = urlConn.getRequestProperties();

		for (Iterator<String> it = requestProperties.keySet().iterator(); it.hasNext(); ) {
			String headerKey = it.next();

			// A null key, which some implementations use for the status line, is skipped.
			if (headerKey != null) {

				List<String> list = requestProperties.get(headerKey);

				if (list != null) {
					for (Iterator<String> it1 = list.iterator(); it1.hasNext(); ) {

						Logger.v(headerKey + ":" + it1.next());
					}
				}
			}
		}

		Logger.v("<------ Request Header");
	}

	public static void showResponseHeader(URLConnection urlConn) {

		Logger.v("Response Header ------>");
		Map<String, List<String>> headerFields = urlConn.getHeaderFields();

		for (Iterator it = headerFields.keySet().iterator(); it.hasNext(); ) {
			String headerKey = (String) it.next();

			// As in showRequestHeader, a null key is skipped here.
			if (headerKey != null) {

				List list = headerFields.get(headerKey);

				if (list != null) {
					for (Iterator it1 = list.iterator(); it1.hasNext(); ) {
						Logger.v(headerKey + ":" + it1.next());
					}
				}
			}
		}

		Logger.v("<------ Response Header");
	}
}
