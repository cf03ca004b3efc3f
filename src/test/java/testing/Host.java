package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.gemius.mobilemeter.service.GemiusService;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** The parts of the Android host that tests play: the main looper, started services, waiting. */
public final class Host {
    private Host() {
    }

    /** Turns the main looper until the condition holds; fails after ten seconds. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            Thread.sleep(20);
        }
    }

    /** Runs every service intent the app asked for, as Android would; returns how many ran. */
    public static int runStartedServices(Application app) {
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildService(GemiusService.class, intent).create().startCommand(0, 1);
            count++;
        }
        return count;
    }
}
