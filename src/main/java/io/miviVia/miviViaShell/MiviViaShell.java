/*
 * Starts a command-line MiviVia endpoint in one of two modes chosen by the boolean system property
 * "pty": a PTY mode that registers as a thing, or the default TTY mode that registers as a human
 * and requires a subscription. The private constructor, reached only through the holder class,
 * builds the MiviVia instance with an adapter whose answers depend on the mode, then registers a
 * shutdown hook and starts the matching feature singleton. goOnline clears messaging
 * conversations, revokes non-replicator relationships, sets policies and starts periodic network
 * re-evaluation and, when enabled, a localhost socket server that runs one shell per connection.
 * The volatile keepRunning flag is shared by every loop, and shutdown clears it once before
 * closing sockets, the executor and MiviVia in that order.
 */
package io.miviVia.miviViaShell;

import io.miviVia.OSAdapter;
import io.miviVia.MiviVia;
import io.miviVia.cli.Shell;
import io.miviVia.cli.ShellFactory;
import io.miviVia.common.SoftwareDistribution;
import io.miviVia.conversation.ConversationID;
import io.miviVia.conversation.ConversationType;
import io.miviVia.endpoint.DeviceType;
import io.miviVia.endpoint.EndpointFeature;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.endpoint.FederationID;
import io.miviVia.gui.miviViaTerminal.MiviViaTerminal;
import io.miviVia.networking.NavigatorPolicy;
import io.miviVia.subscription.ApplicationType;
import io.miviVia.utils.ThreadFactoryWithNamePrefix;
import io.miviVia.vortex.agents.DecisionPolicy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * MiviViaShell entry point.
 */
public class MiviViaShell {
    private static final Logger LOG = Logger.getLogger(MiviViaShell.class.getSimpleName());
    private static final String PTY_KEY = "pty";
    private static final String ADMIN_KEY = "admin";
    private static final String TTY_KEY = "tty";
    private static final String ENABLE_CLI_KEY = "cli";
    private static final String BASE_CLI_PORT = "port";
    static final String HOST_NAME = "hostName";

    /**
     * Read by the login poll, the CLI accept loop and goOnline on other threads, so volatile lets
     * them see shutdown clear it.
     */
    private volatile boolean keepRunning = true;
    private MiviViaTerminal miviViaTerminal;

    private final boolean isPTY;
    private final boolean isTTY;
    static String applicationVersion;
    static boolean developmentMode = false;
    /**
     * Copy-on-write so shutdown can iterate and close sockets while shell threads remove their own
     * socket in their finally blocks.
     */
    private final CopyOnWriteArrayList<Socket> shellSockets = new CopyOnWriteArrayList<>();
    private final MiviVia ws;

    static boolean getDevelopmentMode() {
        // Forces the properties asset to load, because developmentMode keeps its default false
        // until getApplicationVersion has read it.
        getApplicationVersion();
        return developmentMode;
    }

    static String getApplicationVersion() {
        // Loads lazily; if the asset is missing or reading fails, the version stays null and the
        // next call tries again.
        if (applicationVersion == null) {
            try (InputStream is = MiviVia.getAsset("applicationVersion.properties")) {
                if (is != null) {
                    Properties p = new Properties();
                    p.load(is);
                    applicationVersion = p.getProperty("version", "0.0.000");
                    developmentMode = Boolean.parseBoolean(p.getProperty("developmentMode", "false"));
                    LOG.log(Level.INFO, "Application Version Is -> " + applicationVersion);
                }
            } catch (IOException e) {
            }
        }
        return applicationVersion;
    }

