package io.miviVia.gui.miviViaTerminal;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import io.miviVia.fileSystem.FileUtils;
import io.miviVia.networking.ConnectionType;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public final class ImageUtils{
    /**
     * Each icon loads at class initialization from io/miviVia/gui/miviViaFileChooser/ at a
     * square size, so "diskBlue.svg" at 16 gives a 16 by 16 icon. If construction throws, the
     * field is null, so renaming an SVG file means renaming it here too.
     */
    static final Icon diskBlueIcon = getImageIcon("diskBlue.svg", 16);
    static final Icon diskGreenIcon = getImageIcon("diskGreen.svg", 16);
    static final Icon diskGreyIcon = getImageIcon("diskGrey.svg", 16);
    static final Icon greyDotIcon = getImageIcon("greyDot.svg", 12);
    static final Icon diskOrangeIcon = getImageIcon("diskOrange.svg", 16);
    
    static final Icon completedIcon = getImageIcon("completed.svg", 16);
    static final Icon queuedIcon = getImageIcon("queued.svg", 16);
    static final Icon runningIcon = getImageIcon("running.svg", 16);
    static final Icon suspendedIcon = getImageIcon("suspended.svg", 16);
    static final Icon waitingIcon = getImageIcon("waiting.svg", 16);
    static final Icon warningIcon = getImageIcon("warning.svg", 16);
    
    static final Icon visibilityOnIcon = getImageIcon("visibilityon.svg", 24);
    static final Icon visibilityOffIcon = getImageIcon("visibilityoff.svg", 24);
    
    static final Icon newFolderIcon = getImageIcon("add.svg", 16);
    static final Icon deleteIcon = getImageIcon("delete.svg", 16);
    static final Icon renameIcon = getImageIcon("rename.svg", 16);
    static final Icon copyIcon = getImageIcon("copy.svg", 16);
    
    static final Icon viewTrustedTeamsIcon = getImageIcon("trustedTeams.svg", 16);
    static final Icon trustedTeamIcon = getImageIcon("team.svg", 16);
    
    /**
     * Same file as renameIcon, at three times its size for dialogs.
     */
    static final Icon renameDialogIcon = getImageIcon("rename.svg", 48);
    
    static final Icon darkModeIcon = getImageIcon("darkMode.svg", 16);
    static final Icon lightModeIcon = getImageIcon("lightMode.svg", 16);
    
    static final Icon connectIcon = getImageIcon("connect.svg", 16);
    static final Icon disconnectIcon = getImageIcon("disconnect.svg", 16);
    static final Icon merlinDerpedIcon = getImageIcon("merlinDerped.svg", 24);
    static final Icon merlinHappyIcon = getImageIcon("merlinHappy.svg", 24);
    static final Icon merlinConfusedIcon = getImageIcon("merlinConfused.svg", 24);
    static final Icon merlinBarfingIcon = getImageIcon("merlinBarfing.svg", 24);
    
    static final Icon setupAuthenticatorIcon = getImageIcon("setup.svg", 16);
    static final Icon zeroizeIcon = getImageIcon("zeroize.svg", 16);
    static final Icon settingsIcon = getImageIcon("settings.svg", 16);
    
    /**
     * Keyed by icon file name, not by extension, so all extensions that share an SVG share one
     * icon instance. For example "jpg", "png" and "gif" all hit the single "image.svg" entry.
     */
    private static final Map<String, Icon> fileTypeIconCache = new java.util.concurrent.ConcurrentHashMap<>();
    
    /**
     * Filled only by the static block below and not modified afterwards. Lookup is by exact key,
     * so the keys are lowercase and have no leading dot. A repeated put replaces the earlier
     * mapping.
     */
    private static final Map<String, String> fileExtensionToIconFileName = new HashMap<>();
    static{
        // Zip files
        fileExtensionToIconFileName.put("7z", "disk.svg");
        
        //Audio files
        fileExtensionToIconFileName.put("ac3", "audio.svg");
        
        //Image files
        fileExtensionToIconFileName.put("ae", "image.svg");
        
        //Audio files
        fileExtensionToIconFileName.put("aif", "audio.svg");
        
        //Audio files
        fileExtensionToIconFileName.put("alac", "audio.svg");
        
        //Video files
        fileExtensionToIconFileName.put("avi", "video.svg");
        
        //Executable files
        fileExtensionToIconFileName.put("bat", "application.svg");
        
        //Physical media images
        fileExtensionToIconFileName.put("bin", "application.svg");
        
        //Image files
        fileExtensionToIconFileName.put("bmp", "image.svg");
        
        //Zip files
        fileExtensionToIconFileName.put("bz2", "disk.svg");
        
        //Java compiled class files
        fileExtensionToIconFileName.put("class", "code.svg");
        
        //C++ code files
        fileExtensionToIconFileName.put("cpp", "code.svg");
        
        //C/C++ header files
        fileExtensionToIconFileName.put("h", "code.svg");
        //C code files
        fileExtensionToIconFileName.put("c", "code.svg");
        
        //Web page files
        fileExtensionToIconFileName.put("css", "web.svg");
        
        //File extension to indicate that contents is unknown
        fileExtensionToIconFileName.put("dat", "text.svg");
        
        //Database files
        fileExtensionToIconFileName.put("db", "disk.svg");
        
        //Dynamic linked library files
        fileExtensionToIconFileName.put("dll", "disk.svg");
        
        //Image disk (DMG file for MacOS)
        fileExtensionToIconFileName.put("dmg", "disk.svg");
        
        fileExtensionToIconFileName.put("doc", "text.svg");
        fileExtensionToIconFileName.put("docx", "text.svg");
        
        //image file - similar to a vector graphics file
        fileExtensionToIconFileName.put("dxf", "image.svg");
        
        //Executable
        fileExtensionToIconFileName.put("exe", "application.svg");
        
        //video (flc)
        fileExtensionToIconFileName.put("flc", "video.svg");
        
        //video file format
        fileExtensionToIconFileName.put("flv", "video.svg");
        
        //image
        fileExtensionToIconFileName.put("gif", "image.svg");
        
        //file used by git to ignore certain files
        fileExtensionToIconFileName.put("gitignore", "code.svg");
        
        //zip
        fileExtensionToIconFileName.put("gz", "disk.svg");
        fileExtensionToIconFileName.put("gzip", "disk.svg");
        
        //image
        fileExtensionToIconFileName.put("heic", "image.svg");
        
        //Web page files
        fileExtensionToIconFileName.put("html5", "web.svg");
        fileExtensionToIconFileName.put("html", "web.svg");
        
        //Image files
        fileExtensionToIconFileName.put("img", "image.svg"); //TODO does this work?
        
        //INI files
        fileExtensionToIconFileName.put("ini", "code.svg");
        
        //Image files
        fileExtensionToIconFileName.put("iso", "disk.svg"); //TODO does this work?
        
        //Java archive files
        fileExtensionToIconFileName.put("jar", "disk.svg");
        
        //Java source code files
        fileExtensionToIconFileName.put("java", "code.svg");
        
        //Image files
        fileExtensionToIconFileName.put("jpeg", "image.svg"); //TODO does this work?
        fileExtensionToIconFileName.put("jpg", "image.svg"); //TODO does this work?
        
        //Javascript files
        fileExtensionToIconFileName.put("js", "code.svg");
        
        //JSON files
        fileExtensionToIconFileName.put("json", "code.svg");
        
        //presentation files
        fileExtensionToIconFileName.put("key", "presentation.svg");
        fileExtensionToIconFileName.put("keynote", "presentation.svg");
        
        //Log files
        fileExtensionToIconFileName.put("log", "text.svg");
        
        //Audio 
        fileExtensionToIconFileName.put("m4a", "audio.svg");
        fileExtensionToIconFileName.put("m4r", "audio.svg"); //TODO: does this work?
        
        //video
        fileExtensionToIconFileName.put("mkv", "video.svg");
        
        //video
        fileExtensionToIconFileName.put("mov", "video.svg");
        
        //audio
        fileExtensionToIconFileName.put("mp3", "audio.svg");
        
        //video
        fileExtensionToIconFileName.put("mp4", "video.svg");
        
        //video
        fileExtensionToIconFileName.put("mpeg", "video.svg");
        fileExtensionToIconFileName.put("mpeg2", "video.svg"); //TODO: Does this work?
        
        fileExtensionToIconFileName.put("numbers", "spreadsheet.svg");
        
        fileExtensionToIconFileName.put("ogg", "audio.svg");
        fileExtensionToIconFileName.put("opus", "audio.svg"); //TODO does this work?
        fileExtensionToIconFileName.put("pages", "text.svg");
        fileExtensionToIconFileName.put("pdf", "text.svg");
        
        //PHP source code files
        fileExtensionToIconFileName.put("php", "application.svg");
        
        //MacOS installer PKG files
        fileExtensionToIconFileName.put("pkg", "disk.svg");
        
        //image
        fileExtensionToIconFileName.put("png", "image.svg");
        
        //presentation files
        fileExtensionToIconFileName.put("ppt", "presentation.svg");
        fileExtensionToIconFileName.put("pptx", "presentation.svg");
        
        //image
        fileExtensionToIconFileName.put("psd", "image.svg");
        
        //python script files
        fileExtensionToIconFileName.put("py", "application.svg");
        
        //Zip
        fileExtensionToIconFileName.put("rar", "disk.svg");
        
        //text file - TODO: Does this work?
        fileExtensionToIconFileName.put("rtf", "text.svg");
        
        //Shell scripts
        fileExtensionToIconFileName.put("sh", "application.svg");
        
        //shared object files
        fileExtensionToIconFileName.put("so", "disk.svg");
        
        fileExtensionToIconFileName.put("solid", "image.svg");//TODO: is this even a real file extension?
        
        fileExtensionToIconFileName.put("srt", "text.svg");//TODO: What is this?
        
        //vector image
        fileExtensionToIconFileName.put("svg", "image.svg");
        
        //video
        fileExtensionToIconFileName.put("swf", "video.svg");
        
        //swift source code
        fileExtensionToIconFileName.put("swift", "code.svg");
        
        //Kotlin source code
        fileExtensionToIconFileName.put("kt", "code.svg");
        
        //zip
        fileExtensionToIconFileName.put("tar", "disk.svg");
        
        //plain text files
        fileExtensionToIconFileName.put("text", "text.svg");
        
        //image
        fileExtensionToIconFileName.put("tiff", "image.svg");
        
        //plain text files
        fileExtensionToIconFileName.put("txt", "text.svg");
        
        //URL
        fileExtensionToIconFileName.put("url", "web.svg");
        
        //URI
        fileExtensionToIconFileName.put("uri", "web.svg");
        
        //audio
        fileExtensionToIconFileName.put("wav", "audio.svg");
        
        //audio
        fileExtensionToIconFileName.put("wma", "audio.svg");
        
        //video
        fileExtensionToIconFileName.put("wmv", "video.svg");
        
        //spreadsheet files
        fileExtensionToIconFileName.put("xls", "spreadsheet.svg");
        fileExtensionToIconFileName.put("xlsx", "spreadsheet.svg");
        fileExtensionToIconFileName.put("csv", "spreadsheet.svg");
        fileExtensionToIconFileName.put("xml", "web.svg");
        
        //Zip files
        fileExtensionToIconFileName.put("zip", "disk.svg");
        
        //folders
        fileExtensionToIconFileName.put("folderopen", "folderopen.svg");
        fileExtensionToIconFileName.put("folderclosed", "folderclosed.svg");
        
        //Audio files
        fileExtensionToIconFileName.put("flac", "audio.svg");
    }
    
    public static Icon getFileTypeIcon(final File file, final boolean open){
        //figure out which file type image to use
        final String extension;
        // Directories are checked first, so a folder named "backup.zip" gets a folder icon, not
        // the zip one.
        if(file.isDirectory()){
            // The pseudo-extensions "folderopen" and "folderclosed" reuse the extension map. A
            // regular file whose extension is literally one of them also gets a folder icon.
            extension = (open ? "folderopen" : "folderclosed");}
        else{
            extension = FileUtils.getFileExtension(file);}
        
        // A miss, including an extension whose case differs from the keys, falls back to
        // unknown.svg below.
        String imageName = fileExtensionToIconFileName.get(extension);
        
        //set default image
        if(imageName == null){
            imageName = "unknown.svg";}
        
        //grab and return the associated icon
        final String iconFileName = "io/miviVia/gui/fileTypeIcons/" + imageName;
        // If the icon cannot be built, the function returns null. ConcurrentHashMap stores nothing
        // for a null result, so this method returns null and tries the load again on the next
        // call. File-type icons are always 16 by 16.
        return fileTypeIconCache.computeIfAbsent(imageName, e -> {
            try{return new FlatSVGIcon(iconFileName, 16, 16);}
            catch(final Exception e2){
                return null;}});}
    
    /**
     * @param targetSize the width and height
     */
    private static ImageIcon getImageIcon(final String name, final int targetSize){
        // Any exception while loading yields null. This runs from the static field initializers
        // above, so a thrown exception would otherwise fail initialization of the whole class.
        try{return new FlatSVGIcon("io/miviVia/gui/miviViaFileChooser/" + name, targetSize, targetSize);}
        catch(final Exception e2){
            return null;}}
    
    /**
     * An Image that is already a BufferedImage is returned as is, not copied, so drawing on the
     * result changes the caller's image.
     */
    public static BufferedImage toBufferedImage(final Image image){
        // If the image is already a BufferedImage, return it
        if(image instanceof BufferedImage){
            return (BufferedImage) image;}

        // Create a buffered image with the same width and height as the original image
        final BufferedImage bufferedImage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);

        // Draw the original image over the BufferedImage
        final Graphics2D graphics2D = bufferedImage.createGraphics();
        // With a null observer drawImage does not wait; an image not fully loaded is drawn only as
        // far as it is available.
        graphics2D.drawImage(image, 0, 0, null);
        graphics2D.dispose();

        return bufferedImage;}
    
    /**
     * null and none both give grey, client and server give green, and the two tunnel types give
     * blue. Any constant not listed also falls through to grey.
     */
    public static Icon getIconForConnectionType(final ConnectionType connectionType){
        if(connectionType != null){
            switch(connectionType){
                case none:
                    return ImageUtils.diskGreyIcon;
                case client:
                case server:
                    return ImageUtils.diskGreenIcon;
                case clientTunnel:
                case serverTunnel:
                    return ImageUtils.diskBlueIcon;}}
        return ImageUtils.diskGreyIcon;}}
