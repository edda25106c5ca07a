// Stand-in for the MiviVia SDK: the link's dispatch queue depth and per-endpoint up/down history.
package io.miviVia.networking;

import io.miviVia.endpoint.EndpointID;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class Transporter {
    private static final Transporter INSTANCE = new Transporter();

    private final AtomicLong currentEventQueueDepth = new AtomicLong();
    private final AtomicLong maximumEventQueueDepth = new AtomicLong();
    private final HashMap<EndpointID, LinkedHashMap<FibEntryEvent, FibEntry.ConnectionState>> history = new HashMap<>();

    private Transporter() {
    }

    public static Transporter getInstance() {
        return INSTANCE;
    }

    public long getCurrentEventQueueDepth() {
        return currentEventQueueDepth.get();
    }

    public long getMaximumEventQueueDepth() {
        return maximumEventQueueDepth.get();
    }

    public void clearMaximumEventQueueDepth() {
        maximumEventQueueDepth.set(currentEventQueueDepth.get());
    }

    /** Called by the link when received messages wait for dispatch. */
    public void setCurrentEventQueueDepth(long depth) {
        currentEventQueueDepth.set(depth);
        maximumEventQueueDepth.accumulateAndGet(depth, Math::max);
    }

    /** Called by the link when the link to an endpoint goes up or down. */
    public synchronized void recordEvent(EndpointID endpointID, FibEntryEvent event, FibEntry.ConnectionState state) {
        history.computeIfAbsent(endpointID, k -> new LinkedHashMap<>()).put(event, state);
    }

    /** A copy of every endpoint's history. */
    public synchronized HashMap<EndpointID, LinkedHashMap<FibEntryEvent, FibEntry.ConnectionState>> getAllEventHistory() {
        HashMap<EndpointID, LinkedHashMap<FibEntryEvent, FibEntry.ConnectionState>> copy = new HashMap<>();
        history.forEach((id, map) -> copy.put(id, new LinkedHashMap<>(map)));
        return copy;
    }

    /** A copy of one endpoint's history, empty when there is none. */
    public synchronized LinkedHashMap<FibEntryEvent, FibEntry.ConnectionState> getEventHistory(EndpointID endpointID) {
        LinkedHashMap<FibEntryEvent, FibEntry.ConnectionState> map = history.get(endpointID);
        return map == null ? new LinkedHashMap<>() : new LinkedHashMap<>(map);
    }
}
