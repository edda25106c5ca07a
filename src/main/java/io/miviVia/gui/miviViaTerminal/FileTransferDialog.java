package io.miviVia.gui.miviViaTerminal;

import io.miviVia.MiviVia;
import io.miviVia.content.BodyPart;
import io.miviVia.content.ChunkCreationListener;
import io.miviVia.content.ContentDescriptor;
import io.miviVia.content.HyperContent;
import io.miviVia.content.RootChunk;
import io.miviVia.content.RootChunkID;
import io.miviVia.content.UpdateFailureReason;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.fileSystem.FileUtils;
import io.miviVia.message.MessageID;
import io.miviVia.message.MessageWriteBackListener;
import io.miviVia.message.SendStatus;
import io.miviVia.message.TransferAgent;
import io.miviVia.message.TransferChangeListener;
import io.miviVia.message.TransferStatus;
import io.miviVia.message.TransferTarget;
import io.miviVia.utils.TimeAgo;
import io.miviVia.utils.UnitFormatter;
import io.miviVia.utils.UnitSystem;
import io.miviVia.miviViaShell.TtyFeatures;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * One dialog handles one transfer; it is owned by the MiviViaTerminal singleton and can only be
 * closed through cancelTransfer.
 */
public class FileTransferDialog extends JDialog {

    private final static Logger LOG = Logger.getLogger(FileTransferDialog.class.getSimpleName());
    private static final String DOWNLOAD_DIRECTORY_KEY = "downloadDirectory";

    /**
     * Received files are written here, chunkingUpdate shows paths under it, and
     * isInDownloadDirectory rejects root-chunk names that resolve outside it.
     */
    private final File downloadDirectory;
    private final MiviVia ws = MiviVia.getInstance();
    /**
     * Set only in receive mode; completion, abort and cancel each destroy it, and cancelTransfer
     * checks its destroyed flag first.
     */
    private TransferAgent transferAgent;
    /**
     * Non-null only in receive mode; isReadyToReceive, savingUpdate and the receive listener's
     * filter all test it.
     */
    private ConversationID receiveConversationID;
    /**
     * Taken at construction, so the completed-transfer time also counts chunking and staging when
     * sending, and any wait before setReceiveConversationID when receiving.
     */
    private final long startTime;
    /**
     * A non-null file selects send mode here and also tells cancelTransfer to delete the send
     * conversation rather than leave a receive one.
     */
    private final File file;
    private final FederationID federationID;
    /**
     * Holds whichever transfer listener was last registered so cancelTransfer can unregister it.
     */
    private TransferChangeListener transferChangeListener;
    /**
     * Written by the send thread after createStarDrop returns and read by listener callbacks and
     * the button handler; while it is still null no send listener's equality check matches.
     */
    final AtomicReference<ConversationID> sendConversationID = new AtomicReference<>();
    /**
     * Two decimal places for the bytes moved so far; the totals use UnitFormatter's overload
     * without a format.
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("0.00");

    /**
     * Built in sendStarDrop, registered only when chunking completes, and reset to null once
     * staging reaches 100%; otherwise cancelTransfer removes it.
     */
    private MessageWriteBackListener writeBackListener = null;
    /**
     * Full path of the file being received; completion and abort set it to null so that a later
     * Close does not delete a finished file.
     */
    private String receiveFileName;

    /**
     * If both a file and a conversation ID are given, the file wins and the ID is ignored.
     */
    public FileTransferDialog(ConversationID receiveConversationID, File file, FederationID federationID ) {
        // The terminal singleton is the owner, so initComponents centres the dialog over it.
        super( MiviViaTerminal.getInstance() );

        // The "downloadDirectory" system property overrides the default. The default is a
        // "Downloads" folder inside the parent directory of MiviVia.getUserHome().
        downloadDirectory = new File(System.getProperty("downloadDirectory",
                MiviVia.getUserHome().getParent() + File.separator + "Downloads"));

        this.federationID = federationID;
        this.file = file;

        // Must run before anything below, since the labels and buttons used next are created
        // there.
        initComponents();

        // mkdirs returns true only when it created the directory, so an existing directory leaves
        // the label at its placeholder text.
        if( downloadDirectory.mkdirs() ) {
            progressLabel.setText( "Created path [" + downloadDirectory + "]" );
        }

        // The window's close control does nothing, leaving the Cancel/Close button, and so
        // cancelTransfer with its cleanup, as the only way out.
        setDefaultCloseOperation( JDialog.DO_NOTHING_ON_CLOSE );
        startTime = System.currentTimeMillis();
        if( file != null )
            sendStarDrop();
        else if( receiveConversationID != null ) {
            setReceiveConversationID(receiveConversationID);
        } else {
            // Waiting mode: Cancel stays disabled until receiveStarDrop re-enables it.
            setTitle( "Get Remote File" );
            cancelButton.setEnabled( false );
        }
    }

