// Stand-in for the MiviVia SDK: static access to this endpoint's identity.
package io.miviVia.endpoint;

import io.miviVia.MiviVia;

public final class EndpointFactory {

    private EndpointFactory() {
    }

    public static FederationID getMyFederationID() {
        return MiviVia.getInstance().getMyFederationID();
    }
}
