// Stand-in for the MiviVia SDK: describes a local file that is to be sent in a star drop.
package io.miviVia.content;

public class ContentDescriptor {
    public final String filePath;
    public final String fileName;
    public final String description;
    public final long fileSize;

    public ContentDescriptor(String filePath, String fileName, String description, long fileSize) {
        this.filePath = filePath;
        this.fileName = fileName;
        this.description = description;
        this.fileSize = fileSize;
    }

    @Override
    public String toString() {
        return "ContentDescriptor[" + filePath + ", " + fileName + ", " + fileSize + " bytes]";
    }
}
