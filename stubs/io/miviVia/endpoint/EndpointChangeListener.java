// Stand-in for the MiviVia SDK: events about endpoints changing (e.g. their tags).
package io.miviVia.endpoint;

import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;

public interface EndpointChangeListener {
    void endpointChanged(Endpoint endpoint, ChangeType changeType, ChangeTarget changeTarget);

    void endpointDeleted(Endpoint endpoint, ChangeTarget changeTarget);
}
