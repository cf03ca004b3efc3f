/*
 * Gathers a placement id and custom request parameters, then turns them into an ad request URL.
 * The public setters all store values through putCustomParam into one lazily created map of string
 * pairs, where an empty value deletes the key. getUri reads that map and the placement id. It
 * prefers a preview URL with its timestamp filled in. Otherwise it builds a URL under the emitter
 * host: custom pairs go in as query parameters, x and y default to the screen size in dp, and then
 * id, keywords and fixed flags are appended as raw text. It returns null when neither host is
 * configured.
 */
package unnamed;

import android.net.Uri;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AdRequestBuilder {

    // not allowed reserved key
    final ArrayList<String> reservedKeys = new ArrayList<String>(Arrays.asList("id", "key"));
    private String placementId;
    private HashMap  customRequestParams;

    /**
     * The map is created before the key check, so a call with an empty key still leaves an empty
     * map behind before it throws.
     */
    private void putCustomParam(String key, String value) {
        if (customRequestParams == null) {
            customRequestParams = new HashMap<String, String>();
        }

        if(TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("custom request parameter key is null or empty");
        }

        // A null or empty value removes the key instead of storing it, so setting "" clears a
        // parameter set earlier.
        if(!TextUtils.isEmpty(value)) {
            customRequestParams.put(key, value);
        } else {
            if(customRequestParams.containsKey(key)) {
                customRequestParams.remove(key);
            }
        }

    }

    /**
     * Returns null until some parameter has been put.
     */
    public HashMap getCustomRequestParams() {
        return customRequestParams;
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getUri() {
        String uri = null;
        // get emitter host
        if (PreviewSettings.getPreviewRequestUrl() != null) {
            uri = PreviewSettings.getPreviewRequestUrl();
            long timestamp = System.currentTimeMillis();
            // Only one placeholder spelling is replaced: the uppercase form wins when both appear,
            // and every occurrence of the chosen form is substituted.
            if(uri.contains("[TIMESTAMP]")) {
                uri = uri.replace("[TIMESTAMP]", String.valueOf(timestamp));
            } else if (uri.contains("[timestamp]")) {
                uri = uri.replace("[timestamp]", String.valueOf(timestamp));
            }
        } else if (EmitterConfig.getEmitterHost() != null) {
            // create ad request url
            long timestamp = System.currentTimeMillis();
            String emitterPath = EmitterConfig.getEmitterHost();
            // A host without a trailing slash gets one, so "h" and "h/" both yield
            // "h/_<millis>/ad.js".
            uri = (emitterPath.endsWith("/") ? emitterPath : emitterPath + "/")+ "_" + timestamp + "/ad.js";
            Uri.Builder builder = Uri.parse(uri).buildUpon();

            // append custom request parameter
            String keysParam = null;
            boolean hasCustomX = false;
            boolean hasCustomY = false;
            if (customRequestParams != null) {
                Iterator it = customRequestParams.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pairs = (Map.Entry)it.next();
                    // "key" is held back and appended after the id as raw text; setKeywords has
                    // already URL-encoded each keyword, and setCustomRequestParam refuses "key",
                    // so only setKeywords puts it here.
                    if (((String)pairs.getKey()).equals("key")) {
                        keysParam = "&key=" + pairs.getValue();
                    } else {
                        builder.appendQueryParameter((String)pairs.getKey(), String.valueOf(pairs.getValue()));
                    }
                    // check "x,y" custom params
                    if (((String)pairs.getKey()).equals("x")) {
                        hasCustomX = true;
                    } else if (((String)pairs.getKey()).equals("y")) {
                        hasCustomY = true;
                    }
                }
            }

            if (!hasCustomX) {
                builder.appendQueryParameter("x", String.valueOf(AppUtils.getScreenWidthDp()));
            }

            if (!hasCustomY) {
                builder.appendQueryParameter("y", String.valueOf(AppUtils.getScreenHeightDp()));
            }
            // build url
            StringBuilder url = new StringBuilder(builder.build().toString());

            // append adOcean id
            url.append("&id=" + getPlacementId());

            // append adOcean keywords
            if (keysParam != null) {
                url.append(keysParam);
            }
            // x and y are always present in the built query, so a "?" always precedes these "&"
            // fragments.
            url.append( "&aousetimestamp=1&aocodetype=5000&aoissdkmobile=1");
            uri = url.toString();
        }
        return uri;
    }

    /**
     * Each map value must be a List of Integers; a positive entry n sets bit n-1 of ADD_<name>,
     * and a negative entry -n sets bit n-1 of REM_<name>. For example, [1, 3, -2] gives ADD_=1+4=5
     * and REM_=2.
     */
    public void setClusterVariables(Map variables) {
        if (variables == null) {
            throw new IllegalArgumentException("setClusterVariables - null parameter");
        }

        Iterator i = variables.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry pairs = (Map.Entry)i.next();

            List<Integer> values = (List<Integer>) pairs.getValue();

            long addval = 0;
            long remval = 0;
            for (Iterator i_op = values.iterator(); i_op.hasNext();) {
                int op = (Integer)i_op.next();
                // An entry of 0 adds 0.5, which the compound assignment's cast back to long drops,
                // so it changes nothing.
                if (op > 0)
                    addval += Math.pow(2, op - 1);
                else
                    remval += Math.pow(2, Math.abs(op) - 1);
            }
            // Both keys are stored even when their value is 0, because "0" is not empty.
            putCustomParam("ADD_" + (String)pairs.getKey(), String.valueOf(addval));
            putCustomParam("REM_" + (String)pairs.getKey(), String.valueOf(remval));
        }
    }

    /**
     * The reserved keys "id" and "key" are ignored without any error.
     */
    public void setCustomRequestParam(String key, String value) {
        if (!reservedKeys.contains(key)) {
            putCustomParam(key, value);
        }
    }

    /**
     * Each keyword is URL-encoded and joined with commas under "key"; ["a b", "c"] becomes
     * "a+b,c". An empty list yields "", which removes any earlier keywords.
     */
    public void setKeywords(List keywords) {

        if (keywords == null) {
            throw new IllegalArgumentException("setKeywords - null parameter");
        }
        String val;

        StringBuilder joinedKeywords = new StringBuilder();
        for (Iterator i = keywords.iterator(); i.hasNext();) {
            String key =(String)i.next();
            try {
                // encode
                val = URLEncoder.encode(key, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger.w(key + " is not supported encode UTF-8");
                // if can´t encode use raw value
                val = key;
            }
            joinedKeywords.append(val);
            joinedKeywords.append(",");
        }
        // remove last comma
        String params = joinedKeywords.toString();
        // Strips only the comma left by the final loop pass.
        if (params.endsWith(",")) {
            params = params.substring(0, params.length()-1);
        }
        putCustomParam("key", params);
    }

    /**
     * Keys skip the reserved-key check here. Values are stringified with String.valueOf, so a null
     * value becomes the text "null" rather than removing the key.
     */
    public void setNumericalVariables(Map variables) {
        if (variables == null) {
            throw new IllegalArgumentException("setNumericalVariables - null parameter");
        }

        Iterator i = variables.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry pairs = (Map.Entry)i.next();
            putCustomParam((String)pairs.getKey(), String.valueOf(pairs.getValue()));
        }
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }
}
