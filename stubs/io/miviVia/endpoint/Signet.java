// Stand-in for the MiviVia SDK: what an endpoint shows of itself on the network (its addresses).
package io.miviVia.endpoint;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Signet {
    private final List<InetAddress> networkAddresses;

    public Signet(List<InetAddress> networkAddresses) {
        this.networkAddresses = Collections.unmodifiableList(new ArrayList<>(networkAddresses));
    }

    /** The addresses of this host's interfaces that are up. */
    public static Signet ofThisHost() {
        List<InetAddress> addresses = new ArrayList<>();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp()) {
                    addresses.addAll(Collections.list(networkInterface.getInetAddresses()));
                }
            }
        } catch (SocketException ignored) {
            // no addresses
        }
        return new Signet(addresses);
    }

    public List<InetAddress> getNetworkAddresses() {
        return networkAddresses;
    }
}
