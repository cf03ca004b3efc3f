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
     * Without a host the event could never be sent, so it is only logged.
     */
    @Override
    public void sendEvent() {
        if (TextUtils.isEmpty(getHitCollectorHost())) {
            Logger.e("AudienceEvent - hit collector host not set, event not sent");
            return;
        }
        AudienceEventManager.getSingleton().addEventToQueue(this);
    }
}
