package io.miviVia.gui.miviViaTerminal;

import static io.miviVia.TestTty.button;
import static io.miviVia.TestTty.find;
import static io.miviVia.TestTty.onEdt;
import static io.miviVia.TestTty.runOnEdt;
import static io.miviVia.TestTty.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.MiviVia;
import io.miviVia.TestSubscriptions;
import io.miviVia.TestTty;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.FederationID;
import io.miviVia.miviViaShell.TtyFeatures;
import io.miviVia.subscription.ApplicationType;

import java.awt.Window;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J6: after login the main view lists the PTY this TTY is linked to (a PTY service in a child
 * process); choosing it sets the remote federation and success, cancelling does not.
 */
class ConnectionDialogTest {
    @TempDir
    Path ttyHome;
    @TempDir
    Path ptyHome;

    /**
     * The PTY is stopped when this JVM ends: stopping it earlier drops the link, and the TTY then
     * ends the program while the test framework still runs.
     */
    private static Process startPtyUntilExit(Process process) {
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        return process;
    }

    @Test
    void choosingAPtySetsTheRemoteFederationAndCancellingDoesNot() throws Exception {
        int basePort = TestTty.freePort();
        startPtyUntilExit(TestTty.startPty(ptyHome, basePort));
        TestTty.startLoggedIn(ttyHome, basePort);
        TestSubscriptions.subscribe(ApplicationType.MiviViaShell);
        // what the wizard's Finish and the login hand on to: online, then the main view
        new Thread(() -> TtyFeatures.getInstance().onboardingComplete()).start();

        ConnectionDialog mainView = waitForConnectionDialog(null);
        @SuppressWarnings("unchecked")
        JList<Endpoint> list = onEdt(() -> (JList<Endpoint>) find(mainView, JList.class, JList::isShowing));
        waitFor("the PTY to be listed", 30_000, () -> list.getModel().getSize() == 1);
        Endpoint pty = onEdt(() -> list.getModel().getElementAt(0));
        assertTrue(pty.isThing());
        String row = onEdt(() -> ((JLabel) list.getCellRenderer().getListCellRendererComponent(
                list, pty, 0, false, false)).getText());
        assertTrue(row.contains(pty.getEndpointName()) && row.contains(pty.getEndpointID().toString()), row);

        // a second dialog over the main view, cancelled: nothing is chosen
        SwingUtilities.invokeLater(() -> new ConnectionDialog().setVisible(true));
        ConnectionDialog second = waitForConnectionDialog(mainView);
        waitFor("the PTY to be chosen", 10_000, () -> button(second, "OK").isEnabled());
        runOnEdt(() -> button(second, "Cancel").doClick());
        waitFor("the dialog to close", 5_000, () -> !second.isShowing());
        assertFalse(second.success);
        assertNull(remoteFederationID());

        // the main view: choose the PTY and OK
        runOnEdt(() -> {
            list.setSelectedIndex(0);
            button(mainView, "OK").doClick();
        });
        waitFor("the main view to close", 5_000, () -> !mainView.isShowing());
        assertTrue(mainView.success);
        assertEquals(pty.getFederationID(), remoteFederationID());
        assertTrue(onEdt(() -> MiviViaTerminal.getInstance().getTitle()).contains(pty.getFederationID().toString()));
        assertTrue(MiviVia.getInstance().getAllOtherFederationIDs().contains(pty.getFederationID()));
    }


    private static ConnectionDialog waitForConnectionDialog(ConnectionDialog other) throws Exception {
        AtomicReference<ConnectionDialog> found = new AtomicReference<>();
        waitFor("a connection dialog", 30_000, () -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof ConnectionDialog dialog && dialog != other && dialog.isShowing()) {
                    found.set(dialog);
                    return true;
                }
            }
            return false;
        });
        return found.get();
    }

    /** The terminal keeps the chosen remote in a private field; the title shows it too. */
    private static FederationID remoteFederationID() throws Exception {
        Field field = MiviViaTerminal.class.getDeclaredField("federationID");
        field.setAccessible(true);
        return (FederationID) field.get(MiviViaTerminal.getInstance());
    }
}
