/*
 * Lets a Swing JFileChooser browse a remote file system made of VirtualFile objects. Listings are
 * not read locally: getFiles sends an ls request over the RTS conversation and returns nothing.
 * Once updateDirectory has stored the listing for a path, the next getFiles call for that path
 * returns it. Roots, parents, children and new names are all built as VirtualFiles under the
 * single root File.separator, with no drives, links or hidden files.
 */
package io.miviVia.miviViaShell;

import io.miviVia.MiviVia;
import io.miviVia.conversation.ConversationID;
import io.miviVia.gui.miviViaTerminal.ImageUtils;
import io.miviVia.gui.miviViaTerminal.Terminal;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;

public class VirtualFileSystemView extends FileSystemView {

    /**
     * Set from the starting path and returned by both getHomeDirectory and getDefaultDirectory.
     */
    public String homeDirectory;
    /**
     * currentPath and files form a one-entry cache of the last listing stored by updateDirectory.
     */
    public String currentPath;
    public List<VirtualFile> files;

    private static final MiviVia ws = MiviVia.getInstance();
    private final ConversationID rtsConversationID;
    /**
     * Forces the first getFiles call to send a request even when a listing is already cached.
     */
    private boolean first = true;

    public VirtualFileSystemView(String currentPath, ConversationID rtsConversationID){
        this.currentPath = currentPath;
        this.homeDirectory = this.currentPath;
        this.rtsConversationID = rtsConversationID;
    }

    public void updateDirectory(String currentPath, List<VirtualFile> files){
        this.currentPath = currentPath;
        this.files = files;
    }

    @Override
    protected File createFileSystemRoot(File f) {
        // f must be a VirtualFile, because the VirtualFile(File, boolean) constructor casts it.
        return new VirtualFile(f, true);
    }

    @Override
    public boolean isComputerNode(File dir) {
        return false;
    }

    @Override
    public boolean isFloppyDrive(File dir) {
        return false;
    }

    @Override
    public boolean isDrive(File dir) {
        return false;
    }

    /**
     * A directory counts as open when it is the chooser's current directory or one of its
     * ancestors. The loop climbs through getParentFile until it gets null and compares with
     * equals. Example: with the chooser in /home/user, both /home and / are open.
     */
    private boolean isOpen(File file){
        JFileChooser fileChooser = Terminal.getInstance().getFileChooser();
        if(file.isDirectory() && fileChooser != null){
            File currentDirectory = fileChooser.getCurrentDirectory();
            while (currentDirectory != null) {
                if(currentDirectory.equals(file))
                    return true;
                currentDirectory = currentDirectory.getParentFile();
            }
        }
        return false;
    }

    @Override
    public Icon getSystemIcon(File file) {
        return ImageUtils.getFileTypeIcon(file, isOpen(file));
    }

    @Override
    public String getSystemTypeDescription(File file) {
        return null;
    }

    @Override
    public String getSystemDisplayName(File file) {
        return file.getName();
    }

    @Override
    public File getParentDirectory(File dir) {
        File parent = dir.getParentFile();
        // A file with no parent, including the root itself, falls back to the root, so the root is
        // its own parent.
        return Objects.requireNonNullElseGet(parent, () -> new VirtualFile(File.separator, true));
    }

    @Override
    public File[] getFiles(File dir, boolean useFileHiding) {
        ArrayList<File> virtualFiles = new ArrayList<>();
        // Example: after updateDirectory("/home", list), a later call for /home returns list,
        // while a call for /tmp sends ls for /tmp and returns an empty array.
        if(first || !dir.toString().equals(currentPath) || files == null) {
            // no cached listing for this directory: ask the remote side for it
            ws.sendRTSAuxiliaryControlData(rtsConversationID, AuxiliaryControlData.ls(dir.toString()).toByteArray());
        }else{
            virtualFiles.addAll(files);
        }
        File[] result = new File[virtualFiles.size()];
        first = false;
        return virtualFiles.toArray(result);
    }

    @Override
    public File createFileObject(String path) {
        return new VirtualFile(path, false);
    }

    @Override
    public File createFileObject(File dir, String fileName) {
        // With no directory, "." and ".." become directories and every other name becomes a plain
        // file.
        if(dir != null)
            return new VirtualFile(dir, fileName, false);
        else if(fileName.equals(".") || fileName.equals(".."))
            return new VirtualFile(fileName, true);
        else
            return new VirtualFile(fileName, false);
    }

    @Override
    public File getDefaultDirectory() {
        return new VirtualFile(homeDirectory, true);
    }

    @Override
    public File getHomeDirectory() {
        return new VirtualFile(homeDirectory, true);
    }

    @Override
    public File[] getRoots() {
        List<File> files = new ArrayList<>();
        files.add(new VirtualFile(File.separator, true));
        File[] result = new File[1];
        return files.toArray(result);
    }

    @Override
    public boolean isFileSystemRoot(File dir) {
        return dir.toString().equals(File.separator);
    }

    @Override
    public boolean isHiddenFile(File file) {
        return false;
    }

    @Override
    public boolean isFileSystem(File file) {
        // Everything except the root counts as part of the file system.
        return !isFileSystemRoot(file);
    }

    @Override
    public File getChild(File parent, String fileName) {
        return new VirtualFile(parent, fileName, false);
    }

    @Override
    public boolean isParent(File folder, File file) {
        // Compares parent paths as strings, so folder must print exactly as the child's getParent
        // result.
        String parentName = file.getParent();
        if(parentName != null)
            return parentName.equals(folder.toString());
        return false;
    }

    @Override
    public Boolean isTraversable(File file) {
        return file.isDirectory();
    }

    @Override
    public boolean isRoot(File file) {
        return file.toString().equals(File.separator);
    }

    @Override
    public File createNewFolder(File containingDir) {
        // Yields a directory with containingDir's own path; nothing is sent to the remote side.
        return new VirtualFile(containingDir, true);
    }

    @Override
    public File[] getChooserComboBoxFiles() {
        return new File[0];
    }

    @Override
    public boolean isLink(File file) {
        return false;
    }
}
