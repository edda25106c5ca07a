/*
 * Drives the terminal's login window through TestTty on a logged-in home, first with a wrong
 * password, then with a second password prompt opened over it, then with the right password after
 * the e-mail signing key is deleted, which opens the re-validation window. There the test drops an
 * unreadable file on the code area, pastes the stored validation JSON from the clipboard, and
 * waits for the subscription window. FileDrop builds the drop event and supplies its data itself,
 * so the text area's drop handling runs without a real drag.
 */
package io.miviVia.gui.miviViaTerminal;

import io.miviVia.MiviVia;
import io.miviVia.TestTty;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Login (J2) and e-mail re-validation (J3): a wrong password says so; the right one, once the
 * profile's e-mail signature no longer checks, asks for a new code, and the pasted code goes on
 * to the subscription gate.
 */
class LoginTest {
    /**
     * Static, so the one temporary home passed to TestTty.startLoggedIn is shared by the whole
     * class.
     */
    @TempDir
    static Path home;

    @Test
    void badPasswordThenReValidationThenSubscriptionGate() throws Exception {
        TestTty.startLoggedIn(home, TestTty.freePort());
        // Started on its own thread so the test thread stays free to find and drive the window
        // while showLogin runs.
        new Thread(() -> MiviViaTerminal.getInstance().showLogin()).start();
        Window login = TestTty.waitForWindow("Enter Password");
        JPasswordField password = TestTty.find(login, JPasswordField.class, f -> true);

        // Text is set and the button clicked on the event thread, and invokeAndWait returns only
        // after the click has been handled there.
        SwingUtilities.invokeAndWait(() -> {
            password.setText("not-the-password");
            TestTty.button(login, "Login").doClick();
        });
        // The failure shows only as a label's text, so the test polls every label in the login
        // window until one reads exactly Bad password.
        TestTty.waitFor("Bad password", TestTty.TIMEOUT, 
                () -> TestTty.findAll(login, JLabel.class).stream().anyMatch(l -> "Bad password".equals(l.getText())));

        // a password prompt over it has a Login button of its own, which runs its own check only
        new Thread(() -> MiviViaTerminal.getInstance().promptUserForPassword()).start();
        // Leaving out the first login window finds the second Enter Password dialog; a Supplier
        // lets waitFor scan the open windows again on each poll.
        Supplier<Window> promptWindow = () -> Arrays.stream(Window.getWindows()).filter(w -> w != login
                && w.isShowing() && w instanceof Dialog d && "Enter Password".equals(d.getTitle())).findFirst().orElse(null);
        TestTty.waitFor("the password prompt", TestTty.TIMEOUT, () -> promptWindow.get() != null);
        Window prompt = promptWindow.get();
        AbstractButton promptLogin = TestTty.onEdt(() -> TestTty.button(prompt, "Login"));
        assertNotSame(TestTty.onEdt(() -> TestTty.button(login, "Login")), promptLogin);
        // A different button with exactly one listener means a click there runs the prompt's own
        // check and not the login window's.
        assertEquals(1, promptLogin.getActionListeners().length);
        SwingUtilities.invokeAndWait(() -> TestTty.button(prompt, "OK").doClick());

        // A new signing key makes the stored signature fail, as when the service asks again.
        File signingKey = new File(MiviVia.getUserHome(), "miviVia.emailSigningKey");
        // delete returns false when the file is absent, so this also checks that the key file
        // existed in the user home.
        assertTrue(signingKey.delete());
        SwingUtilities.invokeAndWait(() -> {
            password.setText(TestTty.PASSWORD);
            TestTty.button(login, "Login").doClick();
        });
        Window reValidate = TestTty.waitForWindow("Re-Validate: tester@example.com");
        JTextArea code = TestTty.find(reValidate, JTextArea.class, a -> true);
        // The code area's text starting with Check your email marks that the validation request
        // has gone out.
        TestTty.waitFor("validation requested", TestTty.TIMEOUT, () -> code.getText().startsWith("Check your email"));
        // a dropped file that cannot be read ends the accepted drop as failed
        FileDrop drop = TestTty.onEdt(() -> new FileDrop(code, new File(home.toFile(), "missing.png")));
        TestTty.runOnEdt(() -> code.getDropTarget().drop(drop));
        // Boolean.FALSE rather than null means the target did end the drop, either through
        // dropComplete(false) or through rejectDrop before any accept.
        assertEquals(Boolean.FALSE, drop.completed);
        String json = Files.readString(new File(MiviVia.getUserHome(), "emailValidation.json").toPath());
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(json), null);
        // The text area's own paste action reads the clipboard that was just set.
        SwingUtilities.invokeAndWait(() -> code.getActionMap().get("paste-from-clipboard")
                .actionPerformed(new ActionEvent(code, ActionEvent.ACTION_PERFORMED, "paste")));

        TestTty.waitForWindow("Subscription Required");
        // Reaching the subscription window is not enough; the endpoint must also report its e-mail
        // as valid.
        assertTrue(MiviVia.getInstance().getMyEndpoint().isEmailValid());
    }

    /** A dropped file list, held to the toolkit's rule that an accepted drop cannot be rejected. */
    private static final class FileDrop extends DropTargetDropEvent implements Transferable {
        /**
         * The one file returned by getTransferData, whatever flavor is asked for.
         */
        private final File file;
        /**
         * Set by acceptDrop; once it is true, rejectDrop throws, as the toolkit does for an
         * accepted drop.
         */
        private boolean accepted;
        /**
         * Null until the target ends the drop; then it holds the flag from dropComplete, or false
         * from a rejectDrop made before acceptance.
         */
        Boolean completed;

        FileDrop(Component target, File file) {
            // Built on the target's own drop context at point 0,0, with copy as both the drop
            // action and the source actions.
            super(target.getDropTarget().getDropTargetContext(), new Point(), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY);
            this.file = file;
        }

        @Override
        public Transferable getTransferable() {
            // Returning itself makes the event its own transferable, so one object carries the
            // file.
            return this;
        }

        public DataFlavor[] getTransferDataFlavors() {
            // Offers only the Java file list flavor, the flavor a dropped list of files uses.
            return new DataFlavor[]{DataFlavor.javaFileListFlavor};
        }

        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return DataFlavor.javaFileListFlavor.equals(flavor);
        }

        public Object getTransferData(DataFlavor flavor) {
            return List.of(file);
        }

        @Override
        public void acceptDrop(int dropAction) {
            accepted = true;
        }

        @Override
        public void rejectDrop() {
            if (accepted) {
                throw new InvalidDnDOperationException("invalid rejectDrop()");
            }
            completed = false;
        }

        @Override
        public void dropComplete(boolean success) {
            // A later dropComplete overwrites a false set earlier by rejectDrop.
            completed = success;
        }
    }
}
