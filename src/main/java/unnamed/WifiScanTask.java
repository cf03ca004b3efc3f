package unnamed;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.gemius.mobilemeter.application.GemiusApplication;

public class WifiScanTask extends BaseTask {
    private static final String TAG = WifiScanTask.class.getSimpleName();

    private WifiPayload collector = null;

    /**
     * The manager responsible for interfacing with wifi.
     */
    private WifiManager wifiManager;

    public WifiScanTask(TaskContext taskContext) {
        setContext(taskContext);
        wifiManager = (WifiManager) GemiusApplication.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public WifiPayload getCollector() {
        return collector;
    }

    @Override
    public void doWork() {
        AppLog.info(TAG, "Starting collecting task");
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        String currentWifiSSID = connectionInfo.getSSID();
        if (currentWifiSSID.equalsIgnoreCase("<unknown ssid>")) {
            currentWifiSSID = "";
        }
        collector = new WifiPayload(currentWifiSSID);

        for (ScanResult wifi : wifiManager.getScanResults()) {
            String nextSSID = wifi.SSID;
            AppLog.debug(TAG, "Found wifi: " + nextSSID);

            if (nextSSID != null && !nextSSID.isEmpty()) {
                collector.addNetwork(nextSSID);
            }
        }

        notifySuccess(this);
    }
}
