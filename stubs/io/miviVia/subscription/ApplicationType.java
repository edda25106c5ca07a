// Stand-in for the MiviVia SDK: the application types.
package io.miviVia.subscription;

public enum ApplicationType {
    MiviViaShell
}
