// Stand-in for the MiviVia SDK: small helpers (the host operating system).
package io.miviVia.utils;

import java.util.Locale;

public final class Utils {
    public enum OperatingSystem {
        windows, mac, linux, other
    }

    private Utils() {
    }

    public static OperatingSystem getOperatingSystem() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.contains("win")) {
            return OperatingSystem.windows;
        } else if (name.contains("mac") || name.contains("darwin")) {
            return OperatingSystem.mac;
        } else if (name.contains("linux") || name.contains("nux")) {
            return OperatingSystem.linux;
        }
        return OperatingSystem.other;
    }
}
