// Stand-in for the MiviVia SDK: the navigator policies.
package io.miviVia.networking;

public enum NavigatorPolicy {
    offLine, hybrid, unrestricted, coreOnly
}
