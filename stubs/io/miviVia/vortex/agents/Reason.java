// Stand-in for the MiviVia SDK: why a relationship was rejected.
package io.miviVia.vortex.agents;

public enum Reason {
    outcast
}