    /**
     * One pool serves the CLI accept loop, one long-running task per attached shell and the
     * network monitor, sized at twice the processor count.
     */
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors() * 2, new ThreadFactoryWithNamePrefix("MiviViaShell Tasks"));
    private ServerSocket serverSocket;
    private static List<String> oldEmailAddresses = null;

    /**
     * The holder class is initialised on first use of getInstance, so the instance and everything
     * init starts are created once and only when first needed.
     */
    private static class SingletonHelper {
        private static final MiviViaShell INSTANCE = new MiviViaShell();
    }

    /**
     * Access singleton
     *
     * @return MiviViaShell instance
     */
    public static MiviViaShell getInstance() {
        return SingletonHelper.INSTANCE;
    }

    private MiviViaShell() {
        // Boolean.getBoolean reads the system property, so only -Dpty=true selects PTY mode; isTTY
        // is always its opposite.
        this.isPTY = Boolean.getBoolean(PTY_KEY);

        if (isPTY) {
            this.isTTY = false;
            LOG.log(Level.INFO, "Operating in PTY mode");
        } else {
            this.isTTY = true;
            LOG.log(Level.INFO, "Operating in TTY mode");
        }

        ws = MiviVia.getInstance(new OSAdapter() {
            @Override
            public File getUserHome() {
                // Each mode keeps its own data directory under the user's home, so a TTY and a PTY
                // instance on one machine do not share state.
                return new File(System.getProperty("user.home"), isTTY ? "miviViaShellTTY" : "miviViaShellPTY");
            }

            @Override
            public EndpointType getEndpointType() {
                return isTTY ? EndpointType.human : EndpointType.thing;
            }

            @Override
            public String getCoreURL() {
                return System.getProperty("coreURL", developmentMode ? "dev-server.example" : "core-server.example");
            }

            @Override
            public void exit() {
                System.exit(0);
            }

            @Override
            public List<EndpointFeature> getEndpointFeatures() {
                return new ArrayList<>();
            }

            @Override
            public void mandatorySoftwareUpdateRequired() {
                LOG.log(Level.SEVERE, "Mandatory software update is required!!!");
            }

            @Override
            public String getDefaultDeviceDescription() {
                return isTTY ? "MiviVia Secure Shell Terminal" : "MiviVia Secure Shell PTY";
            }

            @Override
            public DeviceType getDeviceType() {
                return isPTY ? DeviceType.pty : DeviceType.tty;
            }

            @Override
            public SoftwareDistribution getSoftwareDistribution() {
                return SoftwareDistribution.miviViaDefault;
            }

            @Override
            public int getBasePort() {
                return Integer.getInteger("basePort", 42460);
            }

            @Override
            public ApplicationType getApplicationType() {
                return ApplicationType.MiviViaShell;
            }

            @Override
            public boolean isSubscriptionRequired() {
                // Only TTY mode needs a subscription; PTY endpoints run without one.
                return isTTY;
            }

            @Override
            public void reValidateEmail(List<String> oldEmailAddresses) {
                // Kept in a static field that getOldEmailAddresses returns; it is null until
                // MiviVia calls this method.
                MiviViaShell.oldEmailAddresses = oldEmailAddresses;
                LOG.log(Level.INFO, "Email revalidation required");
            }
        });
        init();
    }

    public List<String> getOldEmailAddresses() {
        return oldEmailAddresses;
    }

    private void init() {
        getApplicationVersion();
        LOG.log(Level.INFO, "MiviViaShell core connection [{0}]", MiviVia.getCoreURL());
        // The hook calls shutdown, which exit also reaches through System.exit, so the keepRunning
        // guard in shutdown keeps the work from running twice.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            LOG.log(Level.INFO, "System Shutting Down");
            shutdown();
        }));
        ws.setLogLevel(Level.INFO);
        if (isPTY) {
            PtyFeatures.getInstance();  // start PTY service
        } else {
            TtyFeatures.getInstance();  // start TTY
        }
    }

    public ConversationID getRTSConversationID() {
        return TtyFeatures.getInstance().rtsConversationID;
    }

    public String getRemoteDirectory() {
        return TtyFeatures.getInstance().getRemoteDirectory();
    }

    void waitForLoginToComplete() {
        // Polls every 50 ms and also stops once shutdown clears keepRunning, so a shutdown before
        // login does not leave callers waiting forever; an interrupt is rethrown unchecked.
        while (!ws.isLoggedIn() && keepRunning) try {
            TimeUnit.MILLISECONDS.sleep(50);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Clears messaging conversations, revokes relationships, sets the policies
     * and starts the network monitor and, if enabled, the CLI server.
     */
    public void goOnline() {
        // After shutdown has begun, nothing is brought online again.
        if (!keepRunning)
            return;

        // PTY mode leaves its messaging conversations while TTY mode deletes them; either way the
        // endpoint starts with none left over.
        if (isPTY) {
            ws.getAllConversationIDsByType(ConversationType.messaging).forEach(ws::leaveConversation);
        } else {
            ws.getAllConversationIDsByType(ConversationType.messaging).forEach(ws::deleteConversation);
        }
        revokeRelationships();
        ws.setConnectionDecisionPolicy(DecisionPolicy.user);
        ws.setConversationDecisionPolicy(DecisionPolicy.user);
        startNetworkMonitor();
        ws.setNavigatorPolicy(NavigatorPolicy.hybrid);

        // The CLI always runs in PTY mode; in TTY mode it needs -Dcli=true.
        if (isPTY || Boolean.getBoolean(ENABLE_CLI_KEY)) {
            startCLIServer();
            // The same commands, one line at a time from the SDK: the remote shell registers
            // itself as the SDK's remote command listener.
            ShellFactory.createRemoteShell("MiviViaShell", isPTY ? PtyFeatures.getInstance() : TtyFeatures.getInstance());
        }
    }

    private void startCLIServer() {
        executor.submit(() ->
        {
            // The loop reuses one server socket across accepts and builds a new one only after an
            // I/O error has closed and nulled it.
            while (keepRunning) {
                try {
                    // The default is the MiviVia base port plus 6, unless -Dport is set.
                    int basePort = Integer.getInteger(BASE_CLI_PORT, MiviVia.getBasePort() + 6);
                    if (serverSocket == null) {
                        serverSocket = new ServerSocket();
                        // Tries up to eight consecutive ports on the loopback address; a failed
                        // bind is swallowed so the next port is tried. With a MiviVia base port of
                        // 42460 and no -Dport, the candidates are 42466 through 42473.
                        for (int i = 0; i < 8; i++) {
                            try {
                                serverSocket.bind(new InetSocketAddress("127.0.0.1", basePort + i));
                                LOG.log(Level.INFO, "CLI started on port {0}", basePort + i);
                            } catch (Exception e) {
                            }
                        }
                        serverSocket.setReuseAddress(true);
                    }
                    // Blocks until a client connects; closing the server socket in shutdown makes
                    // this throw, which ends the loop because keepRunning is then false.
                    Socket socket = serverSocket.accept();
                    socket.setTcpNoDelay(true);
                    LOG.log(Level.INFO, "CLI shell attached {0}", socket.getRemoteSocketAddress());
                    Shell shell = ShellFactory.createSocketShell("MiviViaShell", "Enter ?l to list available commands.", isPTY ? PtyFeatures.getInstance() : TtyFeatures.getInstance(), socket);
                    if (shell != null) {
                        // Registered before the shell thread starts so shutdown can close it even
                        // while commandLoop is blocked reading.
                        shellSockets.add(socket);
                        try {
                            // Each shell runs on its own pooled thread so the accept loop can take
                            // the next connection at once.
                            executor.submit(() -> {
                                try {
                                    shell.commandLoop();
                                } catch (Exception ignored) {
                                } finally {
                                    // Removed in finally so a shell that ends by exception no
                                    // longer appears among the sockets shutdown closes.
                                    shellSockets.remove(socket);
                                }

                                if (socket.isConnected()) {
                                    try {
                                        socket.close();
                                    } catch (IOException ignored) {
                                    }
                                }
                                LOG.log(Level.INFO, "CLI shell exit - {0}", socket.getRemoteSocketAddress());
                            }, "CLI Thread - " + socket.getRemoteSocketAddress());
                        } catch (Exception ignored) {
                        }
                        LOG.log(Level.INFO, "CLI shell exit {0}", socket.getRemoteSocketAddress());
                    } else {
                        System.out.println("Failed to create shell");
                    }
                } catch (IOException ex) {
                    // On an I/O error while still running, the socket is discarded and the loop
                    // waits two seconds before binding a fresh one, which keeps a persistent
                    // failure from spinning.
                    if (keepRunning) {
                        if (serverSocket != null) try {
                            serverSocket.close();
                        } catch (Exception ignored) {
                        }
                        serverSocket = null;
                        try {
                            TimeUnit.SECONDS.sleep(2);
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
            }
        });
    }

    private void startNetworkMonitor() {
        // First run after one second, then 30 seconds after each run finishes, so slow
        // re-evaluations never overlap.
        executor.scheduleWithFixedDelay(ws::reEvaluateNetwork, 1, 30, TimeUnit.SECONDS);
    }

    /**
     * Main entry point.
     *
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // Constructing the singleton runs init, which starts the mode's feature service.
        getInstance();
    }

    private void revokeRelationships() {
        List<FederationID> list = ws.getAllOtherFederationIDs();
        List<FederationID> toRemove = new ArrayList<>();
        // Federation IDs of replicators are collected first and removed from the list so that only
        // other relationships are revoked.
        ws.getReplicators().forEach(replicator -> toRemove.add(replicator.getFederationID()));
        list.removeAll(toRemove);     // Don't revoke replicators
        LOG.log(Level.FINER, "RevokeRelationships " + list);
        list.forEach(federationID -> ws.revokeRelationship(federationID, false));
    }

    public synchronized void exit() {
        // System.exit runs the shutdown hook, which calls the synchronized shutdown; calling exit
        // on this thread while holding the lock would block the hook forever, so a separate thread
        // lets this method return and release the lock first.
        new Thread(() -> System.exit(0)).start();
    }

    /**
     * Shutdown MiviVia processes.
     */
    public synchronized void shutdown() {
        // Only the first call does any work, whether it comes from the shutdown hook or a direct
        // call.
        if (keepRunning) {
            keepRunning = false;
            LOG.log(Level.INFO, "clear keepRunning");
            // Revoking needs a live, logged-in MiviVia, so it runs before the features and ws
            // are shut down.
            if (ws.isLoggedIn())
                revokeRelationships();
            LOG.log(Level.INFO, "revoked relationships");
            if (isPTY) {
                LOG.log(Level.INFO, "Shutting down PTY");
                PtyFeatures.getInstance().shutdown();
            } else {
                LOG.log(Level.INFO, "Shutting down TTY");
                TtyFeatures.getInstance().shutdown();
            }
            // Closing the server socket wakes the blocked accept; nulling it stops a late error
            // path from closing it again.
            if (serverSocket != null) {
                LOG.log(Level.INFO, "Closing CLI");
                try {
                    serverSocket.close();
                } catch (IOException e) {
                }
                serverSocket = null;
            }
            LOG.log(Level.INFO, "Shutdown shells");
            // Closing each socket ends the blocked shell loop, whose finally then removes it from
            // the list.
            shellSockets.forEach(socket -> {
                try {
                    socket.close();
                } catch (Exception ignored) {
                }
            });

            LOG.log(Level.INFO, "Shutdown executor services");
            // shutdownNow interrupts the accept task, shell tasks and network monitor; MiviVia is
            // shut down last, after nothing here still calls it.
            executor.shutdownNow();
            LOG.log(Level.INFO, "Shutdown MiviVia");
            ws.shutdown();
        }
    }
}
