/*
 * Runs the shell's terminal-side session: construction sets up the Swing look and feel and opens
 * the terminal window, and onboardingComplete later registers this singleton for connection,
 * message, conversation and salutation events and picks the first screen. When a "thing" endpoint
 * connects, it creates a messaging conversation and invites that federation; the first subscriber
 * change then starts the real-time stream on it. Incoming stream data and control messages are
 * passed to the terminal, and auxiliary control commands drive file transfer dialogs and remote
 * directory listings. The fields rtsStarted, rtsConversationID, disconnectFuture and incomingFiles
 * are shared between listener callbacks and a two-thread scheduled executor. The annotated command
 * methods give diagnostics and admin actions on the same MiviVia instance.
 */
package io.miviVia.miviViaShell;

import com.formdev.flatlaf.intellijthemes.FlatArcIJTheme;

import io.miviVia.MiviVia;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.common.GeoLocation;
import io.miviVia.content.RootChunk;
import io.miviVia.content.RootChunkID;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationChangeListener;
import io.miviVia.conversation.ConversationID;
import io.miviVia.conversation.ConversationType;
import io.miviVia.conversation.RTSControl;
import io.miviVia.conversation.RTSControlCommand;
import io.miviVia.endpoint.DeviceType;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.Signet;
import io.miviVia.fileSystem.FileUtils;
import io.miviVia.gui.miviViaTerminal.FileTransferDialog;
import io.miviVia.gui.miviViaTerminal.MiviViaTerminal;
import io.miviVia.message.Message;
import io.miviVia.message.MessageChangeListener;
import io.miviVia.message.MessageFactory;
import io.miviVia.message.MessageID;
import io.miviVia.message.SendStatus;
import io.miviVia.message.TransferAgent;
import io.miviVia.message.TransferChangeListener;
import io.miviVia.message.TransferTarget;
import io.miviVia.networking.ConnectionType;
import io.miviVia.networking.EndpointConnectionChangeListener;
import io.miviVia.networking.FibEntry;
import io.miviVia.networking.FibEntryEvent;
import io.miviVia.networking.NavigatorPolicy;
import io.miviVia.networking.NetworkStatistics;
import io.miviVia.networking.Payload;
import io.miviVia.networking.ReplyHandler;
import io.miviVia.networking.TransactionID;
import io.miviVia.networking.Transporter;
import io.miviVia.otp.OneTimePasswordGenerator;
import io.miviVia.salutation.SalutationListener;
import io.miviVia.subscription.ApplicationType;
import io.miviVia.subscription.SubscriptionFeature;
import io.miviVia.utils.AtomicDouble;
import io.miviVia.utils.UnitFormatter;
import io.miviVia.utils.UnitSystem;
import io.miviVia.vortex.agents.Reason;
import io.miviVia.miviViaShell.pty.ShellConfiguration;

import java.awt.Color;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.ObjectName;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * One shared instance serves as the listener for all four event interfaces, so each callback reads
 * and writes the same session fields.
 */
