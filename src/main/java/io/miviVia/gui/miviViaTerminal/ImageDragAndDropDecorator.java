package io.miviVia.gui.miviViaTerminal;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.Border;

/**
 * Makes a component, and optionally its descendants, a drop target that hands a dropped image, or
 * the image read from the first dropped file, to a Listener.
 */
public class ImageDragAndDropDecorator{
    final private static Logger LOG = Logger.getLogger(ImageDragAndDropDecorator.class.getSimpleName());
    /**
     * Border of the decorated component as saved on the last accepted dragEnter; null until then.
     * One value is shared by every component this decorator covers.
     */
    transient private Border normalBorder;
    final transient private DropTargetListener dropListener;
    private static final Border acceptBorder = BorderFactory.createMatteBorder(2, 2, 2, 2, Color.GREEN);
    private static final Border rejectBorder = BorderFactory.createMatteBorder(2, 2, 2, 2, Color.RED);
    final private static String ZERO_CHAR_STRING = "\0";
    
    public ImageDragAndDropDecorator(final Component c, final ImageDragAndDropDecorator.Listener listener){
        this(c, false, listener);}
    
    /**
     * This public constructor just calls makeDropTarget
     * @param component    A JFrame, JPanel, or other container.
     * @param recursive     Recursively set children as drop targets
     * @param listener      The callback when an image is dropped
     */
    public ImageDragAndDropDecorator(final Component component, final boolean recursive, final ImageDragAndDropDecorator.Listener listener){
        this.dropListener = new DropTargetListener(){
            @Override
            public void dragEnter(final DropTargetDragEvent event){
                LOG.log(Level.FINER, "dragEnter event");
                
                // Is it ok to drop?
                if(isDragOk(event)){
                    // Only the component passed to the constructor gets the green border, even
                    // when the drag enters one of its children, because the listener captures that
                    // component and not the event source.
                    if(component instanceof JComponent){
                        final JComponent jComponent = (JComponent) component;
                        
                        normalBorder = jComponent.getBorder();
                        LOG.log(Level.FINER, "normal border saved");
                        
                        jComponent.setBorder(acceptBorder);
                        LOG.log(Level.FINER, "drag border set");}
                    
                    event.acceptDrag(DnDConstants.ACTION_COPY);
                    LOG.log(Level.FINER, "event accepted");}
                
                // The drag event was rejected, whatever that means.
                else{
                    event.rejectDrag();
                    LOG.log(Level.FINER, "event rejected");}}
            
            @Override
            public void dragOver(final DropTargetDragEvent event){
                // You can provide visual feedback for each state or do nothing.
            }
            
            @Override
            public void drop(final DropTargetDropEvent event) {
                LOG.log(Level.FINER, "drop event");
                // Get a useful reference to the dropped data
                try{final Transferable transferable = event.getTransferable();
                    
                    // The image flavor is tried first, so a source offering both an image and a
                    // file list is treated as an image and its files are ignored.
                    if(transferable.isDataFlavorSupported(DataFlavor.imageFlavor)){
                        LOG.log(Level.FINER, "Image dropped, must stave and convert into a file first");
                        
                        // Accept the drag drop operation
                        event.acceptDrop(DnDConstants.ACTION_COPY);
                        
                        // Get the transfer which can provide the dropped item data
                        final Image image = (Image) transferable.getTransferData(DataFlavor.imageFlavor);
                        File.createTempFile("image", ".png");
                        if(listener != null){
                            listener.imageDropped(event.isLocalTransfer(), ImageUtils.toBufferedImage(image));}
                        
                        // Clean up
                        event.getDropTargetContext().dropComplete(true);
                        LOG.log(Level.FINER, "drop complete");}
                    
                    else if(transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)){
                        // Accept the drag drop operation
                        event.acceptDrop(DnDConstants.ACTION_COPY);
                        LOG.log(Level.FINER, "file list accepted");
                        
                        // Get a useful list
                        final List<File> fileList = (List<File>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
                        // An empty list still completes the drop as successful, but the listener
                        // is not called.
                        if(!fileList.isEmpty()){
                            final File file = fileList.get(0);

                            // ImageIO.read returns null when no installed reader understands the
                            // file, and that null goes to the listener as is. Only the first file
                            // is used.
                            final BufferedImage buff = ImageIO.read(file);
                            if(listener != null){
                                listener.imageDropped(event.isLocalTransfer(), buff);}}
                        event.getDropTargetContext().dropComplete(true);
                        LOG.log(Level.FINER, "drop complete");}}
                
                // Something went wrong after acceptDrop, so the drop is completed as failed
                catch(final IOException io1){
                    LOG.log(Level.FINER, "IOException - abort:");
                    io1.printStackTrace();
                    event.dropComplete(false);}
                catch(final UnsupportedFlavorException ufe){
                    LOG.log(Level.FINER, "UnsupportedFlavorException - abort:");
                    ufe.printStackTrace();
                    event.dropComplete(false);}
                finally{ // Always restore the normal border
                    LOG.log(Level.FINER, "Clear dragSource");
                    if(component instanceof JComponent){
                        JComponent jc = (JComponent) component;
                        jc.setBorder(normalBorder);
                        LOG.log(Level.FINER, "normal border restored");}}}
            
            @Override
            public void dragExit(final DropTargetEvent event){
                LOG.log(Level.FINER, "dragExit event");
                if (component instanceof JComponent){
                    JComponent jc = (JComponent)component;
                    jc.setBorder(normalBorder);
                    LOG.log(Level.FINER, "normal border restored");}}
            
            @Override
            public void dropActionChanged(final DropTargetDragEvent event){
                LOG.log(Level.FINER, "dropActionChanged event");
                // Is it ok to drop?
                if (isDragOk(event)){
                    // Only the accept state is renewed here; the border set in dragEnter stays as
                    // it is.
                    event.acceptDrag(DnDConstants.ACTION_COPY);
                    LOG.log(Level.FINER, "event accepted");}
                
                // The drag event was rejected, whatever that means.
                else{
                    event.rejectDrag();
                    LOG.log(Level.FINER, "event rejected");}}};
        
        this.makeDropTarget(component, recursive);}
    
