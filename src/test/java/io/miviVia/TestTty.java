package io.miviVia;

import io.miviVia.endpoint.SignedEmailAddress;
import io.miviVia.json.JSONObject;
import io.miviVia.gui.miviViaTerminal.MiviViaTerminal;
import io.miviVia.miviViaShell.MiviViaShell;
import io.miviVia.miviViaShell.TtyFeatures;
import io.miviVia.subscription.ApplicationType;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Test code only: starts the program as a TTY in this JVM and a PTY in a child process, each with
 * its home in a temporary folder, and drives Swing from the tests.
 */
public final class TestTty {
    public static final String PASSWORD = "Correct-Horse-42";
    public static final long TIMEOUT = 30_000;

    private TestTty() {
    }

    /** A loopback port p with p and p + 6 (the command line server) free, for -DbasePort. */
    public static int freePort() throws IOException {
        for (int i = 0; i < 50; i++) {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            if (port + 6 < 65536) {
                try (ServerSocket socket = new ServerSocket(port + 6)) {
                    return port;
                } catch (IOException ignored) {
                }
            }
        }
        throw new IOException("no free port");
    }

    /** Starts the program as a TTY whose home is under the given folder. */
    public static MiviViaShell start(Path home, int basePort) {
        System.setProperty("user.home", home.toString());
        System.setProperty("coreURL", "127.0.0.1");
        System.setProperty("basePort", Integer.toString(basePort));
        return MiviViaShell.getInstance();
    }

    /** A signed e-mail address as the stand-in's validation "e-mail" hands it out. */
    public static SignedEmailAddress confirmationCode(String emailAddress) throws IOException {
        MiviVia.getInstance().sendEmailValidationRequest("https://service.example", "test", new HashMap<>(),
                emailAddress, MiviVia.getSystemCurrentTimeMillis(), Locale.getDefault());
        File file = new File(MiviVia.getUserHome(), "emailValidation.json");
        return SignedEmailAddress.fromJSON(new JSONObject(Files.readString(file.toPath(), StandardCharsets.UTF_8)));
    }

    /**
     * Starts the program as a TTY, creates its profile (which logs in) and closes the onboarding
     * wizard that the first start shows, without cancelling it.
     */
    public static MiviViaShell startLoggedIn(Path home, int basePort) throws Exception {
        MiviViaShell shell = start(home, basePort);
        Window wizard = waitForWindow("Create User Profile");
        MiviVia.getInstance().initialize("tester", confirmationCode("tester@example.com"), PASSWORD);
        runOnEdt(wizard::dispose);
        return shell;
    }

    /** The PTY service as a user starts it, in a child process with its own home. */
    public static Process startPty(Path home, int basePort) throws IOException {
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        ProcessBuilder builder = new ProcessBuilder(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", classPath, "-Dpty=true", "-Duser.home=" + home, "-DcoreURL=127.0.0.1",
                "-DbasePort=" + basePort, "io.miviVia.miviViaShell.MiviViaShell");
        builder.redirectErrorStream(true);
        builder.redirectOutput(home.resolve("pty.log").toFile());
        return builder.start();
    }

    /**
     * A PTY child and a logged-in, subscribed TTY in this JVM, connected through the main view's
     * choice of that PTY. Returns the PTY's process.
     */
    public static Process startConnected(Path ttyHome, Path ptyHome, int basePort) throws Exception {
        Process pty = startPty(ptyHome, basePort);
        startLoggedIn(ttyHome, basePort);
        TestSubscriptions.subscribe(ApplicationType.MiviViaShell);
        // what the wizard's Finish and the login hand on to
        new Thread(() -> TtyFeatures.getInstance().onboardingComplete()).start();
        Window connectionDialog = waitForWindow("Connect to a Remote Shell");
        AbstractButton ok = button(connectionDialog, "OK");
        waitFor("the PTY to be listed", TIMEOUT, ok::isEnabled);
        SwingUtilities.invokeLater(ok::doClick);
        waitFor("the stream to connect", TIMEOUT, () -> MiviViaTerminal.getInstance().isConnected());
        return pty;
    }

