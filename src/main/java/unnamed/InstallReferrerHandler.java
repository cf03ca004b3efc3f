package unnamed;

import android.content.Context;
import android.content.Intent;

import com.gemius.mobilemeter.application.AudienceUserManager;
import com.gemius.mobilemeter.application.AudienceUserManager.User;
import com.gemius.mobilemeter.receiver.MalformedReferrerException;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class InstallReferrerHandler {
    private static final String TAG = "n7.InstallReferrerHandler";

    private static CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();

    public static void addListener(Listener inListener) {
        listeners.add(inListener);
    }

    public static void removeListener(Listener inListener) {
        listeners.remove(inListener);
    }

    public static void notifyUser(User user) {
        AppLog.info(TAG, "Setup user: " + user);
        AudienceUserManager.setUser(user);

        for (Listener inListener : listeners) {
            inListener.onUserChanged(user);
        }
    }

    static User parseReferrer(String referrer) {
        Map<String, String> m = LogFormat.parseQuery(referrer);
        AppLog.info(TAG, "Decoded referrer: " + LogFormat.mapToString(m));
        ReferrerValidator.validateReferrer(m);
        return buildUser(m);
    }

    public static void handleReferrer(Context context, Intent intent) {
        String inputData = intent.getStringExtra("referrer");
        AppLog.info(TAG, "Raw referrer: " + inputData);

        if (inputData == null) {
            AppLog.warn(TAG, new MalformedReferrerException("null referrer"));
        } else {
            User user = parseReferrer(inputData);
            notifyUser(user);
        }
    }

    private static User buildUser(Map<String, String> m) {
       User user = new User(
           m.get("identifier"),
           m.get("panelist"),
           m.get("prefix"),
           m.get("ticket"),
           m.get("rpc")
       );

       if ("true".equalsIgnoreCase(m.get("loyalty_enabled"))) {
           long points = 0L;

           String stringPoints = m.get("loyalty_points");

           if (stringPoints != null) {
               try {
                   points = Long.parseLong(stringPoints);
               } catch (NumberFormatException e) {
                   // unparsable points count as zero
               }
           }

           user.setLoyalty(points);
       }

       return user;
    }

    public interface Listener {
        void onUserChanged(User user);
    }

    static class ReferrerValidator {
        private static void logExtraParams(Collection<String> given, Collection<String> supported) {
            Set<String> extraParams = new HashSet<>(given);
            extraParams.removeAll(supported);

            if (!extraParams.isEmpty()) {
                StringBuilder builder = new StringBuilder("extra params:");

                for (String param : extraParams) {
                    builder.append(' ').append(param).append(',');
                }

                builder.deleteCharAt(builder.length() - 1);

                AppLog.debug(TAG, new MalformedReferrerException(builder.toString()));
            }
        }

        private static void logMissingParams(Collection<String> given, Collection<String> required) {
            Set<String> missingParams = new HashSet<>(required);
            missingParams.removeAll(given);

            if (!given.containsAll(required)) {
                StringBuilder builder = new StringBuilder("missing params:");

                for (String param : missingParams) {
                    builder.append(' ').append(param).append(',');
                }

                builder.deleteCharAt(builder.length() - 1);

                AppLog.debug(TAG, new MalformedReferrerException(builder.toString()));
            }
        }

        private static void checkParams(Collection<String> given, Collection<String> required, Collection<String> supported) {
            logMissingParams(given, required);
            logExtraParams(given, supported);
        }

        private static void validateReferrer(Map<String, String> map) {
            checkParams(
                map.keySet(),
                Arrays.asList("identifier", "panelist", "prefix", "ticket", "rpc"),
                Arrays.asList("identifier", "panelist", "prefix", "ticket", "rpc", "loyalty_enabled", "loyalty_points")
            );
        }
    }
}
