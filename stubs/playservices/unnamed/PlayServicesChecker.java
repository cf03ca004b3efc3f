// Stand-in for the Google Play services availability check (Play services is not on Maven
// Central). It always reports 0, i.e. available, so the stand-in AdvertisingIdClient is used.
package unnamed;

import android.content.Context;

public class PlayServicesChecker {
    private static final PlayServicesChecker INSTANCE = new PlayServicesChecker();

    static PlayServicesChecker getInstance() {
        return INSTANCE;
    }

    int checkAvailability(Context context) {
        return 0;
    }
}