    public static void runOnEdt(Runnable runnable) throws Exception {
        SwingUtilities.invokeAndWait(runnable);
    }

    public static <T> T onEdt(Callable<T> callable) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(callable.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    /** Lets the event queue run everything queued so far (also what that queues in turn, twice). */
    public static void flushEdt() throws Exception {
        for (int i = 0; i < 3; i++) {
            SwingUtilities.invokeAndWait(() -> {
            });
        }
    }

    /** Waits for a condition, checked on the event thread. */
    public static void waitFor(String what, long timeoutMillis, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            if (onEdt(condition::getAsBoolean)) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out waiting for " + what);
    }

    public static <T extends Window> T waitForWindow(Class<T> type, long timeoutMillis) throws Exception {
        AtomicReference<T> found = new AtomicReference<>();
        waitFor("a visible " + type.getSimpleName(), timeoutMillis, () -> {
            for (Window window : Window.getWindows()) {
                if (type.isInstance(window) && window.isShowing()) {
                    found.set(type.cast(window));
                    return true;
                }
            }
            return false;
        });
        return found.get();
    }

    /** The first showing window whose title contains the text, or null. */
    public static Window findWindow(String titlePart) {
        for (Window window : Window.getWindows()) {
            String title = window instanceof Dialog d ? d.getTitle() : window instanceof Frame f ? f.getTitle() : null;
            if (window.isShowing() && title != null && title.contains(titlePart)) {
                return window;
            }
        }
        return null;
    }

    public static Window waitForWindow(String titlePart) throws Exception {
        waitFor("window " + titlePart, TIMEOUT, () -> findWindow(titlePart) != null);
        return findWindow(titlePart);
    }

    public static boolean isWindowShowing(Class<? extends Window> type) {
        for (Window window : Window.getWindows()) {
            if (type.isInstance(window) && window.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** All components of the type under root, depth first, in child order. */
    public static <T extends Component> List<T> findAll(Container root, Class<T> type) {
        List<T> result = new ArrayList<>();
        collect(root, type, result);
        return result;
    }

    private static <T extends Component> void collect(Component component, Class<T> type, List<T> result) {
        if (type.isInstance(component)) {
            result.add(type.cast(component));
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                collect(child, type, result);
            }
        }
    }

    /** Those shown, from top to bottom of the screen. */
    public static <T extends Component> List<T> findShowingByY(Container root, Class<T> type) {
        List<T> result = new ArrayList<>(findAll(root, type).stream().filter(Component::isShowing).toList());
        result.sort(Comparator.comparingInt(c -> c.getLocationOnScreen().y));
        return result;
    }

    public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> predicate) {
        return findAll(root, type).stream().filter(predicate).findFirst()
                .orElseThrow(() -> new AssertionError("No matching " + type.getSimpleName()));
    }

    public static AbstractButton button(Container root, String text) {
        return find(root, AbstractButton.class, b -> text.equals(b.getText()) && b.isShowing());
    }

    /**
     * Sends a key press, typed and release for one character through the component's own event
     * processing, as a keyboard would after the text has been put in.
     */
    public static void typeKey(Component component, char character) {
        long now = System.currentTimeMillis();
        int code = KeyEvent.getExtendedKeyCodeForChar(character);
        component.dispatchEvent(new KeyEvent(component, KeyEvent.KEY_PRESSED, now, 0, code, character));
        component.dispatchEvent(new KeyEvent(component, KeyEvent.KEY_TYPED, now, 0, KeyEvent.VK_UNDEFINED, character));
        component.dispatchEvent(new KeyEvent(component, KeyEvent.KEY_RELEASED, now, 0, code, character));
    }
}
