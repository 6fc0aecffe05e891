// Stand-in for the OpenVPN library: OpenVPNService's static state (status, duration,
// excluded apps). A plain class, not an Android Service. OpenVPNThread updates it.
package de.blinkt.openvpn.core;

import java.util.ArrayList;
import java.util.List;

public class OpenVPNService {

    public static volatile String SERVICE_DURATION = "00:00:00";
    public static volatile int SERVICE_SECONDS_DURATION = 0;

    private static volatile String status = "";
    private static volatile List<String> excludedApps = new ArrayList<>();

    private OpenVPNService() {
    }

    public static String getStatus() {
        return status;
    }

    public static void setDefaultStatus() {
        status = "";
    }

    public static List<String> getExcludedApps() {
        return new ArrayList<>(excludedApps);
    }

    static void setStatus(String newStatus) {
        status = newStatus;
    }

    static void setExcludedApps(List<String> apps) {
        excludedApps = apps == null ? new ArrayList<>() : new ArrayList<>(apps);
    }
}
