package io.miviVia.miviViaShell;

import com.pty4j.PtyProcess;
import com.pty4j.PtyProcessBuilder;
import com.pty4j.WinSize;

import io.miviVia.MiviVia;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.content.BodyPart;
import io.miviVia.content.ChunkCreationListener;
import io.miviVia.content.ContentDescriptor;
import io.miviVia.content.HyperContent;
import io.miviVia.content.RootChunk;
import io.miviVia.content.RootChunkID;
import io.miviVia.content.UpdateFailureReason;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationChangeListener;
import io.miviVia.conversation.ConversationID;
import io.miviVia.conversation.RTSControl;
import io.miviVia.conversation.RTSControlCommand;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.FederationID;
import io.miviVia.fileSystem.FileUtils;
import io.miviVia.message.Message;
import io.miviVia.message.MessageChangeListener;
import io.miviVia.message.MessageID;
import io.miviVia.message.MessageWriteBackListener;
import io.miviVia.message.TransferAgent;
import io.miviVia.message.TransferChangeListener;
import io.miviVia.message.TransferTarget;
import io.miviVia.miviViaShell.pty.ShellConfiguration;
import io.miviVia.miviViaShell.pty.Statistics;
import io.miviVia.networking.ConnectionType;
import io.miviVia.networking.EndpointConnectionChangeListener;
import io.miviVia.tag.Tag;
import io.miviVia.utils.ThreadFactoryWithNamePrefix;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The PTY service: every real time stream (RTS) session a TTY opens gets a pseudo-terminal
 * running the user's login shell, under the shell configuration of the TTY's star tag.
 */
