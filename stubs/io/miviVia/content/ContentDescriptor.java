// Stand-in for the MiviVia SDK: describes a local file that is to be sent in a star drop.
package io.miviVia.content;

public class ContentDescriptor {
    public final String filePath;
    public final String fileName;

    public ContentDescriptor(String filePath, String fileName) {
        this.filePath = filePath;
        this.fileName = fileName;
    }
}