    /**
     * Clearing the send ID first makes the copy button and any send-side listener ignore a
     * previous send; the receive then starts synchronously on the calling thread.
     */
    public void setReceiveConversationID(ConversationID receiveConversationID) {
        sendConversationID.set( null );
        this.receiveConversationID = receiveConversationID;
        receiveStarDrop();
    }

    /**
     * Remote chunking progress, posted to the event thread; for example 250 of 1000 bytes gives
     * (250 * 100) / 1000 = 25%, and a total of 0 shows 100% instead of dividing by zero.
     */
    public void chunkingUpdate(String fileName, long chunkedBytes, long totalBytes) {
        SwingUtilities.invokeLater( () -> {
            filePathLabel.setText( downloadDirectory + File.separator + fileName );
            progressBar.setValue( (int)(totalBytes != 0 ? (chunkedBytes * 100) / totalBytes : 100) );
            progressLabel.setText( "Remote chunked " + UnitFormatter.formatAsUnit( chunkedBytes, UnitSystem.SI, "B", decimalFormat )
                + " of " + UnitFormatter.formatAsUnit( totalBytes, UnitSystem.SI, "B" ));
        });
    }

    /**
     * Once a receive conversation is set these remote staging reports are dropped so they cannot
     * overwrite the receive progress.
     */
    public void savingUpdate(long percent) {
        if( receiveConversationID == null ) {
            SwingUtilities.invokeLater( () -> {
                progressBar.setValue((int) percent);
                if (percent == 100)
                    progressLabel.setText("Remote staged and ready to transfer");
                else
                    progressLabel.setText("Staging remote file " + percent + "%");
            });
        }
    }

    /**
     * True while no receive conversation is set, which includes send mode because sendStarDrop
     * clears it.
     */
    public boolean isReadyToReceive() {
        return receiveConversationID == null;
    }

