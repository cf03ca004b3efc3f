/*
 * Fetches a URL over HTTP and returns whatever the subclass's parseStream makes of the response
 * body. loadUrl sends the request with the SDK user agent and an Accept-Encoding header through
 * HttpClient. Its parser first decompresses gzip or deflate bodies fully into memory, then passes
 * the result to parseStream. Every failure leaves loadUrl as a RequestException, and the
 * connection is disconnected in all cases. sendRequest takes the URL from a request builder.
 */
package unnamed;

import android.os.Build;

import com.gemius.sdk.internal.communication.RequestException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * @hide
 */
public abstract class HttpLoader {

	/**
	 * Load url and parse it using parseStream() method.
	 * @param url
	 * @return parseStream() return
	 * @throws RequestException
	 */
	public Object loadUrl(String url) throws RequestException {
        // Declared outside the try so the finally block can disconnect it whatever fails.
        HttpURLConnection connection = null;
		try {
			URL requestUrl = new URL(url);
		    // On first use off the main thread, this can block until the main thread has built the
		    // agent.
		    final String userAgent = UserAgent.getUserAgent();

			String acceptEncoding = "gzip";

            // deflate is advertised only from API 9 upward, matching the decode branch below,
            // which checks the same level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                acceptEncoding = "gzip, deflate";
            }

			// open connection
			connection = HttpClient.makeRequest(requestUrl, userAgent, null, acceptEncoding);
			return HttpClient.doRequest(connection, userAgent, null, acceptEncoding,
                    new ResponseParser() {

                        @Override
                        public Object parse(HttpURLConnection connection) {
                            try {
                                InputStream stream = connection.getInputStream();
                                final String encoding = connection.getContentEncoding();
                                // The whole decoded body is buffered in a byte array, so
                                // parseStream always receives a plain, fully readable stream.
                                if ("gzip".equals(encoding)) {
                                    GZIPInputStream gzipStream = new GZIPInputStream(stream);

                                    ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
                                    byte[] buffer = new byte[1024];
                                    int read;
                                    // read returns -1 at end of stream, so the loop stops on that
                                    // or on a zero-length read.
                                    while ((read = gzipStream.read(buffer)) > 0) {
                                        bytesOut.write(buffer, 0, read);
                                    }
                                    gzipStream.close();
                                    stream = new ByteArrayInputStream(bytesOut.toByteArray());
                                    bytesOut.close();
                                } else if ("deflate".equals(encoding)
                                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                                    InputStream inflateStream = new InflaterInputStream(stream);
                                    ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
                                    byte[] buffer = new byte[1024];
                                    int read;
                                    while ((read = inflateStream.read(buffer)) > 0) {
                                        bytesOut.write(buffer, 0, read);
                                    }
                                    inflateStream.close();
                                    stream = new ByteArrayInputStream(bytesOut.toByteArray());
                                    bytesOut.close();
                                }
                                // For an identity or unknown encoding, or deflate below API 9, the
                                // stream is passed on undecoded.
                                return parseStream(stream);
                            } catch (IOException e) {
                                // Thrown on, so loadUrl fails with this error as the cause.
                                throw new RuntimeException(e);
                            } catch (RequestException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    });
		} catch (RequestException e) {
			// Rethrown unchanged so the Throwable catch below does not wrap it a second time.
			throw e;
		} catch (IOException e) {
			// The message is chosen by network state at the time of failure: offline gives the
			// connection text, otherwise the generic one.
			final String msg =
                    !AppUtils.isNetworkAvailable() ? "The Internet connection appears to be offline."
                            : "Error in HTTP request";
            e.printStackTrace();
			throw new RequestException(msg, e);
		} catch (Throwable th) {
	        // Covers everything else, including RuntimeExceptions thrown by the parser, and wraps
	        // it with the generic message.
	        throw new RequestException("Error in HTTP request", th);
	    } finally {
	        // Null when the URL, the user agent or the request setup failed before a connection
	        // was opened.
	        if (connection != null) {
	            connection.disconnect();
	        }
	    }
	}

	/**
	 * abstract method for output stream parsing.
	 * @param stream input stream
	 * @return parsed object
	 * @throws RequestException
	 */
	protected abstract Object parseStream(InputStream stream) throws RequestException;

    /**
     * A null URI fails at once, without touching the network.
     */
    public Object sendRequest(AdRequestBuilder req) throws RequestException {
        if (req.getUri() != null) {
            return loadUrl(req.getUri());
        }
        throw new RequestException("Error in HTTP request: Emitter URL null.");
    }
}
