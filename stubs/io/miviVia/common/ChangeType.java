// Stand-in for the MiviVia SDK: the kind of a change event.
package io.miviVia.common;

public enum ChangeType {
    add, update, invite, saved
}
