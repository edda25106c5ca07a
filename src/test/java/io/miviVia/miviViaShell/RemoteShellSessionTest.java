package io.miviVia.miviViaShell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.MiviVia;
import io.miviVia.TestTty;
import io.miviVia.content.ChunkCreationListener;
import io.miviVia.content.RootChunkID;
import io.miviVia.content.UpdateFailureReason;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.FederationID;
import io.miviVia.fileSystem.FileUtils;
import io.miviVia.gui.miviViaTerminal.FileTransferDialog;
import io.miviVia.gui.miviViaTerminal.MiviViaTerminal;
import io.miviVia.gui.miviViaTerminal.Terminal;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J7, J8, J9 and J14 end to end: a PTY service as a child process, the TTY in this JVM. After
 * login and the connection choice, what is typed into the terminal runs in the PTY's shell and its
 * output is drawn by the terminal emulator; files go both ways; `exit` in the shell ends the
 * session and the program.
 */
class RemoteShellSessionTest {

    @TempDir
    Path ttyHome;
    @TempDir
    Path ptyHome;

    private Process ptyProcess;

    @AfterEach
    void stopPty() throws Exception {
        if (ptyProcess != null) {
            ptyProcess.destroy();
            ptyProcess.waitFor();
        }
    }


    /** The emulator's screen as text: the character is in the low 16 bits of each cell. */
    private static String screen() {
        try {
            Field field = Terminal.class.getDeclaredField("terminalEmulator");
            field.setAccessible(true);
            Object emulator = field.get(Terminal.getInstance());
            if (emulator == null) {
                return "";
            }
            int[] cells = (int[]) emulator.getClass().getMethod("getScreen", int.class).invoke(emulator, 0);
            StringBuilder sb = new StringBuilder();
            for (int cell : cells) {
                sb.append((char) (cell & 0xFFFF));
            }
            return sb.toString();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The PTY's command line server answers a command. */
    private static String cli(int port, String command, String until) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(10_000);
            OutputStream out = socket.getOutputStream();
            out.write((command + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                sb.append(line).append('\n');
                if (line.contains(until)) {
                    break;
                }
            }
            return sb.toString();
        }
    }

    private static byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        new Random(n).nextBytes(bytes);
        return bytes;
    }

    private static boolean sameContent(Path path, byte[] expected) {
        try {
            return Files.isRegularFile(path) && Files.size(path) == expected.length
                    && Arrays.equals(Files.readAllBytes(path), expected);
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    @SuppressWarnings("removal")
    void typedTextRunsInTheRemoteShellAndExitEndsTheSession() throws Exception {
        int basePort = TestTty.freePort(); // the PTY's CLI is at basePort + 6
        ptyProcess = TestTty.startConnected(ttyHome, ptyHome, basePort);
        TestTty.waitFor("the welcome", TestTty.TIMEOUT, () -> screen().contains("Welcome to MiviVia Shell!"));

        MiviViaTerminal.getInstance().sendToPty("echo hi$((1+2))\r");
        TestTty.waitFor("the shell's output on the screen", TestTty.TIMEOUT, () -> screen().contains("hi3"));

        // Get File: a file of the PTY's home lands in the TTY's Downloads folder
        byte[] remote = randomBytes(700_000);
        Files.write(ptyHome.resolve("remote.bin"), remote);
        MiviViaTerminal.getInstance().sendGetFileToPTY(ptyHome.resolve("remote.bin").toString());
        Path downloaded = ttyHome.resolve("Downloads").resolve("remote.bin");
        TestTty.waitFor("the file from the PTY", TestTty.TIMEOUT, () -> sameContent(downloaded, remote));

        // Send File: a local file lands in the PTY's home
        byte[] local = randomBytes(500_000);
        Path localFile = Files.write(ttyHome.resolve("local.bin"), local);
        MiviViaTerminal.getInstance().sendFileToPTY(localFile.toFile());
        TestTty.waitFor("the file at the PTY", TestTty.TIMEOUT, () -> sameContent(ptyHome.resolve("local.bin"), local));

        // the PTY's statistics count the connection and the files
        TestTty.waitFor("the PTY's statistics", TestTty.TIMEOUT, () -> {
            try {
                String statistics = cli(basePort + 6, "sst", "connections");
                return statistics.contains("\"connections\": 1") && statistics.contains("\"filesSent\": 1")
                        && statistics.contains("\"filesReceived\": 1");
            } catch (Exception e) {
                return false;
            }
        });

        // Cancel pressed while the file is still being chunked: the star drop is withdrawn as soon
        // as it is made, so the file does not reach the PTY
        MiviVia ws = MiviVia.getInstance();
        FederationID ptyFederationID = ws.getAllOtherEndpointIDs().stream().map(ws::getEndpoint)
                .filter(Endpoint::isThing).findFirst().orElseThrow().getFederationID();
        Path cancelled = Files.write(ttyHome.resolve("cancelled.bin"), randomBytes(10_000_000));
        FileTransferDialog sending = TestTty.onEdt(() -> {
            FileTransferDialog dialog = new FileTransferDialog(null, cancelled.toFile(), ptyFederationID);
            TestTty.find(dialog, JButton.class, b -> "Cancel Transfer".equals(b.getText())).doClick(0);
            return dialog;
        });
        Field sendConversationID = FileTransferDialog.class.getDeclaredField("sendConversationID");
        sendConversationID.setAccessible(true);
        AtomicReference<?> starDrop = (AtomicReference<?>) sendConversationID.get(sending);
        TestTty.waitFor("the star drop made", TestTty.TIMEOUT, () -> starDrop.get() != null);
        TestTty.waitFor("the star drop withdrawn", TestTty.TIMEOUT,
                () -> ws.getConversation((ConversationID) starDrop.get()) == null);
        assertFalse(Files.exists(ptyHome.resolve("cancelled.bin")));

        // a received star drop whose name leaves the download folder is refused
        ConversationID outside = MiviVia.getInstance().createStarDrop(List.of(),
                List.of(FileUtils.createContentDescriptor(localFile.toString(), "../outside.bin", "")),
                new ChunkCreationListener() {
                    public void chunkCreated(String f, RootChunkID r, long n, long o, long size) {
                    }

                    public void chunkCreationComplete(RootChunkID r, long total) {
                    }

                    public void chunkCreationFailed(RootChunkID r) {
                    }

                    public void updateFailed(UpdateFailureReason reason) {
                    }
                }).getConversationID();
        FileTransferDialog refused = TestTty.onEdt(() -> new FileTransferDialog(outside, null, null));
        TestTty.find(refused, JLabel.class, l -> "Invalid file name".equals(l.getText()));
        assertFalse(Files.exists(ttyHome.resolve("outside.bin")));

        // exit in the shell: the PTY deletes the conversation and the TTY ends the program. The
        // exit is caught here so the test JVM lives on.
        AtomicInteger exitStatus = new AtomicInteger(-1);
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus.compareAndSet(-1, status);
                throw new SecurityException("exit caught by the test");
            }
        });
        try {
            MiviViaTerminal.getInstance().sendToPty("exit\r");
            TestTty.waitFor("the program to exit", TestTty.TIMEOUT, () -> exitStatus.get() != -1);
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals(0, exitStatus.get());
        assertTrue(ptyProcess.isAlive(), "the PTY service outlives the session");
    }
}
