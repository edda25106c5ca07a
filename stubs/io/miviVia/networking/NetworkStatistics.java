// Stand-in for the MiviVia SDK: traffic counters of the link to one endpoint.
package io.miviVia.networking;

import io.miviVia.endpoint.EndpointID;

import java.util.concurrent.atomic.AtomicLong;

public class NetworkStatistics {
    private final EndpointID destination;
    public final AtomicLong messagesSent = new AtomicLong();
    public final AtomicLong messagesReceived = new AtomicLong();
    public final AtomicLong bytesSent = new AtomicLong();
    public final AtomicLong bytesReceived = new AtomicLong();

    public NetworkStatistics(EndpointID destination) {
        this.destination = destination;
    }

    public EndpointID getDestination() {
        return destination;
    }

    @Override
    public String toString() {
        return "destination=" + destination
                + ", messagesSent=" + messagesSent.get()
                + ", messagesReceived=" + messagesReceived.get()
                + ", bytesSent=" + bytesSent.get()
                + ", bytesReceived=" + bytesReceived.get();
    }
}
