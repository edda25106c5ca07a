/*
 * Stands in for a remote file inside File-based code. It carries a path, a directory flag, a
 * modification time and a length, and answers File queries from these fields instead of the local
 * disk. pathName is returned unchanged as the path, the absolute path and the canonical path.
 * toJSON and fromJSON carry the fields across, converting the path between native and network
 * forms with FileUtil.
 */
package io.miviVia.miviViaShell;

import io.miviVia.json.JSONObject;

import java.io.File;
import java.util.Objects;

public final class VirtualFile extends File {

    private static final String DIRECTORY = "a";
    private static final String LAST_MODIFIED = "b";
    private static final String LENGTH = "c";
    private static final String PATH = "d";

    public final String pathName;
    public final boolean directory;
    public long lastModified;
    public long length;

    /**
     * file must be a VirtualFile, because its pathName is read through a cast; any other File
     * throws ClassCastException. The copy takes its own directory flag, with zero time and length.
     */
    public VirtualFile(File file, boolean directory) {
        super(file.toString());
        this.pathName = ((VirtualFile)file).pathName;
        this.directory = directory;
    }

    public VirtualFile(String pathName, boolean directory){
        super(pathName);
        this.pathName = pathName;
        this.directory = directory;
    }

    /**
     * parent must be a VirtualFile; the child is joined with the local separator, so parent
     * "/home" and child "a" give "/home/a".
     */
    public VirtualFile(File parent, String child, boolean directory){
        super(((VirtualFile)parent).pathName + File.separator + child);
        this.pathName = ((VirtualFile)parent).pathName + File.separator + child;
        this.directory = directory;
    }

    public VirtualFile(String pathName, boolean directory, long lastModified, long length){
        super(pathName);
        this.pathName = pathName;
        this.directory = directory;
        this.lastModified = lastModified;
        this.length = length;
    }

    @Override
    public long length() {
        return length;
    }

    @Override
    public long lastModified() {
        return lastModified;
    }

    /**
     * Always true without checking anything, so File code never sees a VirtualFile as missing.
     */
    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public boolean isDirectory() {
        return directory;
    }

    @Override
    public boolean isFile() {
        return !directory;
    }

    @Override
    public File getCanonicalFile() {
        return this;
    }

    @Override
    public File getAbsoluteFile() {
        return this;
    }

    @Override
    public File getParentFile() {
        // The parent is always built as a directory with zero time and length.
        String parent = getParent();
        if (parent != null) {
            return new VirtualFile(parent, true);
        }
        return null;
    }

    @Override
    public String getName() {
        // Example: "/home/user" gives "user"; a path with no separator is returned whole.
        int index = pathName.lastIndexOf(File.separatorChar);
        if(index > -1) {
            return pathName.substring(index + 1);
        }
        return pathName;
    }

    @Override
    public String getParent() {
        // Examples with "/" as separator: "/home/user" gives "/home"; "/home" gives "/" because
        // the separator sits at index 0; both "/" and "user" give null.
        if(pathName.equals(File.separator)){
            return null;
        }
        int index = pathName.lastIndexOf(File.separatorChar);
        if(index > -1) {
            if(index == 0)
                return File.separator;
            return pathName.substring(0, index);
        }
        return null;
    }

    @Override
    public String getPath() {
        return pathName;
    }

    @Override
    public boolean isAbsolute() {
        return pathName.startsWith(File.separator);
    }

    @Override
    public String getAbsolutePath() {
        return pathName;
    }

    @Override
    public String getCanonicalPath() {
        return pathName;
    }

    @Override
    public String toString() {
        return pathName;
    }

    public JSONObject toJSON(){
        JSONObject result = new JSONObject();
        result.put(DIRECTORY, directory);
        result.put(LAST_MODIFIED, lastModified);
        result.put(LENGTH, length);
        result.put(PATH, FileUtil.nativeToNetworkFilePath(toString()));
        return result;
    }

    public static VirtualFile fromJSON(JSONObject json){
        String pathName = FileUtil.networkToNativeFilePath(json.getString(PATH));
        boolean directory  = json.getBoolean(DIRECTORY);
        long lastModified  = json.getLong(LAST_MODIFIED);
        long length = json.getLong(LENGTH);
        return new VirtualFile(pathName, directory, lastModified, length);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        // Equal only when File.equals agrees and pathName matches; lastModified and length are not
        // compared.
        if(!super.equals(o))
            return false;
        VirtualFile that = (VirtualFile) o;
        return Objects.equals(pathName, that.pathName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), pathName);
    }
}