public class PtyFeatures implements EndpointConnectionChangeListener, MessageChangeListener,
        ConversationChangeListener {

    private static final Logger LOG = Logger.getLogger(PtyFeatures.class.getSimpleName());

    private final MiviVia ws = MiviVia.getInstance();

    /**
     * Restored from the secure file at start, written back as it changes.
     */
    final Statistics statistics = Statistics.restoreStatistics();

    /**
     * One session per RTS conversation.
     */
    final ConcurrentHashMap<ConversationID, Session> sessions = new ConcurrentHashMap<>();

    /**
     * Runs the start-up wait and one output reader per session.
     */
    private final ExecutorService executor =
            Executors.newCachedThreadPool(new ThreadFactoryWithNamePrefix("PtyFeatures"));

    private volatile boolean keepRunning = true;
    private volatile boolean listening = false;

    private static class SingletonHelper {
        private static final PtyFeatures INSTANCE = new PtyFeatures();
    }

    /**
     * The first call starts the service.
     */
    public static PtyFeatures getInstance() {
        return SingletonHelper.INSTANCE;
    }

    /**
     * Runs inside MiviViaShell's constructor, so waiting for the login and going online happen on
     * a thread of their own. Listeners are registered before goOnline so no event raised by going
     * online is missed.
     */
    private PtyFeatures() {
        executor.submit(() -> {
            try {
                MiviViaShell.getInstance().waitForLoginToComplete();
                if (!keepRunning) {
                    return;
                }
                ws.addEndpointConnectionChangeListener(this);
                ws.addMessageChangeListener(this, null);
                ws.addConversationChangeListener(this);
                listening = true;
                MiviViaShell.getInstance().goOnline();
                LOG.log(Level.INFO, "PTY service online");
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "PTY service failed to go online", ex);
            }
        });
    }

    /**
     * Ends every shell (deleting its conversation), stops the statistics and the threads. Runs at
     * most once.
     */
    public void shutdown() {
        if (keepRunning) {
            keepRunning = false;
            LOG.log(Level.INFO, "Shutdown");
            if (listening) {
                ws.removeEndpointConnectionChangeListener(this);
                ws.removeMessageChangeListener(this, null);
                ws.removeConversationChangeListener(this);
            }
            new ArrayList<>(sessions.values()).forEach(session -> session.end(true));
            statistics.writeBack();
            statistics.shutdown();
            executor.shutdownNow();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Commands
    // ---------------------------------------------------------------------------------------

    @io.miviVia.cli.Command(abbreviation = "sst",
            description = "show statistics")
    public String showStatistics() {
        return statistics.toJSON().toString(4);
    }

    @io.miviVia.cli.Command(abbreviation = "sdt",
            description = "Show the type of this device")
    public String showDeviceType() {
        return "pty";
    }

    // ---------------------------------------------------------------------------------------
    // Listeners
    // ---------------------------------------------------------------------------------------

    @Override
    public void conversationChanged(Conversation conversation, ChangeType changeType,
                                    ChangeTarget changeTarget, List<MessageID> messageIDs) {
        if (!ChangeTarget.conversation.equals(changeTarget)) {
            return;
        }
        if (ChangeType.invite.equals(changeType)) {
            LOG.log(Level.INFO, "Accepting conversation {0}", conversation.getConversationID());
            ws.acceptConversation(conversation);
        } else if (ChangeType.add.equals(changeType) && conversation.isStarDrop()
                && !conversation.isOwner(ws.getMyFederationID())) {
            receiveStarDrop(conversation);
        }
    }

    @Override
    public void conversationDeleted(Conversation conversation, ChangeTarget changeTarget,
                                    List<Message> messages, List<MessageID> messageIDs) {
        // The TTY ended the session: the shell goes with it.
        final Session session = sessions.get(conversation.getConversationID());
        if (session != null) {
            LOG.log(Level.INFO, "Conversation {0} deleted by the TTY", conversation.getConversationID());
            session.end(false);
        }
    }

    @Override
    public void conversationOutcasted(ConversationID conversationID, ChangeTarget changeTarget,
                                      List<Message> messages, List<MessageID> messageIDs) {
        LOG.log(Level.INFO, "conversationOutcasted {0}", conversationID);
    }

    @Override
    public void messageChanged(Message message, ChangeType changeType, ChangeTarget changeTarget) {
        // What this side sends is never handled again.
        if (message.isOwner(ws.getMyFederationID())) {
            return;
        }
        final ConversationID conversationID = message.getConversationID();
        final Session session = conversationID == null ? null : sessions.get(conversationID);

        if (message.isRTSData()) {
            if (session != null && ChangeType.update.equals(changeType)
                    && ChangeTarget.content.equals(changeTarget)) {
                final char[] data = message.extractRTSDataAsCharArray();
                if (data != null && data.length > 0) {
                    session.receive(data);
                }
            }
        } else if (message.isRTSControl()) {
            final RTSControl control = message.extractRTSControl();
            if (control == null) {
                return;
            }
            if (RTSControlCommand.active.equals(control.rtsControlCommand)) {
                if (!control.isAuxiliaryData()) {
                    if (session == null && conversationID != null && keepRunning) {
                        startSession(conversationID, message);
                    }
                } else if (session != null) {
                    session.control(AuxiliaryControlData.fromByteArray(control.auxiliaryData));
                }
            } else if (session != null) {
                // Any other control command ends the stream.
                session.end(true);
            }
        }
    }

    @Override
    public void messageDeleted(Message message, MessageID messageID, ChangeTarget changeTarget) {
        // unused
    }

    /**
     * Only a drop ends sessions: every session of that peer's federation.
     */
    @Override
    public void endpointConnected(Endpoint endpoint, boolean isConnected, ConnectionType connectionType) {
        LOG.log(Level.INFO, "Endpoint {0} connected {1} ({2})",
                new Object[]{endpoint.getEndpointID(), isConnected, connectionType});
        if (!isConnected) {
            final FederationID federationID = endpoint.getFederationID();
            new ArrayList<>(sessions.values()).forEach(session -> {
                if (federationID != null && federationID.equals(session.federationID)) {
                    LOG.log(Level.INFO, "Link to {0} dropped, ending session {1}",
                            new Object[]{federationID, session.conversationID});
                    session.end(true);
                }
            });
        }
    }

    @Override
    public void endpointBacklogChanged(Endpoint endpoint, boolean inSync, double percentComplete,
                                       ConnectionType connectionType) {
        // unused
    }

    // ---------------------------------------------------------------------------------------
    // Sessions
    // ---------------------------------------------------------------------------------------

    /**
     * The linked TTY is the other endpoint, not a thing, whose federation owns the message.
     */
    private Endpoint findSender(Message message) {
        for (Endpoint endpoint : ws.getAllOtherEndpoints()) {
            if (!endpoint.isThing() && message.isOwner(endpoint.getFederationID())) {
                return endpoint;
            }
        }
        return null;
    }

    /**
     * The configuration of the endpoint's star tag with the highest priority; null without one.
     */
    static ShellConfiguration configurationOf(Endpoint endpoint) {
        ShellConfiguration result = null;
        if (endpoint != null && endpoint.getPublicTags() != null) {
            for (Tag tag : endpoint.getPublicTags()) {
                if (tag.isStarTag()) {
                    final ShellConfiguration candidate = new ShellConfiguration(tag);
                    if (result == null || candidate.priority > result.priority) {
                        result = candidate;
                    }
                }
            }
        }
        return result;
    }

    private void startSession(ConversationID conversationID, Message message) {
        final Endpoint sender = findSender(message);
        final FederationID federationID = sender != null ? sender.getFederationID() : null;
        final ShellConfiguration tagConfiguration = configurationOf(sender);
        LOG.log(Level.INFO, "Starting shell for {0} on {1}, star tag {2}",
                new Object[]{federationID, conversationID,
                        tagConfiguration != null ? tagConfiguration.tagID : "none"});

        final Session session = new Session(conversationID, federationID, tagConfiguration,
                statistics, new Session.Output() {
            @Override
            public void data(char[] chars) {
                ws.sendRTSData(conversationID, chars, chars.length);
            }

            @Override
            public void control(AuxiliaryControlData data) {
                sendControl(conversationID, data);
            }

            @Override
            public void sendFile(String pathName, File file) {
                sendStarDrop(conversationID, federationID, pathName, file);
            }

            @Override
            public void ended(Session ended, boolean deleteConversation) {
                sessions.remove(conversationID, ended);
                if (deleteConversation) {
                    ws.deleteConversation(conversationID);
                }
            }
        });
        sessions.put(conversationID, session);
        try {
            session.start(executor);
            statistics.addConnection();
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Failed to start the shell", ex);
            session.output.data(("\r\nFailed to start the shell: " + ex.getMessage() + "\r\n").toCharArray());
            session.end(true);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Files
    // ---------------------------------------------------------------------------------------

    /**
     * Sends a file to the TTY as a star drop. Chunking and staging progress are reported to the
     * TTY for pathName, the name it asked for. A completed transfer counts as a file sent.
     */
    private void sendStarDrop(ConversationID rtsConversationID, FederationID federationID,
                              String pathName, File file) {
        if (federationID == null) {
            LOG.log(Level.WARNING, "No TTY to send {0} to", pathName);
            return;
        }
        executor.submit(() -> {
            final long fileSize = file.length();
            final AtomicReference<ConversationID> starDropID = new AtomicReference<>();
            final AtomicLong peakQueueDepth = new AtomicLong();
            final AtomicLong lastPercent = new AtomicLong(-1);
            final AtomicReference<MessageWriteBackListener> writeBackListener = new AtomicReference<>();
            writeBackListener.set((messageID, changeType, queueDepth) -> {
                if (queueDepth > peakQueueDepth.get()) {
                    peakQueueDepth.set(queueDepth);
                }
                if (peakQueueDepth.get() > 0
                        && (ChangeType.add.equals(changeType) || ChangeType.saved.equals(changeType))) {
                    final long percent = 100 - ((queueDepth * 100) / peakQueueDepth.get());
                    if (lastPercent.getAndSet(percent) != percent) {
                        sendControl(rtsConversationID, AuxiliaryControlData.savingUpdate(pathName, percent));
                    }
                    if (percent == 100) {
                        ws.removeMessageWriteBackListener(writeBackListener.get());
                    }
                }
            });
            final TransferChangeListener transferListener = new TransferChangeListener() {
                @Override
                public void transferUpdate(ConversationID conversationID, MessageID messageID, RootChunk rootChunk,
                                           FederationID federationID, long totalTransferred,
                                           long totalBytesTransferred, long totalFilesTransferred) {
                    // progress is shown by the TTY's receiving side
                }

                @Override
                public void transferComplete(ConversationID conversationID, MessageID messageID, RootChunk rootChunk,
                                             TransferTarget transferTarget, byte[] byteArray, String fileName,
                                             long totalFilesTransferred) {
                    if (conversationID.equals(starDropID.get())) {
                        ws.removeTransferChangeListener(this);
                        statistics.addFileSent();
                        LOG.log(Level.INFO, "Sent file {0}", file);
                        ws.deleteConversation(conversationID);
                    }
                }

                @Override
                public void transferAbort(ConversationID conversationID, MessageID messageID, RootChunk rootChunk) {
                    if (conversationID.equals(starDropID.get())) {
                        LOG.log(Level.WARNING, "Sending {0} aborted", file);
                        ws.removeTransferChangeListener(this);
                    }
                }

                @Override
                public void transferAbort(ConversationID conversationID, MessageID messageID, RootChunk rootChunk,
                                          FederationID federationID) {
                    transferAbort(conversationID, messageID, rootChunk);
                }
            };
            try {
                final ContentDescriptor contentDescriptor =
                        FileUtils.createContentDescriptor(file.getPath(), file.getName(), "");
                final Conversation conversation = ws.createStarDrop(Collections.singletonList(federationID),
                        Collections.singletonList(contentDescriptor), new ChunkCreationListener() {
                            @Override
                            public void chunkCreated(String fileName, RootChunkID rootChunkID, long chunkNumber,
                                                     long offset, long size) {
                                sendControl(rtsConversationID,
                                        AuxiliaryControlData.chunkingUpdate(pathName, offset + size, fileSize));
                            }

                            @Override
                            public void chunkCreationComplete(RootChunkID rootChunkID, long totalNumberOfChunks) {
                                ws.addMessageWriteBackListener(writeBackListener.get());
                                ws.addTransferChangeListener(transferListener);
                            }

                            @Override
                            public void chunkCreationFailed(RootChunkID rootChunkID) {
                                LOG.log(Level.WARNING, "Chunk creation failed for {0}", file);
                                sendControl(rtsConversationID, AuxiliaryControlData.badFile(pathName));
                            }

                            @Override
                            public void updateFailed(UpdateFailureReason updateFailureReason) {
                                LOG.log(Level.WARNING, "Sending {0} failed: {1}",
                                        new Object[]{file, updateFailureReason});
                            }
                        });
                if (conversation != null) {
                    starDropID.set(conversation.getConversationID());
                }
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "Failed to send " + file, ex);
                ws.removeMessageWriteBackListener(writeBackListener.get());
                ws.removeTransferChangeListener(transferListener);
                sendControl(rtsConversationID, AuxiliaryControlData.badFile(pathName));
            }
        });
    }

    private void sendControl(ConversationID conversationID, AuxiliaryControlData data) {
        ws.sendRTSAuxiliaryControlData(conversationID, data.toByteArray());
    }

    /**
     * A file from a TTY lands in the home path of that TTY's session configuration, under its bare
     * name, unless the configuration forbids the TTY to send files.
     */
    private void receiveStarDrop(Conversation conversation) {
        final ConversationID conversationID = conversation.getConversationID();
        Session owner = null;
        for (Session session : sessions.values()) {
            if (session.federationID != null && conversation.isOwner(session.federationID)) {
                owner = session;
                break;
            }
        }
        final ShellConfiguration configuration = owner != null ? owner.configuration : defaultConfiguration();
        if (!configuration.ttyAllowedToSendFiles) {
            LOG.log(Level.WARNING, "TTY not allowed to send files, refusing {0}", conversationID);
            if (owner != null) {
                owner.output.data("\r\nSending files is not allowed\r\n".toCharArray());
            }
            ws.leaveConversation(conversationID);
            return;
        }
        final HyperContent hyperContent = conversation.getHyperContent();
        final BodyPart bodyPart = hyperContent == null ? null : hyperContent.getBodyPartByURI("rc");
        final RootChunk rootChunk = bodyPart == null ? null : bodyPart.getRootChunk();
        if (rootChunk == null || rootChunk.fileName == null || new File(rootChunk.fileName).getName().isEmpty()) {
            LOG.log(Level.WARNING, "Star drop {0} has no file", conversationID);
            ws.leaveConversation(conversationID);
            return;
        }
        final File target = new File(configuration.homePath, new File(rootChunk.fileName).getName());
        LOG.log(Level.INFO, "Receiving {0} into {1}", new Object[]{rootChunk.fileName, target});
        final TransferAgent transferAgent = ws.createTransferAgent(conversationID, null, rootChunk,
                TransferTarget.file, null, target.getPath(), true, false);
        ws.addTransferChangeListener(new TransferChangeListener() {
            @Override
            public void transferUpdate(ConversationID id, MessageID messageID, RootChunk rootChunk,
                                       FederationID federationID, long totalTransferred,
                                       long totalBytesTransferred, long totalFilesTransferred) {
                // progress is shown by the TTY's sending side
            }

            @Override
            public void transferComplete(ConversationID id, MessageID messageID, RootChunk rootChunk,
                                         TransferTarget transferTarget, byte[] byteArray, String fileName,
                                         long totalFilesTransferred) {
                if (conversationID.equals(id)) {
                    ws.removeTransferChangeListener(this);
                    transferAgent.destroy();
                    statistics.addFileReceived();
                    LOG.log(Level.INFO, "Received file {0}", target);
                    ws.leaveConversation(conversationID);
                }
            }

            @Override
            public void transferAbort(ConversationID id, MessageID messageID, RootChunk rootChunk) {
                if (conversationID.equals(id)) {
                    LOG.log(Level.WARNING, "Receiving {0} aborted", target);
                    ws.removeTransferChangeListener(this);
                    transferAgent.destroy();
                    if (target.exists() && !target.delete()) {
                        LOG.log(Level.WARNING, "Could not delete partial file {0}", target);
                    }
                }
            }

            @Override
            public void transferAbort(ConversationID id, MessageID messageID, RootChunk rootChunk,
                                      FederationID federationID) {
                transferAbort(id, messageID, rootChunk);
            }
        });
        ws.queueTransferAgent(transferAgent);
    }

    /**
     * The configuration of a TTY without a star tag: no filter, the home path, this process's
     * environment with TERM=xterm.
     */
    static ShellConfiguration defaultConfiguration() {
        final ShellConfiguration configuration = new ShellConfiguration();
        configuration.environment.putAll(System.getenv());
        configuration.environment.put("TERM", "xterm");
        return configuration;
    }

    // ---------------------------------------------------------------------------------------
    // Session
    // ---------------------------------------------------------------------------------------

    /**
     * One shell on a pseudo-terminal and the rules of its configuration. What it sends goes
     * through Output, so the session itself knows nothing of the network.
     */
    static class Session {

        interface Output {
            /** Text for the TTY's screen. */
            void data(char[] chars);

            /** An auxiliary control for the TTY. */
            void control(AuxiliaryControlData data);

            /** A file the TTY asked for, under the name it asked for. */
            void sendFile(String pathName, File file);

            /** The session is over; deleteConversation when this side ends it. */
            void ended(Session session, boolean deleteConversation);
        }

        final ConversationID conversationID;
        final FederationID federationID;
        /** Null when the TTY has no star tag. */
        final ShellConfiguration tagConfiguration;
        /** The configuration in force: the tag's, or the default. */
        final ShellConfiguration configuration;
        final Statistics statistics;
        final Output output;
        final EditBuffer editBuffer = new EditBuffer();
        private final AtomicBoolean ended = new AtomicBoolean();
        long warnings = 0;
        PtyProcess process;
        private OutputStream toShell;

        Session(ConversationID conversationID, FederationID federationID, ShellConfiguration tagConfiguration,
                Statistics statistics, Output output) {
            this.conversationID = conversationID;
            this.federationID = federationID;
            this.tagConfiguration = tagConfiguration;
            this.configuration = tagConfiguration != null ? tagConfiguration : defaultConfiguration();
            this.statistics = statistics;
            this.output = output;
        }

        /**
         * The user's login shell: $SHELL (or /bin/bash, else /bin/sh) with -l; cmd.exe on Windows.
         */
        static String[] loginShell(Map<String, String> environment) {
            if (FileUtils.isHostWindows()) {
                return new String[]{"cmd.exe"};
            }
            String shell = environment.get("SHELL");
            if (shell == null || shell.isEmpty()) {
                shell = System.getenv("SHELL");
            }
            if (shell == null || shell.isEmpty() || !new File(shell).canExecute()) {
                shell = new File("/bin/bash").canExecute() ? "/bin/bash" : "/bin/sh";
            }
            return new String[]{shell, "-l"};
        }

        /**
         * Starts the shell in the home path, tells the TTY the configuration (when it has a star
         * tag) and the home directory, shows the welcome, and starts passing the shell's output on.
         */
        void start(ExecutorService executor) throws IOException {
            final Map<String, String> environment = new HashMap<>(configuration.environment);
            environment.putIfAbsent("TERM", "xterm");
            File home = new File(configuration.homePath);
            if (!home.isDirectory()) {
                home = new File(System.getProperty("user.home"));
            }
            process = new PtyProcessBuilder(loginShell(environment))
                    .setEnvironment(environment)
                    .setDirectory(home.getPath())
                    .setInitialColumns(editBuffer.columns)
                    .setInitialRows(24)
                    .setConsole(false)
                    .start();
            toShell = process.getOutputStream();

            if (tagConfiguration != null) {
                output.control(AuxiliaryControlData.shellConfiguration(forTty(tagConfiguration)));
            }
            output.control(AuxiliaryControlData.directory(configuration.homePath, null));
            if (configuration.welcome != null && !configuration.welcome.isEmpty()) {
                output.data((configuration.welcome + "\r\n").toCharArray());
            }
            executor.submit(this::readShell);
        }

        /**
         * The configuration as the TTY is told it: without the environment this service inherits,
         * which is none of the TTY's business (only what the tag sets is kept).
         */
        static ShellConfiguration forTty(ShellConfiguration configuration) {
            final ShellConfiguration copy = ShellConfiguration.fromJSON(configuration.toJSON());
            copy.environment.entrySet().removeIf(entry ->
                    Objects.equals(System.getenv(entry.getKey()), entry.getValue()));
            return copy;
        }

        /**
         * Passes the shell's output on until the shell ends, then ends the session.
         */
        private void readShell() {
            final char[] buffer = new char[8192];
            try (Reader reader = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)) {
                int n;
                while ((n = reader.read(buffer)) >= 0) {
                    output.data(java.util.Arrays.copyOf(buffer, n));
                }
            } catch (IOException ex) {
                LOG.log(Level.FINE, "Shell output closed", ex);
            }
            LOG.log(Level.INFO, "Shell of {0} ended", conversationID);
            end(true);
        }

        /**
         * Keys from the TTY.
         */
        synchronized void receive(char[] data) {
            if (ended.get()) {
                return;
            }
            if (!configuration.filterEnabled) {
                writeToShell(new String(data));
                return;
            }
            for (char c : data) {
                if (ended.get()) {
                    return;
                }
                if (c == '\r' || c == '\n') {
                    enter();
                } else {
                    final char[] echo = editBuffer.write(c == 0x7f ? (char) 0x08 : c);
                    if (echo != null && echo.length > 0) {
                        output.data(echo.clone());
                    }
                }
            }
        }

        /**
         * Under the filter the line goes to the shell only when it passes. The echo of the
         * line is taken back first, as the shell echoes what it runs.
         */
        private void enter() {
            final String line = editBuffer.getCommandLine();
            final int typed = editBuffer.cursorIndex;
            editBuffer.reset();
            if (line.isEmpty()) {
                writeToShell("\r");
                return;
            }
            final String forbidden = configuration.findForbiddenCharacters(line);
            if (forbidden == null && configuration.isCommandAllowed(line)) {
                output.data(("\b".repeat(typed) + "\u001b[K").toCharArray());
                writeToShell(line + "\r");
            } else {
                warn(line, forbidden);
            }
        }

        private void warn(String line, String forbidden) {
            warnings++;
            statistics.addWarning();
            LOG.log(Level.INFO, "Refused [{0}] on {1}, warning {2}",
                    new Object[]{line, conversationID, warnings});
            if (!configuration.disableWarning) {
                final String reason = forbidden != null
                        ? "forbidden characters [" + forbidden + "]" : "command not allowed";
                output.data(("\r\nWarning: " + reason + ", [" + line + "] refused\r\n").toCharArray());
            } else {
                output.data("\r\n".toCharArray());
            }
            if (configuration.maximumWarnings >= 0 && warnings > configuration.maximumWarnings) {
                LOG.log(Level.INFO, "Session {0} aged out", conversationID);
                statistics.addAgedOut();
                output.data("Too many warnings, session ended\r\n".toCharArray());
                end(true);
            } else {
                // a fresh prompt
                writeToShell("\r");
            }
        }

        private void writeToShell(String text) {
            try {
                toShell.write(text.getBytes(StandardCharsets.UTF_8));
                toShell.flush();
            } catch (IOException ex) {
                LOG.log(Level.WARNING, "Write to shell failed", ex);
            }
        }

        /**
         * Auxiliary controls from the TTY.
         */
        void control(AuxiliaryControlData data) {
            if (data.command == null || ended.get()) {
                return;
            }
            switch (data.command) {
                case resizePTY -> resize(data.columns, data.rows);
                case ls -> output.control(list(data.pathName));
                case getFile -> getFile(data.pathName);
                default -> LOG.log(Level.WARNING, "Unsupported auxiliary command {0}", data.command);
            }
        }

        void resize(int columns, int rows) {
            if (columns > 0 && rows > 0) {
                synchronized (this) {
                    editBuffer.setColumns(columns);
                }
                if (process != null) {
                    process.setWinSize(new WinSize(columns, rows));
                }
            }
        }

        /**
         * "~" (alone or leading) is the home path; the result is normalized.
         */
        String resolve(String path) {
            if (path == null || path.isEmpty() || path.equals("~")) {
                return configuration.homePath;
            }
            if (path.startsWith("~" + File.separator) || path.startsWith("~/")) {
                path = configuration.homePath + File.separator + path.substring(2);
            }
            try {
                return Paths.get(path).normalize().toString();
            } catch (InvalidPathException ex) {
                return path;
            }
        }

        /**
         * directory(path, files), each named path + separator + name, or forbiddenPath(path).
         */
        AuxiliaryControlData list(String requested) {
            final String path = resolve(requested);
            if (!configuration.isPathAllowed(path)) {
                return AuxiliaryControlData.forbiddenPath(path);
            }
            final List<VirtualFile> files = new ArrayList<>();
            final File[] children = new File(path).listFiles();
            if (children != null) {
                final String prefix = path.endsWith(File.separator) ? path : path + File.separator;
                for (File child : children) {
                    files.add(new VirtualFile(prefix + child.getName(), child.isDirectory(),
                            child.lastModified(), child.isDirectory() ? 0 : child.length()));
                }
            }
            return AuxiliaryControlData.directory(path, files);
        }

        /**
         * badFile(path) for a file that is missing, unreadable, a directory or not allowed; else
         * fileExists(path) and the file goes out as a star drop.
         */
        void getFile(String requested) {
            final String path = resolve(requested);
            final File file = new File(path);
            final String parent = file.getParent();
            final boolean allowed = configuration.ttyAllowedToGetFiles
                    && (configuration.isPathAllowed(path) || (parent != null && configuration.isPathAllowed(parent)));
            if (!allowed || !file.exists() || !file.canRead() || file.isDirectory()) {
                LOG.log(Level.INFO, "Bad file [{0}]", path);
                output.control(AuxiliaryControlData.badFile(requested));
                return;
            }
            output.control(AuxiliaryControlData.fileExists(requested));
            output.sendFile(requested, file);
        }

        /**
         * Ends the shell once; deleteConversation when this side ends the session.
         */
        void end(boolean deleteConversation) {
            if (ended.compareAndSet(false, true)) {
                if (process != null && process.isAlive()) {
                    // an interactive shell ignores SIGTERM: then it is killed, and what it runs
                    // gets the hang-up of its terminal
                    process.destroy();
                    try {
                        if (!process.waitFor(500, TimeUnit.MILLISECONDS)) {
                            process.destroyForcibly();
                            process.waitFor(2, TimeUnit.SECONDS);
                        }
                    } catch (InterruptedException ignored) {
                        process.destroyForcibly();
                        Thread.currentThread().interrupt();
                    }
                }
                output.ended(this, deleteConversation);
            }
        }

        boolean isEnded() {
            return ended.get();
        }
    }
}
