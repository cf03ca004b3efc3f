/*
 * Stores SDK state in one private SharedPreferences file and builds hit URLs for tracking events.
 * The preferences object is created lazily from AppContext and cached. The unsent-tracking queue
 * is kept there as a Base64 string of its Java serialization, next to a device id chosen by
 * getDeviceId. Callers must make sure AppContext is set before any save or load method runs,
 * because those methods use getPreferences() without checking for null. getUri turns a BaseEvent
 * into a "redot.gif" URL: fixed parameters, an et/hsrc pair for the event type, href and ref for
 * NetpanelEvent, then one joined "extra" parameter.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.gemius.sdk.audience.BaseEvent;
import com.gemius.sdk.audience.NetpanelEvent;
import com.gemius.sdk.audience.internal.StateWrappers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("CommitPrefEdits")
public class AudienceUtils {
    /**
     * Cached after the first lookup that finds a context, and shared by every static method here.
     */
    static SharedPreferences prefs;
    private static String deviceIdPrefKey = "pref_device_id";
    private static String unsentTrackingPrefKey = "pref_unsent_tracking_list";
    private static String colorDepthPrefKey = "pref_color_depth";

    /**
     * Returns null while AppContext.get() is null. After the first successful call, the same
     * instance is returned even if the context changes later, and synchronized keeps two threads
     * from both creating it.
     */
    public synchronized static SharedPreferences getPreferences() {
        if (null == AppContext.get())
            return null;

        if (null == prefs)
            prefs = AppContext.get().getSharedPreferences("AudienceSDK", Context.MODE_PRIVATE);

        return prefs;
    }

    /**
     * Decodes Base64 with DEFAULT flags and reads one object. Null or empty input returns null,
     * and so does any decode or read failure, which is printed first. A caller therefore gets null
     * for both a missing value and a corrupt one.
     */
    public static Object deserialize(String base64String) {
        Object res = null;
        if (base64String == null || base64String.length() == 0)
            return res;

        try {
            ByteArrayInputStream bis = new
                    ByteArrayInputStream(Base64.decode(base64String, Base64.DEFAULT));
            ObjectInputStream ois = new ObjectInputStream(bis);
            // The inner catch lets ois.close() still run after readObject fails.
            try {
                res = ois.readObject();
            } catch (ClassNotFoundException | IOException e) {
                e.printStackTrace();
            }
            ois.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Reverse of deserialize: Java serialization, then Base64 with DEFAULT flags, which insert
     * line breaks that decode accepts. Null input returns null. A write failure is only printed,
     * and whatever bytes are already in bos are still encoded.
     */
    public static String serialize(final Serializable o) {
        if (null == o)
            return null;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            ObjectOutputStream oos = null;
            oos = new ObjectOutputStream(bos);
            try {
                oos.writeObject(o);
            } catch (IOException e) {
                e.printStackTrace();
            }
            oos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new String(Base64.encode(bos.toByteArray(), Base64.DEFAULT));
    }

    /**
     * Keeps at most length characters, so truncate("abcdef", 4) gives "abcd". A null string, or a
     * negative length, returns the input unchanged.
     */
    private static String truncate(final String str, final int length) {

        return ((length < 0) || (null == str) || (str.length() <= length)) ? str : str.substring(0, length);
    }

    /**
     * Replaces the single stored queue. If queueState is null, serialize returns null, and
     * putString with null removes the key, so loadUnsentTracking then returns null.
     */
    public static void saveUnsentTracking(StateWrappers.QueueState queueState) {
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        String serialized = AudienceUtils.serialize(queueState);
        editor.putString(unsentTrackingPrefKey, serialized);
        AppUtils.commitOrApplyPreferences(editor);
    }

    public static StateWrappers.QueueState loadUnsentTracking() {
        SharedPreferences prefs = getPreferences();
        String serialized = prefs.getString(unsentTrackingPrefKey, "");
        // An absent key reads as "" and maps to null. A stored object of some other type would
        // throw ClassCastException at this cast.
        return serialized.length() == 0 ? null : (StateWrappers.QueueState) AudienceUtils.deserialize(serialized);
    }

    private static void saveDeviceId(String deviceId) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(deviceIdPrefKey, deviceId);
        AppUtils.commitOrApplyPreferences(editor);
    }

    /**
     * Uses form encoding, so a space becomes '+'. UTF-8 is always supported, so the fallback that
     * returns s unchanged is not expected to run.
     */
    private static String urlEncode(final String s) {
        String r = s;
        try {
            r = URLEncoder.encode(s, "UTF-8");
        } catch (final UnsupportedEncodingException ignored) {
        }
        return r;
    }

    /**
     * Returns the device id header part, preferring the advertising id over the Android id.
     *
     * @return " DeviceUID: " followed by the id, or null if no id is available
     */
    public static String getDeviceId() {
        String advertisingId = AdvertisingId.getAdvertisingIdFromSharedPref();
        // getAdvertisingIdFromSharedPref must return non-null here, because length() is called on
        // its result.
        boolean isAdvertisingId = advertisingId.length() > 0;

        String deviceUID = getSavedDeviceId();

        // If an id is saved and a cached advertising id exists, a fresh getAdvId() value replaces
        // it and is saved; if that value is empty, the cached advertising id is used but not
        // saved. If an id is saved and there is no cached advertising id, the saved id is kept. If
        // nothing is saved, a fresh advertising id is saved, and otherwise ANDROID_ID is saved.
        if (deviceUID.length() > 0) {
            // DeviceID already exists
            if (isAdvertisingId) {
                deviceUID = AdvertisingId.getAdvId();
                if (deviceUID != null && deviceUID.length() > 0)
                    saveDeviceId(deviceUID);
                else
                    deviceUID = advertisingId;
            }
        } else {
            // Try to load the advertising id
            deviceUID = AdvertisingId.getAdvId();

            if (deviceUID != null && deviceUID.length() > 0) {
                saveDeviceId(deviceUID);
            } else {
                // We cant load AdvId, so load Android id...
                deviceUID = Settings.Secure.getString(AppContext.get().getContentResolver(), Settings.Secure.ANDROID_ID);
                saveDeviceId(deviceUID);
            }
        }
        // The leading space and label are part of the returned fragment. Both null and "" give
        // null.
        if (!TextUtils.isEmpty(deviceUID))
            return " DeviceUID: " + deviceUID;
        else
            return null;
    }

    public static String getSavedDeviceId() {
        // Returns "" rather than null when nothing is saved, so getDeviceId can call length() on
        // the result directly.
        return getPreferences().getString(deviceIdPrefKey, "");
    }

    public static String getUri(BaseEvent event) {
        String hitUrl = event.getHitCollectorHost();
        if (!hitUrl.endsWith("redot.gif/") && !hitUrl.endsWith("redot.gif")) {
            if (hitUrl.endsWith("/")) {
                hitUrl += "redot.gif";
            } else {
                hitUrl += "/redot.gif";
            }
        }


        Uri.Builder builder = Uri.parse(hitUrl).buildUpon();

        builder.appendQueryParameter("l", "60");
        builder.appendQueryParameter("lsdata", "-NOTSUP");
        // Height comes first, then width.
        builder.appendQueryParameter("screen", AppUtils.getScreenHeightPx() + "x" + AppUtils.getScreenWidthPx());
        if (event.getScriptIdentifier() != null)
            builder.appendQueryParameter("id", event.getScriptIdentifier());

        BaseEvent.EventType eventType = event.getEventType();

        // These defaults cover a null event type and any type not listed below, giving et=view and
        // hsrc=1.
        String et = "view", hsrc = "1";

        if (eventType == BaseEvent.EventType.FULL_PAGEVIEW) {
            et = "view";
            hsrc = "1";
        } else if (eventType == BaseEvent.EventType.PARTIAL_PAGEVIEW) {
            et = "view";
            hsrc = "2";
        } else if (eventType == BaseEvent.EventType.SONAR) {
            et = "sonar";
            hsrc = "2";
        } else if (eventType == BaseEvent.EventType.ACTION) {
            et = "action";
            hsrc = "3";
        } else if (eventType == BaseEvent.EventType.DATA) {
            et = "data";
            hsrc = "3";
        } else if (eventType == BaseEvent.EventType.STREAM) {
            et = "stream";
            hsrc = "2";
        }

        builder.appendQueryParameter("et", et);
        builder.appendQueryParameter("hsrc", hsrc);

        // A HashMap, so the order of the pairs inside "extra" is not defined.
        final Map<String, String> extra = new HashMap<>();
        if (event instanceof NetpanelEvent) {
            final NetpanelEvent npEvent = (NetpanelEvent) event;
            if (npEvent.getPageUrl() != null)
                builder.appendQueryParameter("href", truncate(npEvent.getPageUrl(), 499));

            if (npEvent.getReferrer() != null)
                builder.appendQueryParameter("ref", truncate(npEvent.getReferrer(), 499));

            // A NetpanelEvent takes its config extras from NetPanelConfig and every other event
            // takes them from HitBufferConfig. The event's own extras are added afterwards, so on
            // a shared key the event's value wins.
            if (NetPanelConfig.getSingleton().getExtraParameters() != null && NetPanelConfig.getSingleton().getExtraParameters().size() > 0)
                extra.putAll(NetPanelConfig.getSingleton().getExtraParameters());
        } else {
            if (HitBufferConfig.getSingleton().getExtraParameters() != null && HitBufferConfig.getSingleton().getExtraParameters().size() > 0)
                extra.putAll(HitBufferConfig.getSingleton().getExtraParameters());
        }

        if (event.getExtraParameters() != null && event.getExtraParameters().size() > 0)
            extra.putAll(event.getExtraParameters());

        // "extra" is appended as text instead of through the builder, so truncation applies to the
        // raw joined string before encoding. For example, {a=1, b=2} becomes "a=1|b=2", which is
        // sent as "a%3D1%7Cb%3D2". With an empty map, "&extra=" is still appended.
        StringBuilder uriString = new StringBuilder(builder.build().toString());

        StringBuilder extraBuilder = new StringBuilder();

        // idx counts entries so that "|" goes only between pairs and never before the first one.
        int idx = -1;
        for (final Map.Entry entry : extra.entrySet()) {
            idx++;
            if (idx > 0)
                extraBuilder.append("|");

            extraBuilder.append((String) entry.getKey() + "=" + (String) entry.getValue());
        }

        // URL-encode the joined extra parameters
        uriString.append("&extra=" + urlEncode(truncate(extraBuilder.toString(), 2000)));
        return uriString.toString();
    }
}
