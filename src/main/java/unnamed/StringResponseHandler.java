package unnamed;

import java.io.InputStream;

/**
 * HttpLoader parsing a stream to a String.
 */
public class StringResponseHandler extends HttpLoader {
    @Override
    protected final Object parseStream(final InputStream is) {
        return AppUtils.convertStreamToString(is);
    }
}
