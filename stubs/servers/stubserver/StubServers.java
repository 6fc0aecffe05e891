// Starts every stand-in server for this machine (panel API, IP lookup, VPN server ends) and
// runs until killed. Ports: system properties panel.port, ip.port, vpn.ports (comma list).
package stubserver;

import java.nio.file.Path;
import java.nio.file.Paths;

public class StubServers {

    public static void main(String[] args) throws Exception {
        int panelPort = Integer.parseInt(System.getProperty("panel.port", "18080"));
        int ipPort = Integer.parseInt(System.getProperty("ip.port", "18081"));
        String vpnPorts = System.getProperty("vpn.ports", "11940,11941");

        Path panelData = Paths.get("stubs/panel/app_data.json");
        Path records = Paths.get("target/panel-records.jsonl");
        PanelServer panel = new PanelServer(panelPort, panelData, records);
        System.out.println("panel http://127.0.0.1:" + panel.getPort());

        IpLookupServer ip = new IpLookupServer(ipPort, Paths.get("stubs/ip/countries.txt"));
        System.out.println("ip http://127.0.0.1:" + ip.getPort());

        for (String p : vpnPorts.split(",")) {
            if (p.trim().isEmpty()) {
                continue;
            }
            VpnServerEnd end = new VpnServerEnd(Integer.parseInt(p.trim()));
            System.out.println("vpn 127.0.0.1:" + end.getPort());
        }
        System.out.flush();
        Thread.currentThread().join();
    }
}
