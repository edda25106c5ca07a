// Stand-in for the MiviVia SDK: where a transfer puts what it receives.
package io.miviVia.message;

public enum TransferTarget {
    file
}
