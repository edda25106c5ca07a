// Stand-in for the MiviVia SDK: the real-time stream control commands.
package io.miviVia.conversation;

public enum RTSControlCommand {
    active
}
