// Stand-in for the OpenVPN library (de.blinkt.openvpn): starts a stand-in tunnel that only
// talks to the stub server end (see OpenVPNThread); no real VPN is set up.
package de.blinkt.openvpn;

import android.content.Context;
import android.os.RemoteException;

import java.util.List;

import de.blinkt.openvpn.core.OpenVPNThread;

public class OpenVpnApi {

    private OpenVpnApi() {
    }

    public static void startVpn(Context context, String config, String name, String username, String password,
                                List<String> excludedApps) throws RemoteException {
        OpenVPNThread.start(context, config, name, username, excludedApps);
    }
}
