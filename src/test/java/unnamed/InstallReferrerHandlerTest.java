/*
 * Tests how an install referrer becomes a registered user. parseReferrer reads query-style fields,
 * handleReferrer stores the user and notifies listeners, and actions that ran with no user are
 * started again once one registers. forgetCachedUser clears AudienceUserManager's static
 * currentUser and loaded fields by reflection. It runs before each test and again in the middle of
 * one, so the user must then be read back from storage.
 */
package unnamed;

import static com.gemius.mobilemeter.modules.ActionType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.gemius.mobilemeter.application.AudienceUserManager;
import com.gemius.mobilemeter.application.AudienceUserManager.User;

import java.lang.reflect.Field;
import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.Host;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerHandlerTest {
    /**
     * Query-string form of a user with identifier, panelist, prefix, ticket and rpc; tests append
     * loyalty fields to it.
     */
    private static final String USER = "identifier=i&panelist=p&prefix=http://127.0.0.1:1/&ticket=t&rpc=http://h/rpc";
    private final Application app = RuntimeEnvironment.getApplication();

    /** A new process: AudienceUserManager has not cached a user yet. */
    @Before
    public void forgetCachedUser() throws Exception {
        for (String name : new String[] {"currentUser", "loaded"}) {
            Field f = AudienceUserManager.class.getDeclaredField(name);
            f.setAccessible(true);
            // loaded is reset to a boxed false and currentUser to null.
            f.set(null, name.equals("loaded") ? (Object) false : null);
        }
    }

    @Test
    public void theLoggedReferrerMapMayHoldNull() {
        java.util.Map<String, String> m = new java.util.HashMap<>();
        m.put("k", null);
        // A null value must print as 'null' rather than make the logging fail.
        assertTrue(LogFormat.mapToString(m).contains("'k' = 'null'"));
    }

    @Test
    public void loyaltyOnlyWhenEnabledUnparsablePointsZeroNullReferrerIgnored() throws Exception {
        // loyalty_points counts only when loyalty_enabled is true, and a value that is not a
        // number gives 0.
        assertEquals(0, InstallReferrerHandler.parseReferrer(USER + "&loyalty_enabled=false&loyalty_points=7").getLoyalty());
        assertEquals(0, InstallReferrerHandler.parseReferrer(USER + "&loyalty_enabled=true&loyalty_points=7x").getLoyalty());
        // A fully URL-encoded referrer is decoded before parsing: the prefix comes back with its
        // colon and slashes, and loyalty reads 7.
        User encoded = InstallReferrerHandler.parseReferrer(URLEncoder.encode(USER + "&loyalty_enabled=true&loyalty_points=7", "UTF-8"));
        assertEquals("http://127.0.0.1:1/", encoded.getPrefix());
        assertEquals(7, encoded.getLoyalty());
        // An intent with no referrer extra registers no user.
        InstallReferrerHandler.handleReferrer(app, new Intent());
        assertNull(AudienceUserManager.getCurrentUser());
    }

    @Test
    public void listenersHearTheUserWhoIsKeptAcrossARestart() throws Exception {
        User[] heard = new User[1];
        InstallReferrerHandler.Listener listener = user -> heard[0] = user;
        InstallReferrerHandler.addListener(listener);
        InstallReferrerHandler.handleReferrer(app, new Intent().putExtra("referrer", USER + "&loyalty_enabled=true&loyalty_points=3"));
        InstallReferrerHandler.removeListener(listener);
        assertEquals("i", heard[0].getIdentifier());
        // Clearing the cache and then reading the user shows that the user and its loyalty points
        // were persisted.
        forgetCachedUser();
        User kept = AudienceUserManager.getCurrentUser();
        assertEquals("p", kept.getPanelist());
        assertEquals(3, kept.getLoyalty());
    }

    @Test
    public void actionsThatWaitedForAUserRunWhenTheUserRegisters() throws Exception {
        // The app start's three services run first. With no user, they leave WIFI, GET_CONFIG and
        // GET_ACTIONS as alarms and start nothing more.
        assertEquals(3, Host.runStartedServices(app)); // the app start's actions, with no user yet
        AlarmScheduler alarms = AlarmScheduler.getInstance();
        Host.waitUntil(() -> alarms.hasAlarm(WIFI) && alarms.hasAlarm(GET_CONFIG) && alarms.hasAlarm(GET_ACTIONS));
        assertNull(shadowOf(app).getNextStartedService());
        // Registering the user starts three services, as many as the actions that waited.
        InstallReferrerHandler.handleReferrer(app, new Intent().putExtra("referrer", USER));
        int started = 0;
        while (shadowOf(app).getNextStartedService() != null) {
            started++;
        }
        assertEquals(3, started);
    }
}
