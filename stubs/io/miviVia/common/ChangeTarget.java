// Stand-in for the MiviVia SDK: what a change event is about.
package io.miviVia.common;

public enum ChangeTarget {
    conversation, subscriber, message, content, tag
}
