/*
 * Timer task whose every run asks the billboard ad it was built with to load its next ad.
 */
package unnamed;

import com.gemius.sdk.adocean.internal.billboard.BillboardAd;

import java.util.TimerTask;

public final class AdRefreshTask extends TimerTask {
    private final BillboardAd billboardAd;
    
    public AdRefreshTask(BillboardAd billboardAd) {
        this.billboardAd = billboardAd;
    }

    @Override
    public void run() {
        billboardAd.loadNextAd(); 
    }
}
