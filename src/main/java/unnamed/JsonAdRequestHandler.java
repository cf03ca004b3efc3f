/*
 * Parses a JSON ad response body into a single AdResponse. HttpLoader hands the stream to
 * parseStream, which reads it as text. Each entry of the "ads" array fills a fresh AdResponse with
 * code, url, format type and size, and hit URLs, and the last entry is the one returned. The
 * optional fields are read individually, so one missing field does not stop the others. Malformed
 * JSON becomes a RequestException, and an empty body returns null.
 */
package unnamed;

import android.text.TextUtils;

import com.gemius.sdk.adocean.internal.common.Ad;
import com.gemius.sdk.adocean.internal.common.AdResponse;
import com.gemius.sdk.internal.communication.RequestException;

import java.io.InputStream;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonAdRequestHandler extends HttpLoader {
    private final String tag = "RequestJsonAd";

    @Override
    protected final Object parseStream(InputStream stream) throws RequestException {
        // Called by HttpLoader with the response stream.
        return parseAdResponse(stream);
    }

    private static AdResponse parseAdResponse(final InputStream is) throws RequestException {
        String jsonStr = AppUtils.convertStreamToString(is);

        // A null or empty body is logged and yields null rather than an exception.
        if (jsonStr != null && !TextUtils.isEmpty(jsonStr)) {
            try {
                // This initial instance is returned untouched when "ads" is an empty array.
                AdResponse adResponse = new AdResponse();
                JSONObject jsonObj = new JSONObject(jsonStr);
                // A missing "ads" array throws JSONException, which becomes a RequestException.
                JSONArray adsArr = jsonObj.getJSONArray("ads");

                for (int index = 0; index < adsArr.length(); index++) {
                    // Each entry replaces the previous result, so with two ads only the second is
                    // returned.
                    adResponse = new AdResponse();
                    JSONObject adObj = adsArr.getJSONObject(index);
                    String code = null;
                    try {
                        // A missing code leaves code null and setData uncalled, and
                        // whitespace-only code is stored as null.
                        code = adObj.getString("code");
                        if (TextUtils.isEmpty(code.trim())) {
                            code = null;
                        }
                        adResponse.setData(code);
                    } catch (Exception ex) { /* ignore */ }

                    String url = null;
                    try {
                        url = adObj.getString("url");
                        if (TextUtils.isEmpty(url.trim())) {
                            url = null;
                        }
                        adResponse.setDataUrl(url);
                    } catch (Exception ex) { /* ignore */ }

                    JSONObject formatObj = null;
                    try {
                        formatObj = adObj.getJSONObject("format");
                        // A type other than the three known strings leaves the type unset.
                        String type = formatObj.getString("type");
                        if (type.equals("billboard")) {
                            adResponse.setType(Ad.Type.BILLBOARD);
                        } else if (type.equals("interstitial")) {
                            adResponse.setType(Ad.Type.INTERSTITIAL);
                        } else if (type.equals("empty")) {
                            adResponse.setType(Ad.Type.EMPTY);
                        }
                    } catch (Exception ex) {
                        // size is not read when the format cannot be read
                        formatObj = null;
                        // An entry with no readable format is accepted only when it has neither
                        // code nor url. Otherwise the RequestException thrown here escapes the
                        // outer JSONException catch and leaves the method as is.
                        if (code != null || url != null) {
                            // format is mandatory when either url or code is present
                            throw new RequestException("Response error: cannot read format->type JSON field" + ex);
                        }
                    }
                    // Width and height are each optional and are read only when the format object
                    // was read.
                    if (formatObj != null) {
                        try {
                            adResponse.setWidth(formatObj.getInt("width"));
                        } catch (Exception ex) { /* ignore */ }

                        try {
                            adResponse.setHeight(formatObj.getInt("height"));
                        } catch (Exception ex) { /* ignore */ }
                    }

                    if (adObj.has("hitUrls")) {
                        // Unlike the fields above, hitUrls values are read unguarded, so a
                        // malformed value fails the whole response through the JSONException
                        // catch.
                        JSONObject hitUrlsObj = adObj.getJSONObject("hitUrls");
                        if (hitUrlsObj.has("onVisible")) {
                            adResponse.setHitUrlOnVisible(hitUrlsObj.getString("onVisible"));
                        }
                        if (hitUrlsObj.has("onLoaded")) {
                            adResponse.setHitUrlOnLoaded(hitUrlsObj.getString("onLoaded"));
                        }
                        if (hitUrlsObj.has("onOpen")) {
                            JSONObject openUrlObj = hitUrlsObj.getJSONObject("onOpen");
                            Iterator<String> i = openUrlObj.keys();
                            while (i.hasNext()) {
                                String key = i.next();
                                String hitUrl = openUrlObj.getString(key);
                                
                                // set default url
                                if (key.equals("default")) {
                                    adResponse.setHitUrlOnOpen(hitUrl);
                                } else {
                                    // set any other url
                                    adResponse.setHitUrlOnOpen(key, hitUrl);
                                }
                            } 
                        }
                        if (hitUrlsObj.has("onClose")) {
                            adResponse.setHitUrlOnClose(hitUrlsObj.getString("onClose"));
                        }
                    }
                }
                return adResponse;
            } catch (final JSONException e) {
                throw new RequestException("Error while parsing ad definition", e);
            }
        } else {
            Logger.e("RequestJsonAd ServiceHandler : Couldn't get any data from the url");
            return null;
        }
    }
}
