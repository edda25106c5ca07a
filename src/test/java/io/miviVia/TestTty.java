package io.miviVia;

import io.miviVia.endpoint.SignedEmailAddress;
import io.miviVia.json.JSONObject;
import io.miviVia.miviViaShell.MiviViaShell;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Test code only: starts the program in TTY mode in this JVM with its home in a temporary folder,
 * and finds and drives Swing components.
 */
public final class TestTty {
    public static final String PASSWORD = "Correct-Horse-42";

    private TestTty() {
    }

    /** Free loopback port, for -DbasePort. */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts the program as a TTY whose home is under the given folder. */
    public static MiviViaShell start(Path home, int basePort) {
        System.setProperty("user.home", home.toString());
        System.setProperty("coreURL", "127.0.0.1");
        System.setProperty("basePort", Integer.toString(basePort));
        System.setProperty("port", Integer.toString(basePort + 6));
        return MiviViaShell.getInstance();
    }

    /** A signed e-mail address as the stand-in's validation "e-mail" hands it out. */
    public static SignedEmailAddress confirmationCode(String emailAddress) throws IOException {
        MiviVia ws = MiviVia.getInstance();
        ws.sendEmailValidationRequest("https://service.example", "test", new HashMap<>(), emailAddress,
                MiviVia.getSystemCurrentTimeMillis(), Locale.getDefault());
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
        SwingUtilities.invokeAndWait(wizard::dispose);
        return shell;
    }

    public static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(30);
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            TimeUnit.MILLISECONDS.sleep(50);
        }
    }

    /** The first showing window whose title contains the text. */
    public static Window findWindow(String titlePart) {
        for (Window window : Window.getWindows()) {
            String title = window instanceof java.awt.Dialog d ? d.getTitle()
                    : window instanceof java.awt.Frame f ? f.getTitle() : null;
            if (window.isShowing() && title != null && title.contains(titlePart)) {
                return window;
            }
        }
        return null;
    }

    public static Window waitForWindow(String titlePart) throws InterruptedException {
        waitFor(() -> findWindow(titlePart) != null, "window " + titlePart);
        return findWindow(titlePart);
    }

    /** The first component under root of that type that matches. */
    public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        for (Component component : root.getComponents()) {
            if (type.isInstance(component) && test.test(type.cast(component))) {
                return type.cast(component);
            }
            if (component instanceof Container container) {
                T found = find(container, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static AbstractButton button(Container root, String text) {
        return find(root, AbstractButton.class, b -> text.equals(b.getText()));
    }
}
