package io.miviVia.gui.wizard;

import static io.miviVia.TestTty.button;
import static io.miviVia.TestTty.findShowingByY;
import static io.miviVia.TestTty.flushEdt;
import static io.miviVia.TestTty.isWindowShowing;
import static io.miviVia.TestTty.onEdt;
import static io.miviVia.TestTty.runOnEdt;
import static io.miviVia.TestTty.typeKey;
import static io.miviVia.TestTty.waitFor;
import static io.miviVia.TestTty.waitForWindow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.MiviVia;
import io.miviVia.TestSubscriptions;
import io.miviVia.gui.miviViaTerminal.MiviViaTerminal;
import io.miviVia.gui.miviViaTerminal.Terminal;
import io.miviVia.gui.miviViaTerminal.WaitForSubscriptionDialog;
import io.miviVia.gui.wizard.onboarding.OnboardingWizard;
import io.miviVia.miviViaShell.MiviViaShell;
import io.miviVia.security.PasswordValidationResult;
import io.miviVia.subscription.ApplicationType;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J1 and J4: a TTY started with no profile shows the onboarding wizard; its rules hold, and Finish
 * creates a profile that logs in and goes on to the subscription gate. The gate is left by a
 * subscription (put in by the test), since closing it unsubscribed would end the JVM.
 */
class OnboardingWizardTest {
    @TempDir
    static Path home;

    @Test
    void onboardingCreatesAProfileThatLogsIn() throws Exception {
        System.setProperty("user.home", home.toString());
        // The window as the start builds it is set up when it is returned: holding the lock that
        // its getInstance takes keeps any setup left to another thread from running meanwhile.
        synchronized (MiviViaTerminal.class) {
            MiviViaShell.getInstance();
            MiviViaTerminal.getInstance(80, 24, 4096, true);
            Terminal terminal = Terminal.getInstance();
            assertTrue(List.of(terminal.getListeners(MouseListener.class)).contains(terminal));
            assertNotEquals(0, terminal.getPreferredSize().width);
        }
        OnboardingWizard wizard = waitForWindow(OnboardingWizard.class, 30_000);
        waitFor("the user page", 10_000, () -> findShowingByY(wizard, JTextField.class).size() == 3);

        // UserProfile: fields from top to bottom are user name, e-mail, confirmation
        List<JTextField> fields = onEdt(() -> findShowingByY(wizard, JTextField.class));
        JTextField userName = fields.get(0), email = fields.get(1), confirmEmail = fields.get(2);
        JTextArea codeArea = onEdt(() -> findShowingByY(wizard, JTextArea.class).get(0));

        type(userName, "al");
        assertFalse(onEdt(email::isEnabled), "a 2-character name keeps the e-mail fields closed");
        type(userName, "i");
        assertTrue(onEdt(email::isEnabled), "a 3-character name opens them");
        type(email, "ali@example.com");
        type(confirmEmail, "ali@example.con");
        assertFalse(onEdt(() -> button(wizard, "Request Confirmation Code").isEnabled()));
        assertEquals(Color.RED, onEdt(confirmEmail::getForeground));
        runOnEdt(() -> confirmEmail.setText(""));
        type(confirmEmail, "ali@example.com");
        assertTrue(onEdt(() -> button(wizard, "Request Confirmation Code").isEnabled()));
        assertNotEquals(Color.RED, onEdt(confirmEmail::getForeground));
        assertFalse(onEdt(() -> button(wizard, "Next >").isEnabled()));

        runOnEdt(() -> button(wizard, "Request Confirmation Code").doClick());
        File code = new File(MiviVia.getUserHome(), "emailValidation.json");
        waitFor("the confirmation code", 10_000, code::isFile);

        paste(codeArea, "{\"emailAddress\":\"ali@example.com\",\"signature\":\"forged\"}");
        assertTrue(onEdt(codeArea::getText).contains("invalid"));
        assertFalse(onEdt(() -> button(wizard, "Next >").isEnabled()));
        paste(codeArea, Files.readString(code.toPath()));
        assertTrue(onEdt(codeArea::getText).contains("Signature is valid"));
        assertTrue(onEdt(() -> button(wizard, "Next >").isEnabled()));

        // CreatePassword
        runOnEdt(() -> button(wizard, "Next >").doClick());
        waitFor("the password page", 10_000, () -> findShowingByY(wizard, JPasswordField.class).size() == 2);
        List<JPasswordField> passwords = onEdt(() -> findShowingByY(wizard, JPasswordField.class));
        type(passwords.get(0), "Correct-Horse-42");
        type(passwords.get(1), "Correct-Horse-43");
        assertFalse(onEdt(() -> button(wizard, "Finish").isEnabled()), "mismatched confirmation keeps Finish off");
        assertEquals(Color.RED, onEdt(() -> passwords.get(1).getForeground()));
        assertFalse(MiviVia.getInstance().isInitialized());
        runOnEdt(() -> passwords.get(1).setText(""));
        type(passwords.get(1), "Correct-Horse-42");
        assertTrue(onEdt(() -> button(wizard, "Finish").isEnabled()));

        runOnEdt(() -> button(wizard, "Finish").doClick());
        waitForWindow(WaitForSubscriptionDialog.class, 30_000);
        assertFalse(isWindowShowing(OnboardingWizard.class));
        MiviVia ws = MiviVia.getInstance();
        assertTrue(ws.isInitialized());
        assertTrue(ws.isLoggedIn());
        assertEquals("ali", ws.getMyEndpoint().getEndpointName());
        assertEquals("ali@example.com", ws.getSignedEmailAddress().emailAddress);
        assertEquals(PasswordValidationResult.badPassword, ws.validatePassword("Correct-Horse-43"));
        assertEquals(PasswordValidationResult.pass, ws.validatePassword("Correct-Horse-42"));

        // the wait dialog polls: once subscribed it closes by itself, and the program goes on
        TestSubscriptions.subscribe(ApplicationType.MiviViaShell);
        waitFor("the wait dialog to close itself", 10_000, () -> !isWindowShowing(WaitForSubscriptionDialog.class));
    }

    /**
     * Types the text key by key, as the keyboard would, and lets the pages' deferred checks run.
     */
    private static void type(JTextComponent field, String text) throws Exception {
        runOnEdt(() -> {
            for (char c : text.toCharArray()) {
                typeKey(field, c);
            }
        });
        flushEdt();
    }

    /**
     * Puts the text on the clipboard and presses Ctrl+V in the area.
     */
    private static void paste(JTextArea area, String text) throws Exception {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
        runOnEdt(() -> area.dispatchEvent(new KeyEvent(area, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_V, KeyEvent.CHAR_UNDEFINED)));
        flushEdt();
    }
}
