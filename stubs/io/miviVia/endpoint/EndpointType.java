// Stand-in for the MiviVia SDK: the endpoint types.
package io.miviVia.endpoint;

public enum EndpointType {
    human, thing
}
