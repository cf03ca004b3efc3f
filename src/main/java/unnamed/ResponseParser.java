/*
 * Turns a connection with a 200 response into the value doRequest returns.
 */
package unnamed;

import java.net.HttpURLConnection;

public interface ResponseParser {
    Object parse(HttpURLConnection connection);
}