    // Reads one file URI per line from the reader and turns them into files
    private static List<File> extractFileList(final BufferedReader bReader){
        final List<File> list = new java.util.ArrayList<>();
        try{String line;
            while(((line = bReader.readLine()) != null)){
                try{
                    // Skip lines that consist of a single zero character.
                    if (ZERO_CHAR_STRING.equals(line)){
                        continue;}
                    list.add(new File(new java.net.URI(line)));}
                catch(final Exception ex){
                    LOG.log(Level.FINER, "Error with " + line + ": " + ex.getMessage());}}}
        catch(final IOException ex){
            LOG.log(Level.FINER, "IOException");}
        return list;}
    
    /**
     * Makes the component a drop target, optionally also its children.
     * @param c component to make a drop target
     * @param recursive Recursively set any {@link java.awt.Container} components as drop targets
     */
    private void makeDropTarget(final Component c, final boolean recursive){
        final DropTarget dropTarget = new DropTarget();
        try{dropTarget.addDropTargetListener(dropListener);}
        catch(final java.util.TooManyListenersException e){
            e.printStackTrace();
            LOG.log(Level.FINER, "Drop will not work due to previous error. Do you have another listener attached?");}
        
        // Listen for hierarchy changes and remove the drop target when the parent gets cleared out.
        c.addHierarchyListener(evt -> {
            LOG.log(Level.FINER, "Hierarchy changed");
            final Component parent = c.getParent();
            // A component with no parent loses its drop target. Any other hierarchy change
            // attaches a fresh DropTarget, which replaces the current one on the component.
            if (parent == null){
                c.setDropTarget(null);
                LOG.log(Level.FINER, "Drop target cleared from component");}
            else{
				new DropTarget(c, dropListener);
                LOG.log(Level.FINER, "Drop target added to component");}});
        // A component with no parent yet gets its drop target later, from the hierarchy listener,
        // once it is added to a container.
        if (c.getParent() != null){
			new DropTarget(c, dropListener);}
        // Only children present at this call are covered; children added afterwards are not
        // decorated.
        if (recursive && (c instanceof Container)){
            final Component[] comps = ((Container) c).getComponents();
            for (final Component comp : comps){
                makeDropTarget(comp, true);}}}
    
    /**
     * Determine if the dragged data is an image or a file list.
     */
    private boolean isDragOk(final DropTargetDragEvent evt){
        // Check if it is an image or a file list
        for(DataFlavor dataFlavor : evt.getCurrentDataFlavors()){
            // There is an image flavor that picks up screenshots and images that can be copied.
            if (DataFlavor.imageFlavor.equals(dataFlavor)){
                return true;}
            // Standard flavor for files.
            if (DataFlavor.javaFileListFlavor.equals(dataFlavor)){
                return true;}
        }
        
        return false;}
    
    public static boolean remove(final Component c){
        return remove(c, true);}
    
    /**
     * Removes the drop target from the component.
     * 
     * @param c component to remove drop target from
     * @param recursive Remove recursively any {@link java.awt.Container} components
     */
    public static boolean remove(final Component c, final boolean recursive){
        LOG.log(Level.FINER, "Removing drag-and-drop hooks");
        // Clears only the drop target. The hierarchy listener added by makeDropTarget stays, so
        // re-parenting the component attaches a new drop target.
        c.setDropTarget(null);
        // Returns true only when children were walked, which needs recursive set and a Container.
        // The component's own drop target is cleared in both cases.
        if(recursive && (c instanceof Container)){
            Component[] comps = ((Container) c).getComponents();
            for (Component comp : comps){
                remove(comp, true);}
            return true;}
        return false;}
    
    /**
     * Implement this inner interface for listener when images are
     * dropped. For example your class declaration may begin like:
     * <code>public class MyClass implements ImageDragAndDropDecorator.Listener</code>
     */
    public interface Listener{
        /**
         * This method is called when an image has been dropped.
         *
         * @param isLocal a flag indicating if the drop originated locally or externally.
         * @param image the dropped image, or the image read from the first dropped file
         */
        void imageDropped(final boolean isLocal, final BufferedImage image);}}
