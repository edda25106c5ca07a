// Stand-in for the MiviVia SDK: why a content update failed.
package io.miviVia.content;

public enum UpdateFailureReason {
    fileNotFound, fileNotReadable
}
