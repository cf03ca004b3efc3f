/*
 * Sends an install referrer broadcast and checks that the receiver registers a user from the
 * fields in its query string.
 */
package com.gemius.mobilemeter.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.gemius.mobilemeter.application.AudienceUserManager;
import com.gemius.mobilemeter.application.AudienceUserManager.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerReceiverTest {
    @Test
    public void referrerBroadcastRegistersTheUser() {
        Application app = RuntimeEnvironment.getApplication();
        // Assumes there is no user yet, so a user left over from elsewhere would fail this check.
        assertNull(AudienceUserManager.getCurrentUser());
        // setPackage sends the broadcast only to this app's receivers.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "identifier=id1&panelist=p1&prefix=http://127.0.0.1:1/&ticket=t1&rpc=http://127.0.0.1:1/rpc&loyalty_enabled=true&loyalty_points=7"));
        // Delivers the queued broadcast on the main looper before the user is read.
        shadowOf(Looper.getMainLooper()).idle();
        User user = AudienceUserManager.getCurrentUser();
        assertEquals("id1", user.getIdentifier());
        // The loyalty_points value of 7 in the referrer becomes the user's loyalty.
        assertEquals(7, user.getLoyalty());
    }
}
