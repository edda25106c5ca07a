// Stand-in for the MiviVia SDK: the software distribution an application belongs to.
package io.miviVia.common;

public enum SoftwareDistribution {
    miviViaDefault
}
