// Stand-in for the MiviVia SDK: optional endpoint features (none are used).
package io.miviVia.endpoint;

public enum EndpointFeature {
    ;
}