public class TtyFeatures implements EndpointConnectionChangeListener,
        SalutationListener, MessageChangeListener, ConversationChangeListener {

    private static final Logger LOG = Logger.getLogger(TtyFeatures.class.getSimpleName());
    
    /**
     * Handle to the MiviVia singleton; every listener registration, conversation call and command
     * goes through it.
     */
    private final MiviVia ws = MiviVia.getInstance();

    /**
     * Becomes true on the first subscriber change, so startRTS is called only once per session.
     * The timeout task resets it to false, which lets the next connection build a new stream.
     */
    private boolean rtsStarted = false;
    /**
     * Pending five-minute disconnect timeout; null when none is scheduled. Any connection event
     * from a thing endpoint cancels it, and so does shutdown.
     */
    private ScheduledFuture<?> disconnectFuture;

    /**
     * Two threads run the delayed stream setup, the disconnect timeout, the conversation-link
     * polling loops and the dialog and message popups.
     */
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
    /**
     * Volatile because executor threads read it in the link-polling loop. Clearing it ends those
     * loops, and it also makes shutdown run only once.
     */
    private volatile boolean keepRunning = true;
    
    /**
     * Starts as "~" and is replaced whenever a directory auxiliary command arrives from the remote
     * side.
     */
    private String remoteDirectory = "~";

    /**
     * With hasAlpha true the top byte 0x32 (50 out of 255) is the alpha, so the divider is drawn
     * mostly transparent.
     */
    public static final Color DIVIDER_COLOR = new Color(0x3280AFFF, true);
    /**
     * Stays null until the remote side sends a shellConfiguration auxiliary command.
     */
    public ShellConfiguration shellConfiguration;

    /**
     * Holder idiom: the JVM builds INSTANCE only when getInstance first touches this class, and
     * class initialisation makes that creation thread-safe without locking.
     */
    private static class SingletonHelper {
        private static final TtyFeatures INSTANCE = new TtyFeatures();
    }

    public static TtyFeatures getInstance() {
        return TtyFeatures.SingletonHelper.INSTANCE;
    }

    /**
     * Because the constructor calls init, the first getInstance call also sets up the look and
     * feel and opens the terminal window.
     */
    private TtyFeatures() {
        init();
    }

    /**
     * Look-and-feel failures are caught and only reported on stderr. The terminal thread is still
     * started afterwards, so the window can open with default styling.
     */
    private void init() {
        try {
            if(!FileUtils.isHostWindows()) {
                // UI scaling is only applied on non-Windows hosts
                System.setProperty("flatlaf.uiScale", "120%");
            }
            
            // The scale property is set before setup so FlatLaf can read it when the theme
            // installs.
            FlatArcIJTheme.setup();
            // Makes file choosers read-only, so users cannot rename files or create folders from
            // the dialog.
            UIManager.put("FileChooser.readOnly", true);

            // The divider border is a 1-pixel empty margin around a 15-pixel line in
            // DIVIDER_COLOR.
            UIManager.put("SplitPaneDivider.border", new CompoundBorder(
                    new EmptyBorder(1, 1, 1, 1), new LineBorder(DIVIDER_COLOR, 15)));
            // Hides the places bar of file choosers.
            UIManager.put("FileChooser.noPlacesBar", Boolean.TRUE );
        } catch(Exception ex) {
            System.err.println("Failed to initialize LaF");
        }
        
        // The terminal is opened on its own thread. It shows login when MiviVia is already
        // initialized, otherwise profile creation.
        new Thread(() -> {
            // The window is made visible before the login or profile-creation screen is chosen, so
            // that screen appears inside an open window.
            final MiviViaTerminal miviViaTerminal =
                    MiviViaTerminal.getInstance(80, 24, 4096, true);
            miviViaTerminal.setVisible(true);
            if(ws.isInitialized()) {
                MiviViaTerminal.getInstance().showLogin();
            }else{
                MiviViaTerminal.getInstance().showCreateUserProfile();
            }
        }).start();
    }

    /**
     * Blocks until login has finished, then refreshes the title. Listeners are registered before
     * goOnline, so connection events raised once online arrive here. The screen is then picked in
     * order: no shell subscription shows the wait screen; otherwise, if two-factor authentication
     * is subscribed, it shows authenticate when the one-time-password generator is already
     * initialised, or authenticator setup when it is not; in every other case it shows the main
     * view.
     */
    public void onboardingComplete() {
        MiviViaShell.getInstance().waitForLoginToComplete();

        MiviViaTerminal.getInstance().updateTitle();

        ws.addEndpointConnectionChangeListener(this);
        ws.addMessageChangeListener(this, null);
        ws.addConversationChangeListener(this);
        ws.addSalutationListener(this);
        MiviViaShell.getInstance().goOnline();

        if(!ws.isSubscribed(ApplicationType.MiviViaShell)) {
            MiviViaTerminal.getInstance().showWaitForSubscription();
        }else if(ws.isFeatureSubscribed(SubscriptionFeature.twoFactorAuthentication)) {
            if(OneTimePasswordGenerator.getInstance().isInitialized()) {
                MiviViaTerminal.getInstance().showAuthenticate();
            }else {
                MiviViaTerminal.getInstance().showSetupAuthenticator(true);
            }
        }else{
            MiviViaTerminal.getInstance().showMainView();
        }
    }

    /**
     * The keepRunning check makes repeat calls do nothing, and clearing it ends any link-polling
     * loops. Listeners are removed, the terminal is stopped and messaging conversations are
     * deleted only when logged in. The executor is shut down in either case, and shutdownNow
     * interrupts tasks that are already running.
     */
    public void shutdown() {
        if(keepRunning) {
            keepRunning = false;
            LOG.log(Level.INFO, "Shutdown");
            // A pending disconnect timeout is cancelled first, so it cannot run against a session
            // that is being torn down.
            if(disconnectFuture != null && !disconnectFuture.isCancelled()) {
                LOG.log(Level.INFO, "Stopping disconnect future");
                disconnectFuture.cancel(true);
                disconnectFuture = null;
            }
            LOG.log(Level.INFO, "Removing listeners");
            if(ws.isLoggedIn()) {
                ws.removeEndpointConnectionChangeListener(this);
                ws.removeMessageChangeListener(this, null);
                ws.removeConversationChangeListener(this);
                ws.removeSalutationListener(this);

                LOG.log(Level.INFO, "Stopping miviViaTerminal");
                MiviViaTerminal.getInstance().shutdown();

                LOG.log(Level.INFO, "Destroying conversations");
                // Deletes every messaging conversation, which includes the real-time stream's
                // conversation.
                ws.getAllConversationIDsByType(ConversationType.messaging).forEach(ws::deleteConversation);
            }

            LOG.log(Level.INFO, "Shutting down executor");
            executor.shutdownNow();
        }
    }

    /**
     * Returns the string form of the subscription collection as it is.
     */
    @io.miviVia.cli.Command(abbreviation = "ssub",
            description = "show subscriptions")
    public String showSubscriptions(){
        return ws.getSubscriptions().toString();
    }

    /**
     * True when a subscription exists for the MiviViaShell application type.
     */
    @io.miviVia.cli.Command(abbreviation = "isub",
            description = "check to see if we have a valid subscription")
    public boolean isSubscribed(){
        return ws.isSubscribed(ApplicationType.MiviViaShell);
    }

    /**
     * Returns the fixed text "tty" without asking the platform.
     */
    @io.miviVia.cli.Command(abbreviation = "sdt",
            description = "Show the type of this device")
    public String showDeviceType(){
        return "tty";
    }

    /**
     * Lists each star drop conversation ID in single quotes, one per line. The leading line
     * separator makes the output start on a fresh line.
     */
    @io.miviVia.cli.Command(abbreviation = "sstar",
            description = "show star drop conversationIDs")
    public String showStarDropConversationIDs() {
        StringBuilder sb = new StringBuilder(System.lineSeparator());
        ws.getAllConversationIDsByType(ConversationType.starDrop).forEach(conversationID ->{
            sb.append("'").append(conversationID).append("'").append(System.lineSeparator());
        });
        sb.append(System.lineSeparator());
        return sb.toString();
    }

    /**
     * Prints each send status as JSON indented by four spaces, or a notice when there are none.
     */
    @io.miviVia.cli.Command(abbreviation = "sss",
            description = "Show send statuses")
    public String showSendStatuses() {
        StringBuilder sb = new StringBuilder(System.lineSeparator());
        final List<SendStatus> sendStatuses = ws.getAllSendStatuses();
        if(sendStatuses.isEmpty()) {
            sb.append("There are no send status reports to show");
        }else {
            sendStatuses.forEach(sendStatus -> {
                sb.append(sendStatus.toJSON().toString(4)).append(System.lineSeparator());
            });
        }
        return sb.toString();
    }

    @io.miviVia.cli.Command(abbreviation = "sta",
            description = "Show transfer agents")
    public String showTransferAgents() {
        // Prints one block per transfer agent with its target, state, timestamps, chunk counts and
        // byte totals.
        StringBuilder sb = new StringBuilder(System.lineSeparator());
        final List<TransferAgent> transferAgents = ws.getTransferAgents();
        if(transferAgents.isEmpty()) {
            sb.append("No transfer agents found").append(System.lineSeparator());
        }else {
            transferAgents.forEach(transferAgent -> {
                sb.append("TransferTarget: ").append(transferAgent.transferTarget.name()).append(System.lineSeparator());
                // "Transferring" is true exactly when the agent's pipeline is not empty.
                sb.append("\t").append("Transferring: ").append(!transferAgent.pipeline.isEmpty()).append(System.lineSeparator());
                sb.append("\t").append("Destroyed: ").append(transferAgent.destroyed).append(System.lineSeparator());
                sb.append("\t").append("Hint: ").append(transferAgent.hint.name()).append(System.lineSeparator());
                sb.append("\t").append("When created: ").append(new Date(transferAgent.getWhenCreated())).append(System.lineSeparator());

                sb.append("\t").append("When last requested: ");
                // A zero timestamp means the event never happened, so "Never" is printed instead
                // of a 1970 date.
                if (transferAgent.whenLastRequested == 0) {
                    sb.append("Never");
                } else {
                    sb.append(new Date(transferAgent.whenLastRequested));
                }
                sb.append(System.lineSeparator());

                sb.append("\t").append("When last transferred: ");
                long whenLastTransferred = transferAgent.getWhenLastTransferred();
                if (whenLastTransferred == 0) {
                    sb.append("Never");
                } else {
                    sb.append(new Date(whenLastTransferred));
                }
                sb.append(System.lineSeparator());

                // The total chunk count is the number of chunk containers in the agent's root
                // chunk.
                sb.append("\tTotal chunks: ").append(transferAgent.rootChunk.chunkContainers.size()).append(System.lineSeparator());
                sb.append("\tTotal chunks transferred: ").append(transferAgent.getNumberOfChunksTransferred()).append(System.lineSeparator());

                // The IEC unit system formats byte counts in powers of 1024.
                sb.append("\t").append("Total bytes to transfer: ").append(UnitFormatter.formatAsUnit(transferAgent.rootChunk.fileSize, UnitSystem.IEC, "B")).append(System.lineSeparator());
                sb.append("\t").append("Total bytes transferred: ").append(UnitFormatter.formatAsUnit(transferAgent.totalBytesTransferred, UnitSystem.IEC, "B")).append(System.lineSeparator());
                sb.append("\t").append("Remaining bytes to transfer: ").append(UnitFormatter.formatAsUnit(transferAgent.getRemainingBytesToTransfer(), UnitSystem.IEC, "B")).append(System.lineSeparator());

                // The raw fetch and completion counters are appended as their own string forms.
                sb.append("\t").append("Chunks to fetch : ").append(transferAgent.chunksToFetch).append(System.lineSeparator());
                sb.append("\t").append("Chunks complete : ").append(transferAgent.chunksComplete).append(System.lineSeparator());
            });
        }

        return sb.toString();
    }

    /**
     * Looks up the file-target agent for the given root chunk ID. The listener is registered
     * before resumeTransferAgent is called, so no early event is missed, and the method returns
     * without waiting for the transfer to finish.
     */
    @io.miviVia.cli.Command(abbreviation = "rta",
            description = "Resume a given transfer agent")
    public String resumeTransferAgent(@io.miviVia.cli.Param(
            name = "rootChunkID", description = "The root chunk ID assoicated with the transfer agent")
                                                  String rootChunkIDString) {
        // The text is parsed as a root chunk ID before the lookup.
        final RootChunkID rootChunkID = RootChunkID.fromString(rootChunkIDString);
        // Only agents with the file transfer target are matched; a null result produces the "No
        // transfer agent found" reply.
        final TransferAgent transferAgent = ws.getTransferAgent(rootChunkID, TransferTarget.file);
        if(transferAgent != null) {
            ws.addTransferChangeListener(new TransferChangeListener() {
                @Override
                public void transferUpdate(ConversationID conversationID, MessageID messageID, RootChunk rootChunk, FederationID federationID, long totalTransferred, long totalBytesTransferred, long totalFilesTransferred) {
                    // The listener receives updates for every transfer, so each callback first
                    // filters on this agent's root chunk ID.
                    if(rootChunk.rootChunkID.equals(rootChunkID)) {
                        // only log every 50th update
                        if(totalTransferred % 50 == 0) {
                            LOG.log(Level.INFO, "transferUpdate conversationID {0}, rootChunkID {1}, federationID {2}, totalTransferred {3}, totalBytesTransferred {4}",
                                    new Object[]{conversationID, rootChunk.rootChunkID, federationID, totalTransferred, totalBytesTransferred});
                        }
                    }
                }

                @Override
                public void transferComplete(ConversationID conversationID, MessageID messageID, RootChunk rootChunk, TransferTarget transferTarget, byte[] byteArray, String fileName, long totalFilesTransferred) {
                    if(rootChunk.rootChunkID.equals(rootChunkID)) {
                        // On completion the listener removes itself and destroys the agent, so
                        // neither outlives this transfer.
                        ws.removeTransferChangeListener(this);
                        transferAgent.destroy();
                    }
                }

                @Override
                public void transferAbort(ConversationID conversationID, MessageID messageID, RootChunk rootChunk) {
                    // Both abort variants do the same cleanup as completion; they differ only in
                    // whether the federation ID is logged.
                    if(rootChunk.rootChunkID.equals(rootChunkID)) {
                        LOG.log(Level.INFO, "transferAbort: conversationID {0}, rootChunkID {1}",
                                new Object[]{conversationID, rootChunk.rootChunkID});
                        ws.removeTransferChangeListener(this);
                        transferAgent.destroy();
                    }
                }

                @Override
                public void transferAbort(ConversationID conversationID, MessageID messageID, RootChunk rootChunk, FederationID federationID) {
                    if(rootChunk.rootChunkID.equals(rootChunkID)) {
                        LOG.log(Level.INFO, "transferAbort: conversationID {0}, rootChunkID {1}, federationID {2}",
                                new Object[]{conversationID, rootChunk.rootChunkID, federationID});
                        ws.removeTransferChangeListener(this);
                        transferAgent.destroy();
                    }
                }
            });
            // Restarts the transfer after the listener above is in place.
            ws.resumeTransferAgent(transferAgent);
            return System.lineSeparator() + "Resumed transfer agent" + System.lineSeparator();
        }

        return System.lineSeparator() + "No transfer agent found" + System.lineSeparator();
    }

    /**
     * For each messaging conversation, prints its quoted ID, a ruler line and the conversation as
     * JSON indented by four spaces.
     */
    @io.miviVia.cli.Command(abbreviation = "scon",
            description = "show conversations")
    public String showConversations() {
        StringBuilder sb = new StringBuilder(System.lineSeparator());
        ws.getAllConversationIDsByType(ConversationType.messaging)
            .forEach(conversationID -> {
                sb.append("'").append(conversationID).append("'").append(System.lineSeparator());
                sb.append("=======================================================================").append(System.lineSeparator());
                sb.append(ws.getConversation(conversationID).toJSON().toString(4)).append(System.lineSeparator());
            });
        sb.append(System.lineSeparator());
        return sb.toString();
    }

    /**
     * Parses the text as a conversation ID and deletes that conversation.
     */
    @io.miviVia.cli.Command(abbreviation = "dcon",
            description = "delete a given conversation")
    public void deleteConversation(@io.miviVia.cli.Param(
            name = "conversationID", description = "The conversation to delete") String conversationIDString) {
        final ConversationID conversationID = ConversationID.fromString(conversationIDString);
        ws.deleteConversation(conversationID);
    }

    /**
     * Prints each real-time stream conversation ID followed by an indented participant list.
     */
    @io.miviVia.cli.Command(abbreviation = "showrts",
            description = "Show RTS information")
    public String showRTS() {
        StringBuilder sb = new StringBuilder(System.lineSeparator());
        ws.getRTSConversationIDs().forEach(conversationID -> {
            sb.append(conversationID).append(System.lineSeparator());
            sb.append("\t").append("participants=").append(ws.getParticipants(conversationID));
        });
        sb.append(System.lineSeparator());
        return sb.toString();
    }

    /**
     * The makeOutcast flag is passed through unchanged: true outcasts the federation, false only
     * revokes the relationship.
     */
    @io.miviVia.cli.Command(abbreviation = "rvr",
            description = "revoke relationship or outcast a given federation")
    public void revokeRelationship(@io.miviVia.cli.Param(name = "federationID", description = "The federation to revoke or outcast") String federationIDString,
                                   @io.miviVia.cli.Param(name = "makeOutcast", description = "True to outcast the federation, false to revoke relationship") boolean makeOutcast){
        final FederationID federationID = FederationID.fromString(federationIDString);
        ws.revokeRelationship(federationID, makeOutcast);
    }

    /**
     * Sets the zeroizer password and enables it, then passes that same value to zeroize, so the
     * call is made with the password that was just set.
     */
    @io.miviVia.cli.Command(abbreviation = "zero")
    public void zeroize() {
        ws.setZeroizerPassword("a");
        ws.setZeroizerPasswordEnabled(true);
        ws.zeroize("a");
    }

    /**
     * Same output as the ssub command.
     */
    @io.miviVia.cli.Command(abbreviation = "ssi",
            description = "show subscriber information")
    public String showSubscriberInformation() {
        return ws.getSubscriptions().toString();
    }

    @io.miviVia.cli.Command(abbreviation = "snp",
            description = "show navigator policy")
    public String showNavigatorPolicy() {
        return "Navigator policy is " + ws.getNavigatorPolicy() + System.lineSeparator();
    }

    /**
     * NavigatorPolicy.valueOf needs the exact constant name, so "OFFLINE" fails where "offLine"
     * works. An unknown name throws IllegalArgumentException, which is not caught here.
     */
    @io.miviVia.cli.Command(abbreviation = "snp",
            description = "set navigator policy")
    public String setNavigatorPolicy(@io.miviVia.cli.Param(name = "policy",
            description = "One of: offLine, hybrid, unrestricted, coreOnly") String policy) {
        final NavigatorPolicy navigatorPolicy = NavigatorPolicy.valueOf(policy);
        ws.setNavigatorPolicy(navigatorPolicy);
        // Reads the policy back so the reply shows the value now in effect.
        return showNavigatorPolicy();
    }

    /**
     * Prints this device's own endpoint as JSON indented by four spaces.
     */
    @io.miviVia.cli.Command(abbreviation = "sme",
            description = "Show my endpoint")
    public String showMyEndpoint() {
        Endpoint endpoint = ws.getMyEndpoint();
        return endpoint.toJSON().toString(4);
    }

    /**
     * Sends up to five pings one after another and waits for each reply before sending the next.
     * The first ping that times out ends the loop and suppresses the summary.
     */
    @io.miviVia.cli.Command(abbreviation = "png",
            description = "Ping a device")
    public String ping(@io.miviVia.cli.Param(name = "EndpointID", description = "EndpointID as a string value") String counterPartIDAsString) {
        final EndpointID counterPartyID = EndpointID.fromString(counterPartIDAsString);
        final Endpoint endpoint = ws.getEndpoint(counterPartyID);
        // An endpoint that is not known locally is reported as offline, and no ping is sent.
        if(endpoint == null) {
            return "Endpoint " + counterPartIDAsString + " is not online" + System.lineSeparator();
        }

        final StringBuilder sb = new StringBuilder(System.lineSeparator());

        boolean timedOut = false;
        // Atomic holders are needed because the reply callbacks update these values from outside
        // this method's thread.
        final AtomicBoolean done = new AtomicBoolean();
        // Starts at 1,000,000 ms so the first reply always replaces it. If no reply is ever
        // received, the summary prints 1,000,000 as the minimum.
        final AtomicDouble minTime = new AtomicDouble(1_000_000);
        final AtomicDouble maxTime = new AtomicDouble(0);
        final AtomicDouble totalTime = new AtomicDouble(0);
        final AtomicLong totalReceived = new AtomicLong(0);
        // At most five rounds; after a timeout, the loop condition also fails.
        for(int i = 0; i < 5 && !timedOut; i++) {
            final long startTime = System.nanoTime();

            sb.append("PingReply ").append(i);
            // Reset for each ping, so the wait loop below watches only the current reply.
            done.set(false);
            // startTime is captured per iteration, so each callback measures its own round trip.
            ws.ping(counterPartyID, new ReplyHandler() {
                @Override
                public void ack(Payload payload) {
                    // Converts the nanosecond difference to milliseconds. Example: 2,500,000 ns
                    // divided by 1,000,000 ns per ms gives 2.5 ms.
                    double milliseconds = (System.nanoTime() - startTime) / ((double) TimeUnit.MILLISECONDS.toNanos(1));
                    sb.append(" in ").append(milliseconds).append(" ms");
                    if(milliseconds < minTime.get()) {
                        minTime.set(milliseconds);
                    }
                    if(milliseconds > maxTime.get()) {
                        maxTime.set(milliseconds);
                    }
                    // Only acknowledged replies add to the total and to the received count.
                    totalTime.addAndGet(milliseconds);
                    totalReceived.incrementAndGet();
                    done.set(true);
                }

                @Override
                public void nak() {
                    // A nak ends the wait for this ping but leaves every statistic unchanged.
                    sb.append(" failed");
                    done.set(true);
                }
            }, -1, "aaaaaaaaaaaaaaaaaaaaaaaaaa11111111111 bbbbbbbbbbbbbbb cccccccccccccc 111111111");

            // Each ping gets its own five-second deadline.
            final long maxTimeToWait = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(5);
            // Polls once a second, so even a 2 ms reply is noticed only at the next check,
            // although the time printed is the measured one. The deadline is checked after each
            // sleep, so a ping can wait five to six seconds before it is declared timed out.
            while(!done.get() && !timedOut) {
                try {
                    TimeUnit.SECONDS.sleep(1);
                } catch (InterruptedException e) {
                }
                // An interrupted sleep is ignored, and the deadline check still runs.
                timedOut = System.currentTimeMillis() > maxTimeToWait;
            }
            if(timedOut) {
                sb.append(" Abort, timed out");
            }

            sb.append(System.lineSeparator());
        }

        // results summary
        if(!timedOut) {
            sb.append(System.lineSeparator()).append("Received ").append(totalReceived.get());
            sb.append(" Min (").append(minTime.get()).append(") Max (").append(maxTime.get()).append(") Average (");
            // Guards against dividing by zero. Example: replies of 2, 4 and 6 ms give 12 / 3 = 4
            // ms on average.
            if(totalReceived.get() > 0) {
                sb.append(totalTime.get() / totalReceived.get());
            }else{
                sb.append("N/A");
            }
            sb.append(") ms");
        }

        sb.append(System.lineSeparator());
        return sb.toString();
    }

    /**
     * The text is upper-cased so "info" parses as INFO. Level.parse also accepts numeric values
     * such as "800". Unknown names come back as an error message and are not thrown.
     */
    @io.miviVia.cli.Command(abbreviation = "sll")
    public String setLogLevel(String logLevel) {
        try {
            Level level = Level.parse(logLevel.toUpperCase());
            ws.setLogLevel(level);
            return "Set log level to [" + level + "]";
        }catch (IllegalArgumentException ex) {
            return "LogLevel [" + logLevel + "] is invalid";
        }
    }

    /**
     * Joins the app version, API version, development mode flag and core URL into one line.
     */
    @io.miviVia.cli.Command(abbreviation = "sv",
            description = "shows the current version of the app and miviVia")
    public String showVersion(){
        return "MiviViaShell version=" + MiviViaShell.getApplicationVersion()
                + ", MiviVia Version=" + MiviVia.getAPIVersion()
                + ", developmentMode=" + MiviViaShell.getDevelopmentMode()
                + ", coreURL=" + MiviVia.getCoreURL();
    }

    @io.miviVia.cli.Command(abbreviation = "sjf",
            description = "shows JVM Flags")
    public String showJVMFlags(){
        return getVMFlags();
    }

    /**
     * Calls the HotSpot DiagnosticCommand MBean's vmFlags operation with the "-all" option; its
     * signature is a single String array. Any failure, such as the MBean being absent, is returned
     * as text instead of thrown.
     */
    private String getVMFlags(){
        try {
            return (String) ManagementFactory.getPlatformMBeanServer()
                    .invoke(new ObjectName("com.sun.management:type=DiagnosticCommand"), "vmFlags",
                            new Object[] { new String[] { "-all" } }, new String[] { String[].class.getName() });
        } catch (Exception ex) {
            return "Got exception trying to access VMFlags " + ex;
        }
    }

    /**
     * Prints each network address from this device's signet, one per line.
     */
    @io.miviVia.cli.Command(abbreviation = "sip",
            description = "show my ip addresses")
    public String showIPAddress() {
        StringBuilder sb = new StringBuilder();
        Signet signet = ws.getMySignet();
        for(InetAddress address:signet.getNetworkAddresses()){
            sb.append(address).append(System.lineSeparator());
        }
        return sb.toString();
    }

    /**
     * Current and maximum depth of the transporter's event queue.
     */
    @io.miviVia.cli.Command(abbreviation = "seqs",
            description = "Show the transporter event queue statistics")
    public String showEventQueueStatistics() {
        StringBuilder sb = new StringBuilder();
        sb.append("Current depth = ").append(Transporter.getInstance().getCurrentEventQueueDepth()).append(System.lineSeparator());
        sb.append("Maximum depth = ").append(Transporter.getInstance().getMaximumEventQueueDepth()).append(System.lineSeparator());
        return sb.toString();
    }

    /**
     * Clears only the recorded maximum depth.
     */
    @io.miviVia.cli.Command(abbreviation = "ceqs",
            description = "Clear the transporter event queue statistics")
    public void clearEventQueueStatistics() {
        Transporter.getInstance().clearMaximumEventQueueDepth();
    }

    /**
     * Prints each statistics record. When the destination endpoint is known, its application type
     * is appended after a comma.
     */
    @io.miviVia.cli.Command(abbreviation = "sns",
            header = "Network Statistics")
    public String showNetworkStatistics(){
        List<NetworkStatistics> list = ws.getNetworkStatistics();
        StringBuilder sb = new StringBuilder();
        if(list.isEmpty()) {
            sb.append("There are no stats to show").append(System.lineSeparator());
        }else {
            list.forEach(stat -> {
                Endpoint endpoint = ws.getEndpoint(stat.getDestination());
                sb.append(stat)
                        .append((endpoint != null)?", " + endpoint.getApplicationType():"")
                        .append(System.lineSeparator());
            });
        }
        return sb.toString();
    }

    /**
     * For every endpoint ID, lists each fib entry event and the connection state that goes with
     * it.
     */
    @io.miviVia.cli.Command(abbreviation = "saeh",
            header = "Show all fib entry event history")
    public String showAllEventHistory() {
        HashMap<EndpointID, LinkedHashMap<FibEntryEvent, FibEntry.ConnectionState>> history =
                Transporter.getInstance().getAllEventHistory();
        StringBuilder sb = new StringBuilder();
        history.forEach((endpointID, map) -> {
            sb.append(endpointID.toString()).append(System.lineSeparator());
            map.forEach((event, state) -> {
                sb.append("\t").append(event).append("==>").append(state).append(System.lineSeparator());
            });
        });
        return sb.toString();
    }

    /**
     * Same per-event listing as saeh, for one parsed endpoint ID.
     */
    @io.miviVia.cli.Command(abbreviation = "seeh",
            header = "Show fib entry event history for a given endpoint ID")
    public String showEndpointEventHistory(@io.miviVia.cli.Param(
            name = "EndpointID", description = "The endpointID that you want history from") String endpointIDAsString) {
        final EndpointID endpointID = EndpointID.fromString(endpointIDAsString);
        LinkedHashMap<FibEntryEvent, FibEntry.ConnectionState> history =
                Transporter.getInstance().getEventHistory(endpointID);
        StringBuilder sb = new StringBuilder();
        sb.append(endpointID).append(System.lineSeparator());
        history.forEach((event, state) -> {
            sb.append("\t").append(event).append("==>").append(state).append(System.lineSeparator());
        });
        return sb.toString();
    }

    /**
     * "%,d" adds grouping separators for the default locale, for example 12345 becomes "12,345".
     */
    @io.miviVia.cli.Command(abbreviation = "ste",
            header = "Total Endpoints",
            description = "shows total number of connected endpoints")
    public String showTotalEndpoints(){
        List<EndpointID> endpointIDs = ws.getAllOtherEndpointIDs();
        return String.format("%,d", endpointIDs.size());
    }

    /**
     * Lists replicator IDs and their total, or a notice when there are none.
     */
    @io.miviVia.cli.Command(abbreviation = "sr",
            header = "Connected Replicators",
            description = "shows all other replicators that I'm attached to")
    public String showReplicators(){
        List<EndpointID> endpointIDs = ws.getReplicatorIDs();
        StringBuilder sb = new StringBuilder();
        if(endpointIDs.isEmpty()) {
            sb.append("Not connected to any other replicators");
        }else {
            endpointIDs.forEach(endpointID -> {
                sb.append("MiviViaShell ").append(endpointID.toString()).append(System.lineSeparator());
            });
            sb.append("There are a total of ")
                    .append(String.format("%,d", endpointIDs.size()))
                    .append(" replicators").append(System.lineSeparator());
        }
        return sb.toString();
    }

    /**
     * Returns this endpoint's own whoAreYou text.
     */
    @io.miviVia.cli.Command(abbreviation = "wai",
            header = "I Am")
    public String whoAmI(){
        return ws.getMyEndpoint().whoAreYou();
    }

    /**
     * Groups the other endpoints by their signed email address. The TreeMap prints the groups
     * sorted by address, and within a group endpoints keep the order they were returned in.
     */
    @io.miviVia.cli.Command(abbreviation = "se",
            header = "Endpoints")
    public String showEndpoints() {
        TreeMap<String, List<Endpoint>> map = new TreeMap<>();
        ws.getAllOtherEndpoints().forEach(endpoint ->{
            // computeIfAbsent creates the list the first time an address is seen and reuses it for
            // later endpoints with the same address.
            map.computeIfAbsent(endpoint.getSignedEmailAddress().emailAddress, k -> new ArrayList<>()).add(endpoint);
        });
        StringBuilder sb = new StringBuilder();
        map.forEach((emailAddress, endpoints) ->{
            sb.append(emailAddress).append(System.lineSeparator());
            endpoints.forEach(endpoint -> {
                sb.append("\tEndpointID->").append(endpoint.getEndpointID());
                sb.append(" type->").append(endpoint.getEndpointType());
                sb.append(" apiVersion->").append(endpoint.getApiVersion());
                sb.append(" Locale->").append(endpoint.getLocale());
                sb.append(" app->").append(endpoint.getApplicationType());
                sb.append(System.lineSeparator());
            });
        });
        return sb.toString();
    }

    /**
     * Passes the flush request straight to MiviVia.
     */
    @io.miviVia.cli.Command(abbreviation = "flushGTSInput",
            description = "Flush any pending GTSInput records")
    public void flushGTSInput() {
        ws.flushGTSInput();
    }

    @io.miviVia.cli.Command(abbreviation = "getCoreSensors",
            description = "Get all currently assiged core sensors")
    public String getCoreSensors() {
        return ws.getCoreSensors().toString();
    }

    /**
     * Returns "Not Found" when no location is available.
     */
    @io.miviVia.cli.Command(abbreviation = "getMyGeoLocation",
            description = "Get my current geoLocation")
    public String getMyGeoLocation() {
        final GeoLocation geoLocation = MiviVia.getInstance().getMyGeoLocation();
        if(geoLocation != null) {
            return geoLocation.toString();
        }
        return "Not Found";
    }

    @io.miviVia.cli.Command(abbreviation = "getGeoLocation",
            description = "Get the geoLocation of a given ipAddress")
    public String getGeoLocation(@io.miviVia.cli.Param(
            name = "ipAddress", description = "IP Address to get geoLocation of") String ipAddress) {
        // InetAddress.getByName also accepts host names and may do a DNS lookup. A name that
        // cannot be resolved returns the exception text.
        try {
            final InetAddress inetAddress = InetAddress.getByName(ipAddress);
            final GeoLocation geoLocation = MiviVia.getInstance().getGeoLocation(inetAddress);
            if(geoLocation == null) {
                return "Not Found";
            }
            return geoLocation.toString();
        } catch (UnknownHostException e) {
            return e.toString();
        }
    }

    /**
     * Handles only conversation-level and subscriber changes; every other target is ignored.
     */
    @Override
    public void conversationChanged(Conversation conversation, ChangeType changeType, ChangeTarget changeTarget, List<MessageID> messageIDs) {
        switch (changeTarget) {
            case conversation:
                switch (changeType) {
                    // Any invitation is accepted without checks on who sent it.
                    case invite -> {
                        ws.acceptConversation(conversation);
                        LOG.log(Level.INFO, "Accepting conversation {0}", conversation.getConversationID());
                    }
                    case add -> {
                        // A star drop that another federation owns is tied to a waiting file
                        // transfer dialog. When no dialog is ready yet, an executor task retries
                        // every 50 ms until a link succeeds or shutdown clears keepRunning.
                        if (conversation.isStarDrop() && !conversation.isOwner(ws.getMyFederationID())) {
                            final ConversationID conversationID = conversation.getConversationID();
                            if (!linkConversationID(conversationID)) {
                                LOG.log(Level.INFO, "fileTransferDialog missing");
                                executor.submit(() -> {
                                            // wait here until we have a match
                                            while (!linkConversationID(conversationID) && keepRunning) {
                                                try {
                                                    TimeUnit.MILLISECONDS.sleep(50);
                                                } catch (InterruptedException e) {
                                                }
                                            }
                                        }
                                );
                            }
                        } else {
                            // Every other added conversation has each of its root messages fetched
                            // through MessageFactory.
                            final List<MessageID> allMessageIDs = conversation.getRootMessageReferences();
                            LOG.log(Level.INFO, "Fetching all messages {0}", allMessageIDs);
                            // fetch every root message of the conversation
                            allMessageIDs.forEach(MessageFactory::getMessage);
                        }
                    }
                }
                break;
            case subscriber:
                // Only the first subscriber change starts the stream on rtsConversationID, and it
                // prints a validating notice. Later changes are ignored until the timeout task
                // resets rtsStarted.
                if(!rtsStarted) {
                    rtsStarted = true;
                    ws.startRTS(rtsConversationID);
                    LOG.log(Level.INFO, "Remote server connected to real time session");
                    MiviViaTerminal.getInstance().receiveByteArrayFromPty(("Validating stream...\r" + System.lineSeparator()).toCharArray());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Hands the conversation ID to the first dialog that reports it is ready to receive and
     * returns true. ConcurrentHashMap has no fixed iteration order, so when several dialogs are
     * ready, which one gets the ID is not fixed. Returns false when no dialog is ready.
     */
    private boolean linkConversationID(ConversationID conversationID) {
        for(FileTransferDialog fileTransferDialog:incomingFiles.values()) {
            if(fileTransferDialog.isReadyToReceive()) {
                // store this conversationID into the fileTransferDialog
                fileTransferDialog.setReceiveConversationID(conversationID);
                return true;
            }
        }

        return false;
    }

    @Override
    public void conversationDeleted(Conversation conversation, ChangeTarget changeTarget, List<Message> messages, List<MessageID> messageIDs) {
        // Deleting the stream's conversation with a message target exits the application.
        // Objects.equals also handles a null rtsConversationID.
        if(Objects.equals(conversation.getConversationID(), rtsConversationID) &&
                ChangeTarget.message.equals(changeTarget)) {
            MiviViaShell.getInstance().exit();
        }
    }

    /**
     * Only logs the event; no state changes.
     */
    @Override
    public void conversationOutcasted(ConversationID conversationID, ChangeTarget changeTarget, List<Message> messages, List<MessageID> messageIDs) {
        LOG.log(Level.INFO, "conversationOutcasted {0} - {1} - {2} - {3}", new Object[]{conversationID, changeTarget, messages, messageIDs});
    }

    /**
     * Open transfer dialogs keyed by remote path name. fileExists adds entries, purgeIncomingFile
     * removes them, and executor threads read them while linking, so a concurrent map is used.
     */
    final ConcurrentHashMap<String, FileTransferDialog> incomingFiles = new ConcurrentHashMap<>();
    /**
     * Set by the delayed connection task and cleared by the disconnect timeout; null when no
     * stream is set up.
     */
    public ConversationID rtsConversationID;

    public String getRemoteDirectory() {
        return remoteDirectory;
    }
    
    /**
     * Removes the dialog for that path, so later updates for the same path are dropped.
     */
    public void purgeIncomingFile(String pathName) {
        incomingFiles.remove(pathName);
        LOG.log(Level.INFO, "Received file [{0}]", pathName);
    }

    /**
     * Messages this federation owns are skipped, so only the remote side's stream traffic is
     * handled.
     */
    @Override
    public void messageChanged(Message message, ChangeType changeType, ChangeTarget changeTarget) {
        final FederationID myFederationID = ws.getMyFederationID();
        if (message.isOwner(myFederationID)) {
            return;
        }

        // Stream data is handled only for content updates. A null or empty payload is not
        // forwarded to the terminal.
        if (message.isRTSData() && ChangeType.update.equals(changeType) && ChangeTarget.content.equals(changeTarget)) {
            final char[] data = message.extractRTSDataAsCharArray();
            if(data != null && data.length > 0) {
                MiviViaTerminal.getInstance().receiveByteArrayFromPty(data);
            }
        } else if (message.isRTSControl()) {
            // A control message that does not carry a control object is ignored.
            final RTSControl control = message.extractRTSControl();
            if(control != null) {
                // Any command other than active disconnects the terminal.
                if (control.rtsControlCommand.equals(RTSControlCommand.active)) {
                    // An add always connects the terminal. An update connects it only when it
                    // carries no auxiliary data, so auxiliary-only updates do not reconnect.
                    if (ChangeType.add.equals(changeType) || !control.isAuxiliaryData()) {
                        // we're connected
                        MiviViaTerminal.getInstance().receiveByteArrayFromPty(("Stream connected.\r" + System.lineSeparator()).toCharArray());
                        MiviViaTerminal.getInstance().connect(rtsConversationID);
                    }
                    if (control.isAuxiliaryData()) {
                        final AuxiliaryControlData auxiliaryControlData =
                                AuxiliaryControlData.fromByteArray(control.auxiliaryData);
                        switch (auxiliaryControlData.command) {
                            // The dialog is registered under its path before it is shown, so later
                            // savingUpdate and chunkingUpdate messages for that path can find it.
                            // It is shown on an executor thread, not the listener thread.
                            case fileExists -> {
                                // create and register transfer dialog
                                final FileTransferDialog fileTransferDialog = new FileTransferDialog(null,
                                        null, null);
                                incomingFiles.put(auxiliaryControlData.pathName, fileTransferDialog);
                                executor.submit(() -> fileTransferDialog.setVisible(true));
                            }
                            case directory -> {
                                // remoteDirectory is updated even when no file list came with it;
                                // the terminal view is refreshed only when a list is present.
                                remoteDirectory = auxiliaryControlData.pathName;
                                if (auxiliaryControlData.files != null) {
                                    MiviViaTerminal.getInstance().updateDirectory(remoteDirectory,
                                            auxiliaryControlData.files);
                                }
                            }
                            // The error is shown from an executor thread, so this listener
                            // callback returns straight away.
                            case badFile -> executor.submit(() ->
                                    MiviViaTerminal.getInstance().showMessage("Can not fetch remote file [" +
                                            auxiliaryControlData.pathName + "]"));
                            case forbiddenPath -> MiviViaTerminal.getInstance().pathForbidden(auxiliaryControlData.pathName);
                            case shellConfiguration -> shellConfiguration = auxiliaryControlData.shellConfiguration;
                            // An update for a path with no registered dialog is logged as a
                            // warning and dropped.
                            case savingUpdate -> {
                                final FileTransferDialog fileTransferDialog =
                                        incomingFiles.get(auxiliaryControlData.pathName);
                                if(fileTransferDialog != null) {
                                    fileTransferDialog.savingUpdate(auxiliaryControlData.percentDone);
                                }else {
                                    LOG.log(Level.WARNING, "Dropping savingUpdate");
                                }
                            }
                            // Unlike savingUpdate, an unmatched chunking update is dropped without
                            // a log entry.
                            case chunkingUpdate -> {
                                final FileTransferDialog fileTransferDialog =
                                        incomingFiles.get(auxiliaryControlData.pathName);
                                if (fileTransferDialog != null) {
                                    fileTransferDialog.chunkingUpdate(auxiliaryControlData.pathName,
                                            auxiliaryControlData.chunkedBytes, auxiliaryControlData.totalBytes);
                                }
                            }
                            default -> LOG.log(Level.WARNING, "Unsupported auxiliary command {0}",
                                    auxiliaryControlData.command);
                        }
                    }
                } else {
                    MiviViaTerminal.getInstance().disconnect();
                }
            }
        }
    }

    @Override
    public void messageDeleted(Message message, MessageID messageID, ChangeTarget changeTarget) {
        // unused
    }

    /**
     * Only thing endpoints are handled. Any event from one first cancels a pending timeout, so
     * reconnecting within five minutes keeps the session.
     */
    @Override
    public void endpointConnected(Endpoint endpoint, boolean isConnected, ConnectionType connectionType) {
        // only connections of things are handled
        if(endpoint.isThing()) {
            if(disconnectFuture != null && !disconnectFuture.isCancelled()) {
                disconnectFuture.cancel(true);
                disconnectFuture = null;
            }
            if(isConnected) {
                if (!rtsStarted) {
                    // After a 100 ms delay, creates a messaging conversation, stores its ID as
                    // rtsConversationID and invites the endpoint's federation. The subscriber
                    // change that follows then starts the stream.
                    executor.schedule(() -> {
                        MiviViaTerminal.getInstance().receiveByteArrayFromPty(("Creating secure real time stream...\r" + System.lineSeparator()).toCharArray());

                        // create the messaging rts conversation
                        final Conversation conversation =
                                ws.createConversation(ConversationType.messaging);
                        rtsConversationID = conversation.getConversationID();
                        // invite the connected federation to the new conversation
                        ws.inviteSubscribersToConversation(rtsConversationID, Collections.singletonList(endpoint.getFederationID()));
                    }, 100, TimeUnit.MILLISECONDS);
                }
            }else{
                // connection timeout if we don't connect again within 5 minutes
                disconnectFuture = executor.schedule(() -> {
                    MiviViaTerminal.getInstance().receiveByteArrayFromPty(("\r" + System.lineSeparator() + "Connection timeout.").toCharArray());
                    disconnectFuture = null;
                    ws.deleteConversation(rtsConversationID);
                    rtsConversationID = null;
                    MiviViaTerminal.getInstance().connect(null);
                    rtsStarted = false;

                    ws.revokeRelationship(endpoint.getFederationID(), false);
                    MiviViaTerminal.getInstance().setRemoteFederationID(null);
                    LOG.log(Level.INFO, "Session with {0} timed out", endpoint.getFederationID());
                }, 5, TimeUnit.MINUTES);
            }
        }
    }

    @Override
    public void endpointBacklogChanged(Endpoint endpoint, boolean inSync, double percentComplete, ConnectionType connectionType) {
        // unused
    }

    @Override
    public void receiveSignet(String phoneNumber, String endpointName, Signet signet) {
        // unused
    }

    /**
     * A request is accepted only when it comes from this device's own federation and from a tty
     * device. Any other requester is outcast and rejected with the outcast reason.
     */
    @Override
    public void requestRelationship(Endpoint endpoint, ConversationID conversationID, TransactionID transactionID) {
        if(endpoint.getFederationID().equals(EndpointFactory.getMyFederationID())
            && DeviceType.tty.equals(endpoint.getDeviceType())) {
            ws.acceptRelationship(endpoint, conversationID, transactionID);
        }else{
            ws.revokeRelationship(endpoint.getFederationID(), true);
            ws.rejectRelationship(endpoint, conversationID, transactionID, Reason.outcast);
        }
    }

    @Override
    public void requestToJoinFederation(Endpoint endpoint, TransactionID transactionID) {
        // unused
    }

    @Override
    public void requestIntroduction(Endpoint requester, List<Endpoint> endpoints, List<FederationID> federationIDs) {
        // unused
    }
}
