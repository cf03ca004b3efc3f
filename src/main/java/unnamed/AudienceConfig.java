/*
 * Holds audience tracking settings for its subclasses: buffer size, buffering timeout, extra
 * parameters, hit collector host and script identifier. These live in protected fields that
 * subclass constructors seed with defaults. The two numeric setters reject values below 1, and
 * they log a warning for values below 10 but still store them. The host setter turns its input
 * into an http or https URL before storing it. Getters return the stored values as they are.
 */
package unnamed;

import android.webkit.URLUtil;

import java.util.Map;

public abstract class AudienceConfig {
    protected int bufferSize;
    protected Map extraParameters;
    protected String hitCollectorHost;
    protected int bufferingTimeout;
    protected String scriptIdentifier;

    public int getBufferSize() {
        return bufferSize;
    }

    public int getBufferingTimeout() {
        return bufferingTimeout;
    }

    public Map getExtraParameters() {
        return extraParameters;
    }

    public String getHitCollectorHost() {
        return hitCollectorHost;
    }

    public String getScriptIdentifier() {
        return scriptIdentifier;
    }

    public void setBufferSize(int bufferSize) {
        // For example, 0 or -5 throws and stores nothing, while 5 is stored after the low-value
        // warning.
        if (bufferSize <= 0) {
            throw new IllegalArgumentException("Audience: buffer size must be >= 1");
        }
        if (bufferSize < 10) {
            Logger.w("Audience: buffer size is low, consider increasing it to avoid dropping of hits");
        }
        this.bufferSize = bufferSize;
    }

    public void setBufferingTimeout(int bufferingTimeout) {
        if (bufferingTimeout <= 0) {
            throw new IllegalArgumentException("Audience: buffering timeout must be >= 1");
        }
        if (bufferingTimeout < 10) {
            Logger.w("Audience: buffering timeout is low, consider increasing it to avoid dropping of hits");
        }
        this.bufferingTimeout = bufferingTimeout;
    }

    public void setExtraParameters(Map extraParameters) {
        this.extraParameters = extraParameters;
    }

    public void setHitCollectorHost(String host) {
        String url;
        if (host.startsWith("http://") || host.startsWith("https://")) {
            url = host;
        } else {
            url = "http://" + host;
        }
        if (URLUtil.isNetworkUrl(url)) {
            hitCollectorHost = url;
            return;
        } else {
            Logger.e("Invalid emitter host: " + host);
            throw new IllegalArgumentException("Invalid emitter host: " + host);
        }
    }

    public void setScriptIdentifier(String scriptIdentifier) {
        this.scriptIdentifier = scriptIdentifier;
    }
}
