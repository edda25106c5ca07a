// Stand-in for the MiviVia SDK: events about endpoints linking and unlinking.
package io.miviVia.networking;

import io.miviVia.endpoint.Endpoint;

public interface EndpointConnectionChangeListener {
    void endpointConnected(Endpoint endpoint, boolean isConnected, ConnectionType connectionType);

    void endpointBacklogChanged(Endpoint endpoint, boolean inSync, double percentComplete,
                                ConnectionType connectionType);
}
