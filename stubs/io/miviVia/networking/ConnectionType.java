// Stand-in for the MiviVia SDK: how an endpoint is linked.
package io.miviVia.networking;

public enum ConnectionType {
    none, client, server, clientTunnel, serverTunnel
}