    /**
     * Everything below, including the label and bar updates in the callbacks, runs on a new thread
     * rather than the Swing event thread.
     */
    private void sendStarDrop() {
        receiveConversationID = null;

        new Thread( () -> {
            try {
                setTitle("Send Local File To Remote");
                filePathLabel.setText( file.getPath() );

                ContentDescriptor contentDescriptor
                        = FileUtils.createContentDescriptor(file.getPath(), file.getName(), "");

                long chunkStartTime = System.currentTimeMillis();
                // Held as a double so the chunk percentage divides in floating point: offset 0 and
                // size 512 of 2048 bytes gives 25.0, where long division would give 0.
                double fileSize = file.length();
                // AtomicLong serves as a mutable holder the lambda can capture, since captured
                // locals must be effectively final.
                AtomicLong peakQueueDepth = new AtomicLong(0);
                AtomicLong lastPercent = new AtomicLong(0);
                // Staging progress is measured by how far the write-back queue has drained from its peak depth
                writeBackListener = (messageID, changeType, queueDepth) -> {
                    // Progress is relative to the deepest queue seen, so the peak only ever grows.
                    if( queueDepth > peakQueueDepth.get() )
                        peakQueueDepth.set(queueDepth);
                    // Until some depth above zero has been seen the percentage would divide by
                    // zero, so events are ignored.
                    if( peakQueueDepth.get() > 0 ) {
                        switch (changeType) {
                            case add:
                            case saved: {
                                // With a peak of 40 and a current depth of 10 this gives 100 - (10
                                // * 100) / 40 = 75; a drained queue gives 100.
                                long percent = 100 - ((queueDepth * 100) / peakQueueDepth.get());
                                // Repeated events at the same percentage update neither the bar,
                                // the log nor the label.
                                if (lastPercent.get() != percent) {
                                    lastPercent.set(percent);
                                    progressBar.setValue((int) (percent));
                                    String update = "Staging local file " + percent + "%";
                                    LOG.log(Level.FINER, update);
                                    progressLabel.setText(update);
                                    if (percent == 100) {
                                        // At 100% the listener removes itself and clears the
                                        // field, so cancelTransfer does not try to remove it
                                        // again.
                                        ws.removeMessageWriteBackListener(writeBackListener);
                                        writeBackListener = null;
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                };

                // One federation and one content descriptor; the returned conversation's ID is
                // published only after this call returns.
                Conversation conversation = ws.createStarDrop(Collections.singletonList(federationID),
                        Collections.singletonList(contentDescriptor), new ChunkCreationListener() {
                            @Override
                            public void chunkCreated(String fileName, RootChunkID rootChunkID, long chunkNumber,
                                                     long offset, long size) {
                                // Local chunking progress from the end of the newest chunk, e.g.
                                // offset 1000 plus size 500 of 3000 bytes gives 50%.
                                double percent = ((offset + size) / fileSize) * 100;
                                progressBar.setValue((int) percent);
                                // The bar moves on every chunk, but the log and label change only
                                // on every 50th chunk number, including chunk 0.
                                if( chunkNumber % 50 == 0 ) {
                                    String update = "Created RootChunkID "
                                            + rootChunkID
                                            + ", chunkNumber " + chunkNumber
                                            + ", offset " + offset
                                            + ", size " + size;
                                    LOG.log(Level.FINER, update);
                                    progressLabel.setText("Chunked " + UnitFormatter.formatAsUnit(offset + size, UnitSystem.SI, "B",
                                            decimalFormat) + " of " + UnitFormatter.formatAsUnit((long)fileSize, UnitSystem.SI, "B"));
                                }
                            }

                            @Override
                            public void chunkCreationComplete(RootChunkID rootChunkID, long totalNumberOfChunks) {
                                // Measured from chunkStartTime, so this is chunking time alone,
                                // unlike the later transfer time.
                                long deltaTime = System.currentTimeMillis() - chunkStartTime;
                                String update = "Finished chunking, totalChunks is "
                                        + UnitFormatter.formatAsUnit(totalNumberOfChunks, UnitSystem.SI, "")
                                        + ", chunking time is " + TimeAgo.toRelative(deltaTime, 3, false, false)
                                        + ", preparing to send ...";
                                LOG.log(Level.FINER, update );
                                progressLabel.setText( update );
                                // Registered only now, so the staging percentages follow the
                                // chunking messages rather than mixing with them.
                                ws.addMessageWriteBackListener(writeBackListener);
                                // Stored in the field so cancelTransfer can remove it if the user
                                // cancels mid-send.
                                transferChangeListener = new TransferChangeListener() {
                                    @Override
                                    public void transferUpdate(ConversationID conversationID, MessageID messageID,
                                                               RootChunk rootChunk, FederationID federationID,
                                                               long totalTransferred, long totalBytesTransferred,
                                                               long totalFilesTransferred) {
                                        // Events for other conversations, and all events before
                                        // sendConversationID is set, fail this check and are
                                        // ignored.
                                        if( conversationID.equals(sendConversationID.get()) ) {
                                            // Measured against the root chunk's size, e.g. 3000 of
                                            // 12000 bytes sent gives 25%.
                                            double percent =
                                                    (double) totalBytesTransferred / (double) rootChunk.fileSize * 100;
                                            progressBar.setValue((int) percent);
                                            progressLabel.setText("Sent " + UnitFormatter.formatAsUnit(totalBytesTransferred,
                                                    UnitSystem.SI, "B", decimalFormat
                                            ) + " of " + UnitFormatter.formatAsUnit((long)fileSize, UnitSystem.SI, "B"));
                                        }
                                    }

                                    @Override
                                    public void transferComplete(ConversationID conversationID, MessageID messageID,
                                                                 RootChunk rootChunk, TransferTarget transferTarget,
                                                                 byte[] byteArray, String fileName, long totalFilesTransferred) {
                                        if( conversationID.equals(sendConversationID.get()) ) {
                                            // The listener removes itself before the send
                                            // conversation is deleted, so no further events for it
                                            // are handled.
                                            ws.removeTransferChangeListener(this);
                                            ws.deleteConversation(conversationID);
                                            long transferTime = MiviVia.getSystemCurrentTimeMillis() - startTime;
                                            // Elapsed time runs from the dialog's startTime; a
                                            // zero elapsed time gives 0 rather than a division by
                                            // zero.
                                            long bps = transferTime != 0 ? (rootChunk.fileSize * 10000) / transferTime : 0;
                                            progressLabel.setText("Completed transfer in "
                                                    + TimeAgo.toRelative(transferTime, 3, false, false)
                                                    + " at " + UnitFormatter.formatAsUnit(bps, UnitSystem.SI, " bps"));
                                            cancelButton.setText("Close");
                                            // The tracking-ID button is enabled only after a
                                            // completed transfer.
                                            copyContentTrackingUUIDButton.setEnabled(true);
                                        }
                                    }

                                    // Abort without a federation: marks the dialog closable and
                                    // unregisters the listener, leaving the conversation for
                                    // cancelTransfer to delete.
                                    @Override
                                    public void transferAbort(ConversationID conversationID, MessageID messageID,
                                                              RootChunk rootChunk) {
                                        if( conversationID.equals(sendConversationID.get()) ) {
                                            String update = "transferAbort: conversationID " + conversationID + ", rootChunkID " + rootChunk.rootChunkID;
                                            LOG.log( Level.WARNING, update );
                                            progressLabel.setText("Transfer Aborted");
                                            cancelButton.setText("Close");
                                            ws.removeTransferChangeListener(this);
                                        }
                                    }

                                    // Same handling as the other abort overload, with the
                                    // federation added to the log line.
                                    @Override
                                    public void transferAbort(ConversationID conversationID, MessageID messageID,
                                                              RootChunk rootChunk, FederationID federationID) {
                                        if( conversationID.equals(sendConversationID.get()) ) {
                                            String update = "transferAbort: conversationID " + conversationID
                                                    + ", rootChunkID " + rootChunk.rootChunkID
                                                    + ", federationID " + federationID;
                                             LOG.log( Level.WARNING, update );
                                            progressLabel.setText("Transfer Aborted");
                                            cancelButton.setText("Close");
                                            ws.removeTransferChangeListener(this);
                                        }
                                    }
                                };
                                ws.addTransferChangeListener(transferChangeListener);
                            }

                            @Override
                            public void chunkCreationFailed(RootChunkID rootChunkID) {
                                progressLabel.setText("Chunk Creation Failed");
                                cancelButton.setText("Close");

                            }

                            @Override
                            public void updateFailed(UpdateFailureReason updateFailureReason) {
                                progressLabel.setText("Failed: " + updateFailureReason);
                                cancelButton.setText("Close");
                            }
                        });

                sendConversationID.set(conversation.getConversationID());
                // A Cancel pressed while chunking found no listeners or conversation yet and
                // disposed the dialog, so it is done again now that they exist.
                if( !isDisplayable() )
                    cancelTransfer( null );
            } catch( Exception ex ) {
                LOG.log(Level.WARNING, "Failed to send file" );
                progressLabel.setText("Failed to send file");
                cancelButton.setText("Close");
            }
        }).start();
    }

    /**
     * Walks conversation, hyper content, "rc" body part and root chunk in turn; each missing piece
     * or a bad file name shows a message, turns the button into Close and registers nothing.
     */
    private void receiveStarDrop() {
        cancelButton.setEnabled( true );
        Conversation conversation = ws.getConversation(receiveConversationID);
        if (conversation == null) {
            progressLabel.setText("Unable to find file");
            cancelButton.setText("Close");
        } else {
            HyperContent hyperContent = conversation.getHyperContent();
            if (hyperContent == null) {
                progressLabel.setText("File does not contain hyper content");
                cancelButton.setText("Close");
            } else {
                // The root chunk is expected in the body part addressed by the URI "rc".
                BodyPart bodyPart = conversation.getHyperContent().getBodyPartByURI("rc");
                if (bodyPart == null) {
                    progressLabel.setText("File does not contain a root chunk");
                    cancelButton.setText("Close");
                } else {
                    RootChunk rootChunk = bodyPart.getRootChunk();
                    if (rootChunk == null) {
                        progressLabel.setText("Body part does not contain a root chunk");
                        cancelButton.setText("Close");
                    } else if (!isInDownloadDirectory(rootChunk.fileName)) {
                        progressLabel.setText("Invalid file name");
                        cancelButton.setText("Close");
                    } else {
                        // Set before the agent is created, so a cancel or abort from here on can
                        // delete the partial file.
                        receiveFileName = downloadDirectory + File.separator + rootChunk.fileName;
                        progressBar.setValue( 0 );
                        // The agent writes the root chunk's content to receiveFileName as a file
                        // target.
                        transferAgent = ws.createTransferAgent(receiveConversationID, null, rootChunk,
                                TransferTarget.file, null, receiveFileName,
                                true, false);
                        transferChangeListener = new TransferChangeListener() {
                            @Override
                            public void transferUpdate(ConversationID conversationID, MessageID messageID, RootChunk rootChunk,
                                                       FederationID federationID, long totalTransferred,
                                                       long totalBytesTransferred, long totalFilesTransferred ) {
                                // Only events for this dialog's receive conversation are handled;
                                // the other dialogs' listeners filter the same way.
                                if( receiveConversationID.equals( conversationID ) ) {
                                    // For example 512 of 2048 bytes received gives 25%.
                                    double percent = (double) totalBytesTransferred / (double) rootChunk.fileSize * 100;
                                    progressBar.setValue((int)percent);
                                    progressLabel.setText("Received " + UnitFormatter.formatAsUnit(totalBytesTransferred,
                                            UnitSystem.SI, "B", decimalFormat
                                    ) + " of " + UnitFormatter.formatAsUnit(rootChunk.fileSize, UnitSystem.SI, "B"));

                                }
                            }

                            @Override
                            public void transferComplete(ConversationID conversationID, MessageID messageID,
                                                         RootChunk rootChunk, TransferTarget transferTarget,
                                                         byte[] byteArray, String fileName,
                                                         long totalFilesTransferred) {
                                if( receiveConversationID.equals( conversationID ) ) {
                                    // Called while receiveFileName still holds the path, before it
                                    // is cleared on the next line.
                                    TtyFeatures.getInstance().purgeIncomingFile( receiveFileName );
                                    // Clearing the name keeps the later Close, which runs
                                    // cancelTransfer, from deleting the completed file.
                                    receiveFileName = null;
                                    ws.removeTransferChangeListener(this);
                                    long transferTime = MiviVia.getSystemCurrentTimeMillis() - startTime;
                                    long bps = transferTime != 0 ? (rootChunk.fileSize * 10000) / transferTime : 0;
                                    progressLabel.setText("Completed transfer in "
                                            + TimeAgo.toRelative(transferTime, 3, false, false)
                                            + " at " + UnitFormatter.formatAsUnit(bps, UnitSystem.SI, " bps"));
                                    // Destroyed here, so cancelTransfer's destroyed check skips it
                                    // on Close.
                                    transferAgent.destroy();
                                    cancelButton.setText("Close");
                                    copyContentTrackingUUIDButton.setEnabled(true);
                                }
                            }

                            @Override
                            public void transferAbort(ConversationID conversationID, MessageID messageID, RootChunk rootChunk) {
                                // Abort without a federation: unregisters the listener, destroys
                                // the agent and deletes any partial file at receiveFileName.
                                if( receiveConversationID.equals( conversationID ) ) {
                                    LOG.log(Level.FINE, "transferAbort: conversationID {0}, rootChunkID {1}",
                                            new Object[]{conversationID, rootChunk.rootChunkID});
                                    TtyFeatures.getInstance().purgeIncomingFile( receiveFileName );
                                    progressLabel.setText("Transfer Aborted");
                                    cancelButton.setText("Close");
                                    ws.removeTransferChangeListener(this);
                                    transferAgent.destroy();
                                    if( receiveFileName != null ) {
                                        File file = new File( receiveFileName );
                                        receiveFileName = null;
                                        if( file.exists() )
                                            file.delete();
                                    }
                                }
                            }

                            @Override
                            public void transferAbort(ConversationID conversationID, MessageID messageID, RootChunk rootChunk, FederationID federationID) {
                                // Same cleanup as the other abort overload, with the federation
                                // added to the log line.
                                if( receiveConversationID.equals( conversationID ) ) {
                                    LOG.log(Level.FINE, "transferAbort: conversationID {0}, rootChunkID {1}, federationID {2}",
                                            new Object[]{conversationID, rootChunk.rootChunkID, federationID});
                                    TtyFeatures.getInstance().purgeIncomingFile( receiveFileName );
                                    progressLabel.setText("Transfer Aborted");
                                    cancelButton.setText("Close");
                                    ws.removeTransferChangeListener(this);
                                    transferAgent.destroy();
                                    if( receiveFileName != null ) {
                                        File file = new File( receiveFileName );
                                        receiveFileName = null;
                                        if( file.exists() )
                                            file.delete();
                                    }
                                }
                            }

                            @Override
                            public void transferStatusChanged(ConversationID conversationID, MessageID rootMessageID, RootChunk rootChunk,
                                                              TransferStatus status) {
                                // Only the receive side handles status changes; the label shows
                                // the status constant's name until the next update.
                                if( receiveConversationID.equals( conversationID ) ) {
                                    LOG.log(Level.INFO, "transferStatusChanged: conversationID {0}, rootChunkID {1}, status {2}",
                                            new Object[]{conversationID, rootChunk.rootChunkID, status});
                                    progressLabel.setText(status.name());
                                }
                            }
                        };
                        // The listener is registered before the agent is queued, so events from
                        // the very start of the transfer reach it.
                        ws.addTransferChangeListener(transferChangeListener);
                        ws.queueTransferAgent(transferAgent);
                    }
                }
            }
        }
    }

    /**
     * Canonical paths resolve "..", "." and symbolic links before comparing; Path.startsWith
     * matches whole name elements, so "Downloads2/x" is not inside "Downloads". A null name, a
     * name resolving to the directory itself such as "." or "", or an IOException all give false.
     */
    private boolean isInDownloadDirectory(String fileName) {
        if( fileName == null )
            return false;
        try {
            File base = downloadDirectory.getCanonicalFile();
            File target = new File(base, fileName).getCanonicalFile();
            return !target.equals(base) && target.toPath().startsWith(base.toPath());
        } catch( IOException ex ) {
            return false;
        }
    }

    /**
     * Handles both Cancel and the later Close, and is also called from the send thread with a null
     * event; listeners are removed first so no callback runs during the teardown that follows.
     */
    private void cancelTransfer( ActionEvent ignored ) {
        LOG.log( Level.INFO, "Canceling transfer");
        if( transferChangeListener != null ) {
            LOG.log( Level.INFO,"Remove transfer change listener");
            ws.removeTransferChangeListener( transferChangeListener );
        }

        if( writeBackListener != null )
            ws.removeMessageWriteBackListener( writeBackListener );

        // The destroyed flag keeps an agent already destroyed by completion or abort from being
        // destroyed again.
        if( transferAgent != null && !transferAgent.destroyed ) {
            LOG.log( Level.INFO, "Destroy transfer agent" );
            transferAgent.destroy();
        }

        // Send mode destroys every send status and deletes the conversation it created; receive
        // mode only leaves the conversation.
        if( file != null ) {
            ConversationID conversationID = sendConversationID.get();
            if( conversationID != null ) {
                LOG.log( Level.INFO, "Delete starDrop {0}", conversationID );
                ws.getSendStatus(conversationID).forEach(SendStatus::destroy);
                ws.deleteConversation(conversationID);
            }
        } else if( receiveConversationID != null ) {
            LOG.log( Level.INFO, "Leave starDrop {0}", receiveConversationID );
            ws.leaveConversation(receiveConversationID);
        }

        // Still set only while a receive is unfinished, so this deletes a partial download but
        // never a completed one.
        if( receiveFileName != null ) {
            File file = new File(receiveFileName);
            receiveFileName = null;
            if( file.exists() )
                file.delete();
        }

        // After dispose isDisplayable is false, which is how the send thread learns that a cancel
        // happened during chunking.
        setVisible( false );
        dispose();
    }

    /**
     * An empty string leaves the clipboard untouched; no owner is registered for the new contents.
     */
    private void copyToClipboard( String str ) {
        if( str.length() > 0 ) {
            StringSelection stringSelection = new StringSelection(str);
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            clipboard.setContents(stringSelection, null);
        }
    }

    /**
     * The receive ID takes precedence; with neither ID set the handler only beeps.
     */
    private void copyContentTrackingUUID(ActionEvent ignored) {
        if( receiveConversationID != null ) {
            copyToClipboard(receiveConversationID.getUuid().toString());
        } else if( sendConversationID.get() != null )
            copyToClipboard( sendConversationID.get().getUuid().toString() );
        else {
            Toolkit.getDefaultToolkit().beep();
        }
    }

    /**
     * Creates the components, lays out the path row, progress bar and label with GroupLayout, and
     * puts the buttons in a bar below.
     */
    private void initComponents() {
        dialogPane = new JPanel();
        contentPanel = new JPanel();
        label2 = new JLabel();
        filePathLabel = new JLabel();
        progressBar = new JProgressBar();
        progressLabel = new JLabel();
        buttonBar = new JPanel();
        copyContentTrackingUUIDButton = new JButton();
        cancelButton = new JButton();

        //======== this ========
        setTitle("File Transfer");
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        //======== dialogPane ========
        {
            dialogPane.setBorder(new EmptyBorder(12, 12, 12, 12));
            dialogPane.setLayout(new BorderLayout());

            //======== contentPanel ========
            {

                //---- label2 ----
                label2.setText("File Path:");

                //---- progressLabel ----
                progressLabel.setHorizontalAlignment(SwingConstants.CENTER);
                // Placeholder text that stays until the first progress or status update, or the
                // created-path message.
                progressLabel.setText("progress");

                GroupLayout contentPanelLayout = new GroupLayout(contentPanel);
                contentPanel.setLayout(contentPanelLayout);
                contentPanelLayout.setHorizontalGroup(
                    contentPanelLayout.createParallelGroup()
                        .addGroup(contentPanelLayout.createSequentialGroup()
                            .addContainerGap()
                            .addGroup(contentPanelLayout.createParallelGroup()
                                .addComponent(progressBar, GroupLayout.DEFAULT_SIZE, 527, Short.MAX_VALUE)
                                .addGroup(contentPanelLayout.createSequentialGroup()
                                    .addComponent(label2)
                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                    .addComponent(filePathLabel, GroupLayout.DEFAULT_SIZE, 466, Short.MAX_VALUE))
                                .addComponent(progressLabel, GroupLayout.DEFAULT_SIZE, 527, Short.MAX_VALUE))
                            .addContainerGap())
                );
                contentPanelLayout.setVerticalGroup(
                    contentPanelLayout.createParallelGroup()
                        .addGroup(contentPanelLayout.createSequentialGroup()
                            .addContainerGap()
                            .addGroup(contentPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(label2)
                                .addComponent(filePathLabel))
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(progressLabel)
                            .addContainerGap(24, Short.MAX_VALUE))
                );
            }
            dialogPane.add(contentPanel, BorderLayout.CENTER);

            //======== buttonBar ========
            {
                buttonBar.setBorder(new EmptyBorder(12, 0, 0, 0));
                buttonBar.setLayout(new GridBagLayout());
                ((GridBagLayout)buttonBar.getLayout()).columnWidths = new int[] {0, 85, 80};
                ((GridBagLayout)buttonBar.getLayout()).columnWeights = new double[] {1.0, 0.0, 0.0};

                //---- copyContentTrackingUUIDButton ----
                copyContentTrackingUUIDButton.setText("Copy Content Tracking UUID");
                // Stays disabled until a send or receive completes.
                copyContentTrackingUUIDButton.setEnabled(false);
                copyContentTrackingUUIDButton.addActionListener(e -> copyContentTrackingUUID(e));
                buttonBar.add(copyContentTrackingUUIDButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 5), 0, 0));

                //---- cancelButton ----
                cancelButton.setText("Cancel Transfer");
                // The only way to close the dialog, because the window's close control is disabled
                // in the constructor.
                cancelButton.addActionListener(e -> cancelTransfer(e));
                buttonBar.add(cancelButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));
            }
            dialogPane.add(buttonBar, BorderLayout.SOUTH);
        }
        contentPane.add(dialogPane, BorderLayout.CENTER);
        // Sizes the dialog to its preferred layout before centring it on the owner.
        pack();
        setLocationRelativeTo(getOwner());
    }

    /**
     * Component fields are assigned only in initComponents and are null before it runs.
     */
    private JPanel dialogPane;
    private JPanel contentPanel;
    private JLabel label2;
    private JLabel filePathLabel;
    private JProgressBar progressBar;
    private JLabel progressLabel;
    private JPanel buttonBar;
    private JButton copyContentTrackingUUIDButton;
    private JButton cancelButton;
}
