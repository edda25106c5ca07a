// Stand-in for the MiviVia SDK: file helpers (host OS, file extension, content descriptors).
package io.miviVia.fileSystem;

import io.miviVia.content.ContentDescriptor;
import io.miviVia.utils.Utils;

import java.io.File;
import java.util.Locale;

public final class FileUtils {

    private FileUtils() {
    }

    public static boolean isHostWindows() {
        return Utils.getOperatingSystem() == Utils.OperatingSystem.windows;
    }

    /** The extension in lower case without the dot, "" when there is none. */
    public static String getFileExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if (dot <= 0 || dot == name.length() - 1) {
            return "";
        }
        return name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** Describes a local file to be sent (the description is not kept). */
    public static ContentDescriptor createContentDescriptor(String filePath, String fileName, String description) {
        return new ContentDescriptor(filePath, fileName);
    }
}
