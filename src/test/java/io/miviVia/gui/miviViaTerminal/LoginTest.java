package io.miviVia.gui.miviViaTerminal;

import io.miviVia.MiviVia;
import io.miviVia.TestTty;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Login (J2) and e-mail re-validation (J3): a wrong password says so; the right one, once the
 * profile's e-mail signature no longer checks, asks for a new code, and the pasted code goes on
 * to the subscription gate.
 */
class LoginTest {
    @TempDir
    static Path home;

    @Test
    void badPasswordThenReValidationThenSubscriptionGate() throws Exception {
        TestTty.startLoggedIn(home, TestTty.freePort());
        new Thread(() -> MiviViaTerminal.getInstance().showLogin()).start();
        Window login = TestTty.waitForWindow("Enter Password");
        JPasswordField password = TestTty.find(login, JPasswordField.class, f -> true);

        SwingUtilities.invokeAndWait(() -> {
            password.setText("not-the-password");
            TestTty.button(login, "Login").doClick();
        });
        TestTty.waitFor("Bad password", TestTty.TIMEOUT, 
                () -> TestTty.findAll(login, JLabel.class).stream().anyMatch(l -> "Bad password".equals(l.getText())));

        // A new signing key makes the stored signature fail, as when the service asks again.
        File signingKey = new File(MiviVia.getUserHome(), "miviVia.emailSigningKey");
        assertTrue(signingKey.delete());
        SwingUtilities.invokeAndWait(() -> {
            password.setText(TestTty.PASSWORD);
            TestTty.button(login, "Login").doClick();
        });
        Window reValidate = TestTty.waitForWindow("Re-Validate: tester@example.com");
        JTextArea code = TestTty.find(reValidate, JTextArea.class, a -> true);
        TestTty.waitFor("validation requested", TestTty.TIMEOUT, () -> code.getText().startsWith("Check your email"));
        String json = Files.readString(new File(MiviVia.getUserHome(), "emailValidation.json").toPath());
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(json), null);
        SwingUtilities.invokeAndWait(() -> code.getActionMap().get("paste-from-clipboard")
                .actionPerformed(new ActionEvent(code, ActionEvent.ACTION_PERFORMED, "paste")));

        TestTty.waitForWindow("Subscription Required");
        assertTrue(MiviVia.getInstance().getMyEndpoint().isEmailValid());
    }
}
