// Stand-in for the MiviVia SDK: who decides on connection and conversation requests.
package io.miviVia.vortex.agents;

public enum DecisionPolicy {
    user
}
