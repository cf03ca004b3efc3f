/*
 * Shared state of a tracking event: target host, script identifier, event type (a full page view
 * by default) and optional extra parameters, with value equality over all four. The constructor
 * stores the context in AppContext rather than in a field, so the event stays serializable. Each
 * subclass decides in sendEvent where the event is queued.
 */
package com.gemius.sdk.audience;

import android.content.Context;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import unnamed.AppContext;

/**
 * Common part of Audience and Netpanel events. Events are queued and saved by Java
 * serialization, so the context is not kept here.
 */
public abstract class BaseEvent implements Serializable {

    public enum EventType { FULL_PAGEVIEW, PARTIAL_PAGEVIEW, SONAR, ACTION, DATA, STREAM }

    private String hitCollectorHost;
    private String scriptIdentifier;
    private EventType eventType = EventType.FULL_PAGEVIEW;
    /**
     * Null until addExtraParameter or setExtraParameters is called, so an event with no extras
     * does not equal one holding an empty map.
     */
    private Map<String, String> extraParameters;

    public BaseEvent(Context context) {
        AppContext.set(context);
    }

    public String getHitCollectorHost() {
        return hitCollectorHost;
    }

    public void setHitCollectorHost(String hitCollectorHost) {
        this.hitCollectorHost = hitCollectorHost;
    }

    public String getScriptIdentifier() {
        return scriptIdentifier;
    }

    public void setScriptIdentifier(String scriptIdentifier) {
        this.scriptIdentifier = scriptIdentifier;
    }

    public EventType getEventType() {
        return eventType;
    }

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    public Map<String, String> getExtraParameters() {
        return extraParameters;
    }

    public void setExtraParameters(Map<String, String> extraParameters) {
        this.extraParameters = extraParameters;
    }

    /**
     * Creates the map on first use, and a repeated key replaces the earlier value.
     */
    public void addExtraParameter(String key, String value) {
        if (extraParameters == null)
            extraParameters = new HashMap<>();
        extraParameters.put(key, value);
    }

    public abstract void sendEvent();

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Requires the exact same class, so an AudienceEvent never equals a NetpanelEvent with the
        // same fields, and a subclass equals can cast without checking after calling this.
        if (o == null || getClass() != o.getClass())
            return false;
        BaseEvent other = (BaseEvent) o;
        return Objects.equals(hitCollectorHost, other.hitCollectorHost)
                && Objects.equals(scriptIdentifier, other.scriptIdentifier)
                && eventType == other.eventType
                && Objects.equals(extraParameters, other.extraParameters);
    }

    @Override
    public int hashCode() {
        return Objects.hash(hitCollectorHost, scriptIdentifier, eventType, extraParameters);
    }
}
