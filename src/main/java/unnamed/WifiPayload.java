package unnamed;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class WifiPayload {
    private StringBuilder builder;
    private Set<String> networks;
    private final Map<String, String> parameters;

    public WifiPayload(String currentWifiSSID) {
        this.builder = new StringBuilder();
        this.networks = new HashSet<>();
        this.parameters = new HashMap<>();
        parameters.put("et", "wifi");

        if (!currentWifiSSID.isEmpty()) {
            // Strip the surrounding quotes from the SSID; a name given without them stays whole.
            if (currentWifiSSID.length() > 1 && currentWifiSSID.startsWith("\"") && currentWifiSSID.endsWith("\""))
                currentWifiSSID = currentWifiSSID.substring(1, currentWifiSSID.length() - 1);
            parameters.put("wifi-act", currentWifiSSID);
            networks.add(currentWifiSSID);
        }
    }

    public void addNetwork(String network) {
        networks.add(network);
    }

    private String joinNetworks() {
        for (String ssid : networks) {
            appendNetwork(ssid);
        }

        return builder.toString();
    }

    public void appendNetwork(final String networkSSID) {
        if (builder == null || networkSSID.isEmpty()) {
            return;
        }

        if (builder.length() != 0) {
            builder.append(",");
        }

        builder.append(networkSSID);
    }

    public Map<String, String> getParameters() {
        parameters.put("wifi", joinNetworks());
        builder.setLength(0);
        return new HashMap<>(parameters);
    }
}
