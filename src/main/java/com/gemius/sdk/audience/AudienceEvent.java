package com.gemius.sdk.audience;

import android.content.Context;
import android.text.TextUtils;

import unnamed.AudienceEventManager;
import unnamed.HitBufferConfig;
import unnamed.Logger;

/**
 * Audience event. Host and script identifier start as HitBufferConfig's.
 */
public class AudienceEvent extends BaseEvent {

    public AudienceEvent(Context context) {
        super(context);
        setHitCollectorHost(HitBufferConfig.getSingleton().getHitCollectorHost());
        setScriptIdentifier(HitBufferConfig.getSingleton().getScriptIdentifier());
    }

    /**
     * Without a host or a script identifier the event could never be sent, so it is only logged.
     */
    @Override
    public void sendEvent() {
        if (TextUtils.isEmpty(getHitCollectorHost()) || TextUtils.isEmpty(getScriptIdentifier())) {
            Logger.e("AudienceEvent - hit collector host or script identifier not set, event not sent");
            return;
        }
        AudienceEventManager.getSingleton().addEventToQueue(this);
    }
}
