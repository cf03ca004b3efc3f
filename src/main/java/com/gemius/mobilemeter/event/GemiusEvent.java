package com.gemius.mobilemeter.event;

import android.content.Context;

import com.gemius.mobilemeter.application.AudienceUserManager;
import com.gemius.mobilemeter.application.AudienceUserManager.User;
import com.gemius.sdk.audience.AudienceEvent;

import unnamed.AppLog;

/** An Audience event sent to the current user's hit collector under the user's identifier. */
public class GemiusEvent extends AudienceEvent {
    private static final long serialVersionUID = 1L;
    private static final String TAG = "n7.GemiusEvent";

    public GemiusEvent(Context context, String tag) {
        super(context);
        User user = AudienceUserManager.getCurrentUser();
        if (user != null) {
            setHitCollectorHost(user.getPrefix());
            setScriptIdentifier(user.getIdentifier());
        }
        AppLog.debug(TAG, "Event " + tag + " for user " + user);
    }
}
