/*
 * Keeps one process-wide store of HTTP cookies keyed by cookie name, persisted in the
 * "GemiusSharedPrefs" preferences file. The first getInstance call loads the file. Each parse
 * writes every live cookie back as a hex string of a serialized SerializableCookie under
 * "cookie_<name>", with the names joined by commas under "names". parse reads Set-Cookie headers
 * from a response, fills in a default domain and path, and replaces or drops entries by name.
 * addCookieHeader2URLConnection purges expired entries, picks the cookies whose domain and path
 * match the request URL, and sets them as one Cookie header. Access to the map is wrapped in
 * blocks synchronized on the map itself.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.gemius.sdk.SerializableCookie;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpCookie;
import java.net.URLConnection;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GemiusCookieStore {

	/**
	 * Taken from the first getInstance call and used again by clear and parse to reach the
	 * preferences file.
	 */
	private Context context = null;

	/**
	 * Maps a name to an HttpCookie, so a cookie with the same name from another domain or path
	 * replaces the earlier one.
	 */
	private ConcurrentHashMap cookies = new ConcurrentHashMap();
	/**
	 * volatile, so the double-checked locking in getInstance publishes a fully built instance.
	 */
	private static volatile GemiusCookieStore instance = null;

	/**
	 * Loads from disk synchronously, so the first getInstance call pays for reading the file.
	 */
	private GemiusCookieStore(final Context ctx) {
		super();
		this.context = ctx;
		this.loadCookies(context, "GemiusSharedPrefs");
	}

	/**
	 * Returns uppercase hex of the serialized bytes, or null if serialization throws. Calling
	 * close a second time in finally is harmless.
	 */
	private static String serializeCookie(SerializableCookie cookie) {

		ObjectOutputStream oos = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		String retValue = null;

		try {
			oos = new ObjectOutputStream(bos);
			oos.writeObject(cookie);
			retValue = toHex(bos.toByteArray());
			oos.close();

		} catch (Throwable e) {
            e.printStackTrace();
		} finally {

			try {
				if (oos != null) {
					oos.close();
				}
			} catch (IOException e) {
                e.printStackTrace();
			}

		}

		return retValue;
	}

    @SuppressLint("DefaultLocale")
    private static String toHex(byte[] bytes) {

        // Capacity is two characters per byte. Padding makes every byte exactly two digits: byte
        // -1 masks to 255 and gives "FF", and byte 10 gives "0" + "a", which is "0A" after
        // upper-casing.
        StringBuffer hex = new StringBuffer(bytes.length << 1);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 255;
            if (b < 16)
                hex.append('0');
            hex.append(Integer.toHexString(b));
        }
        return hex.toString().toUpperCase();
    }

	/**
	 * Reads hex pairs back into bytes, so "0AFF" gives {0x0A, 0xFF}. Any failure, such as an
	 * object that is not a SerializableCookie, returns null.
	 */
	private static HttpCookie deserializeCookie(String data) {

		ObjectInputStream ois = null;
		Object o = null;
		HttpCookie cookie = null;

		try {
            final int len = data.length();
            // An odd length makes charAt(j + 1) throw on the last pair, and that is caught and
            // gives null. Character.digit ignores case, so the uppercase output of toHex reads
            // back correctly.
            byte[] bytes = new byte[len / 2];
            for (int j = 0; j < len; j += 2) {
                bytes[j / 2] = (byte) ((Character.digit(data.charAt(j), 16) << 4) + Character.digit(data
                        .charAt(j + 1), 16));
            }

			ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
			ois = new ObjectInputStream(bis);
			o = ois.readObject();

			cookie = ((SerializableCookie) o).getCookie();

			ois.close();

		} catch (Throwable e) {

            e.printStackTrace();
		} finally {

			try {
				if (ois != null) {
					ois.close();
				}
			} catch (IOException e) {
                e.printStackTrace();
			}
		}

		return cookie;
	}

	/**
	 * Compares <tt>HttpCookie</tt>s with following rules:
	 * <ul>
	 * <li>more specific path comes first
	 * <li>least specific path comes last
	 * <li>same path - no specific order
	 * </ul>
	 */
	final static class CookieOrderComparator implements Comparator {

		@Override
		public final int compare(Object obj1, Object obj2) {

			HttpCookie c1 = (HttpCookie) obj1;
			HttpCookie c2 = (HttpCookie) obj2;

			if (c1 == c2) {
				// Same instance, no doubt about it...
				return 0;
			}

			if (c1 == null) {
				return -1;
			}

			if (c2 == null) {
				return 1;
			}

			if (c1.getName().equals(c2.getName())) {
				if (c1.getPath().startsWith(c2.getPath())) {
					return -1;
				} else if (c2.getPath().startsWith(c1.getPath())) {
					return 1;
				}
			}

			return 0;
		}
	}

	/**
	 * Formats the cookies in `Cookie' header format ("Name=Value").
	 * <p/>
	 * If the cookies were originally provided by a version 1 (or later) cookie
	 * response header, this method will also format them accordingly.
	 */
	private static List formatCookieHeader(List cookies){
        // Sorts the caller's list in place.
        Collections.sort(cookies, new CookieOrderComparator());

        List header = new ArrayList();
        for (Object cookie1 : cookies) {
            HttpCookie cookie = (HttpCookie) cookie1;
            // Only the first cookie adds a "$Version" prefix, and only when its version is above
            // 0. HttpCookie.toString gives "name=value" for version 0 and the quoted version-1
            // form otherwise.
            if (cookies.indexOf(cookie) == 0) {
                int version = cookie.getVersion();
                if (version > 0) {
                    header.add("$Version=\"1\"");
                }
            }
            header.add(cookie.toString());
        }

        return header;
    }

	/**
	 * If "names" is absent, nothing is loaded. Entries that are missing, unreadable or expired are
	 * left out of memory.
	 */
	private void loadCookies(Context context, String prefsName) {

		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		String cookieNames = prefs.getString("names", null);
		String data;

		if (cookieNames != null) {

			synchronized (cookies) {
				for (String name : TextUtils.split(cookieNames, ",")) {
					data = prefs.getString("cookie_" + name, null);
					if (data != null) {
						HttpCookie cookie = deserializeCookie(data);

						if (cookie != null && !cookie.hasExpired()) {
							this.cookies.put(name, cookie);
						}
					}
				}
			}
		}
	}

	/**
	 * Double-checked locking. ctx is used only when the instance is first created, and later calls
	 * ignore their argument.
	 */
	public static GemiusCookieStore getInstance(Context ctx) {

		if (instance == null) {
			synchronized (GemiusCookieStore.class) {
				if (instance == null) {
					instance = new GemiusCookieStore(ctx);
				}
			}
		}

		return instance;
	}

	/**
	 * Collects the cookie response headers of a connection as "name:value" strings.
	 *
	 * @param urlConn connection whose response headers are read
	 */
	public static List parseHeader(URLConnection urlConn) {

		// Each entry looks like "Set-Cookie:<value>", which is a form HttpCookie.parse accepts.
		// Values stored under an empty-string key are also added, as ":<value>". A null key is
		// skipped, because isEmpty(null) is true but the inner null check fails.
		List cookieHeaders = new ArrayList();
		String headerKey;

		Map<String, List<String>> headerFields = urlConn.getHeaderFields();

		for (Iterator<String> it = headerFields.keySet().iterator(); it.hasNext(); ) {
			headerKey = it.next();

			if (TextUtils.isEmpty(headerKey)) {

				if (headerKey != null && "".equals(headerKey)) {

					for (Iterator<String> it1 = headerFields.get("").iterator(); it1.hasNext(); ) {
						cookieHeaders.add(headerKey + ":" + it1.next());
					}
				}
			} else {

				if (headerKey.equalsIgnoreCase("Set-Cookie") || headerKey.equalsIgnoreCase("Set-Cookie2")) {

					for (String str : headerFields.get(headerKey)) {
						cookieHeaders.add(headerKey + ":" + str);
					}
				}
			}
		}

		return cookieHeaders;
	}

	public void addCookieHeader2URLConnection(URLConnection urlConn) {

		List validCookies = new ArrayList();
		HttpCookie cookie = null;

		// remove expired cookies...
		synchronized (cookies) {

			for (Iterator it = cookies.entrySet().iterator(); it.hasNext(); ) {

				cookie = (HttpCookie) ((Map.Entry) it.next()).getValue();

				// Expired cookies are dropped from memory only, and the preferences file keeps
				// them until the next parse rewrites it.
				if (cookie.hasExpired()) {
					it.remove();
				} else {

					// check domain, then path
					String domain = cookie.getDomain();
					String host = urlConn.getURL().getHost();
					boolean domainMatches = false;
					if (domain != null && host != null) {
						String lowerDomain = domain.toLowerCase();
						// A leading dot is ignored, so ".example.com" matches example.com and its subdomains.
						if (lowerDomain.startsWith(".")) {
							lowerDomain = lowerDomain.substring(1);
						}
						String lowerHost = host.toLowerCase();
						domainMatches = lowerHost.equals(lowerDomain)
								|| (lowerHost.endsWith(lowerDomain) && lowerHost.length() - lowerDomain.length() > 0
								&& lowerHost.substring(0, lowerHost.indexOf(lowerDomain)).endsWith("."));
					}

					if (domainMatches) {
						String urlPath = urlConn.getURL().getPath();
						String cookiePath = cookie.getPath();
						// The identity check covers both paths being null. Otherwise this is a
						// plain prefix test, so cookie path "/a" matches "/a/b" and also "/ab".
						if (urlPath == cookiePath
								|| (urlPath != null && cookiePath != null && urlPath.startsWith(cookiePath))) {
							validCookies.add(cookie);
						}
					}
				}
			}
		}

		validCookies = formatCookieHeader(validCookies);

		// add cookies to URLConnection
		StringBuilder cookieHeader = new StringBuilder();

		// Joins the cookies with "; " and cuts the final separator, so ["a=1", "b=2"] becomes
		// "a=1; b=2". When nothing matches, no Cookie header is set.
		for (Iterator it = validCookies.iterator(); it.hasNext(); ) {
			cookieHeader.append(it.next()).append("; ");
		}

		if (cookieHeader.length() > 0) {

			urlConn.setRequestProperty("Cookie", cookieHeader.substring(0, cookieHeader.length() - 2));
		}
	}

    @SuppressLint("CommitPrefEdits")
	public void clear() {
		synchronized (cookies) {
			this.cookies.clear();
		}

		SharedPreferences sp = this.context.getSharedPreferences("GemiusSharedPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.clear();

		AppUtils.commitOrApplyPreferences(editor);
	}

	@SuppressWarnings("unchecked")
	public void parse(URLConnection urlConn) {

		// If the response has no cookie headers, the stored file is not rewritten.
		List headerList = GemiusCookieStore.parseHeader(urlConn);

		if (headerList == null || headerList.isEmpty()) {

			return;
		}

		List<HttpCookie> parsed = null;

		synchronized (this.cookies) {

			for (Iterator it = headerList.iterator(); it.hasNext(); ) {

				parsed = HttpCookie.parse((String) it.next());

				if (parsed != null) {

					for (HttpCookie cookie : parsed) {
						// Without Domain or Path a cookie belongs to the host that set it and to the
						// directory of the path it was set on, "/" for "/" or "/a".
						if (cookie.getDomain() == null) {
							cookie.setDomain(urlConn.getURL().getHost());
						}
						if (cookie.getPath() == null) {
							String path = urlConn.getURL().getPath();
							// For example, a URL path of "/a/b" gives cookie path "/a".
							cookie.setPath(path.lastIndexOf('/') > 0 ? path.substring(0, path.lastIndexOf('/')) : "/");
						}
						// An already-expired cookie, for example one with Max-Age=0, deletes any
						// stored cookie of the same name. That is how a server removes a cookie.
						if (cookie.hasExpired()) {
							this.cookies.remove(cookie.getName());
						} else {

							this.cookies.remove(cookie.getName());
							this.cookies.put(cookie.getName(), cookie);
						}
					}
				}
			}

			SharedPreferences sp = this.context.getSharedPreferences("GemiusSharedPrefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();

			// Taking the same monitor again is reentrant, so the write-back runs inside the same
			// critical section as the merge.
			synchronized (this.cookies) {
				// keySet is a live view of the map, so it.remove() takes the entry out of the map,
				// and the remove call after it finds nothing left.
				Set keys = ((AbstractMap) this.cookies).keySet();
				// remove expired cookies from store and storage
				for (Iterator it = keys.iterator(); it.hasNext(); ) {
					String cookieName = (String) it.next();
					HttpCookie c = (HttpCookie) this.cookies.get(cookieName);
					if (c.hasExpired()) {
						it.remove();
						this.cookies.remove(cookieName);
						editor.remove("cookie_" + c.getName());
					}
				}

				// set names of cookies to store
				editor.putString("names", TextUtils.join(",", keys));

				for (Object key1 : keys) {
					String key = (String) key1;
					HttpCookie cookie = (HttpCookie) this.cookies.get(key);
					String hex = serializeCookie(new SerializableCookie(cookie));
					editor.putString("cookie_" + key, hex);
				}

				// From API 9 onward, apply writes asynchronously; older devices use commit, which
				// blocks.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					editor.apply();
				} else {
					editor.commit();
				}

			}
		}
	}
}
