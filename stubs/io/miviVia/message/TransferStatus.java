// Stand-in for the MiviVia SDK: the states of a transfer.
package io.miviVia.message;

public enum TransferStatus {
    queued, transferring, complete, aborted
}
