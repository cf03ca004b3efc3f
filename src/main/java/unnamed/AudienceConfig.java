package unnamed;

import android.webkit.URLUtil;

import java.util.Map;

/**
 * Shared settings. Subclass constructors assign the buffer defaults directly, bypassing the setter
 * checks.
 */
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

    /**
     * Values of 1 to 9 are accepted with a warning. Zero or less throws and leaves the old value.
     */
    public void setBufferSize(int i) {
        if (i <= 0) {
            throw new IllegalArgumentException("Audience: buffer size must be >= 1");
        }
        if (i < 10) {
            Logger.w("Audience: buffer size is low, consider increasing it to avoid dropping of hits");
        }
        bufferSize = i;
    }

    /**
     * Same rule as buffer size: at least 1, with a warning below 10.
     */
    public void setBufferingTimeout(int i) {
        if (i <= 0) {
            throw new IllegalArgumentException("Audience: buffering timeout must be >= 1");
        }
        if (i < 10) {
            Logger.w("Audience: buffering timeout is low, consider increasing it to avoid dropping of hits");
        }
        bufferingTimeout = i;
    }

    public void setExtraParameters(Map map) {
        extraParameters = map;
    }

    public void setHitCollectorHost(String s) {
        String s1;
        if (s.startsWith("http://") || s.startsWith("https://")) {
            s1 = s;
        } else {
            s1 = (new StringBuilder()).append("http://").append(s).toString();
        }
        if (URLUtil.isNetworkUrl(s1)) {
            hitCollectorHost = s1;
            return;
        } else {
            Logger.e((new StringBuilder()).append("Invalid emitter host: ").append(s).toString());
            throw new IllegalArgumentException((new StringBuilder()).append("Invalid emitter host: ").append(s).toString());
        }
    }

    public void setScriptIdentifier(String s) {
        scriptIdentifier = s;
    }
}
