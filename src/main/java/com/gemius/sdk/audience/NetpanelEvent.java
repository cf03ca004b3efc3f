/*
 * A tracking event that also carries a page URL, a referrer and a custom user agent, and starts
 * with the host and script identifier from NetPanelConfig. Sending hands it to the
 * NetpanelTrackerService queue, but only when a host is set; unlike the audience event, an empty
 * script identifier does not stop it. Equality extends the base comparison with the three extra
 * fields.
 */
package com.gemius.sdk.audience;

import android.content.Context;
import android.text.TextUtils;

import java.util.Objects;

import unnamed.Logger;
import unnamed.NetPanelConfig;
import unnamed.NetpanelTrackerService;

/**
 * Netpanel event. Host and script identifier start as NetPanelConfig's.
 */
public class NetpanelEvent extends BaseEvent {
    private String pageUrl;
    private String referrer;
    private String customUserAgent;

    public NetpanelEvent(Context context) {
        super(context);
        setHitCollectorHost(NetPanelConfig.getSingleton().getHitCollectorHost());
        setScriptIdentifier(NetPanelConfig.getSingleton().getScriptIdentifier());
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    public String getReferrer() {
        return referrer;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    public String getCustomUserAgent() {
        return customUserAgent;
    }

    public void setCustomUserAgent(String customUserAgent) {
        this.customUserAgent = customUserAgent;
    }

    /**
     * Without a host the event could never be sent, so it is only logged.
     */
    @Override
    public void sendEvent() {
        // A null or empty host leaves nowhere to send, so the event is dropped with an error log.
        if (TextUtils.isEmpty(getHitCollectorHost())) {
            Logger.e("NetpanelEvent - hit collector host not set, event not sent");
            return;
        }
        NetpanelTrackerService.getSingleton().addEventToQueue(this);
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o))
            return false;
        // The cast holds because super.equals has already required the same runtime class.
        NetpanelEvent other = (NetpanelEvent) o;
        return Objects.equals(pageUrl, other.pageUrl)
                && Objects.equals(referrer, other.referrer)
                && Objects.equals(customUserAgent, other.customUserAgent);
    }

    @Override
    public int hashCode() {
        // Mixes the base hash with the extra fields, so events that are equal by equals also hash
        // alike.
        return Objects.hash(super.hashCode(), pageUrl, referrer, customUserAgent);
    }
}
