// Stand-in for the MiviVia SDK: the device types.
package io.miviVia.endpoint;

public enum DeviceType {
    tty, pty
}
