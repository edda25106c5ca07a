package io.miviVia.otp;

import io.miviVia.TestSubscriptions;
import io.miviVia.TestTty;
import io.miviVia.gui.miviViaTerminal.MiviViaTerminal;
import io.miviVia.miviViaShell.TtyFeatures;
import io.miviVia.subscription.ApplicationType;
import io.miviVia.subscription.SubscriptionFeature;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;

import javax.crypto.spec.SecretKeySpec;
import javax.swing.ImageIcon;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Two-factor authentication (J5): the TOTP arithmetic and the setup and authenticate screens of a
 * logged-in TTY whose two-factor feature a test subscription switches on.
 */
class OneTimePasswordGeneratorTest {
    @TempDir
    static Path home;

    @BeforeAll
    static void startTty() throws Exception {
        TestTty.startLoggedIn(home, TestTty.freePort());
    }

    @Test
    void rfc6238Sha1VectorsAndUnknownAlgorithm() throws Exception {
        OneTimePasswordGenerator generator = new OneTimePasswordGenerator(Duration.ofSeconds(30), 8);
        Key key = new SecretKeySpec("12345678901234567890".getBytes(StandardCharsets.US_ASCII), "RAW");
        long[] times = {59L, 1111111109L, 1111111111L, 1234567890L, 2000000000L, 20000000000L};
        int[] expected = {94287082, 7081804, 14050471, 89005924, 69279037, 65353130};
        for (int i = 0; i < times.length; i++) {
            assertEquals(expected[i], generator.generateOneTimePassword(key, Instant.ofEpochSecond(times[i])));
        }
        HmacPasswordGenerator sixDigits = new HmacPasswordGenerator(6, "HmacSHA1");
        assertEquals("081804", sixDigits.formatOneTimePassword(81804, java.util.Locale.ROOT));
        assertThrows(NoSuchAlgorithmException.class, () -> new HmacPasswordGenerator(6, "HmacNothing"));
    }

    @Test
    void setupCommitsTheKeyAndAuthenticateTakesOnlyTheCurrentCode() throws Exception {
        TestSubscriptions.subscribe(ApplicationType.MiviViaShell, SubscriptionFeature.twoFactorAuthentication);
        OneTimePasswordGenerator generator = OneTimePasswordGenerator.getInstance();
        assertFalse(generator.isInitialized());
        new Thread(() -> TtyFeatures.getInstance().onboardingComplete()).start();

        Window setup = TestTty.waitForWindow("Setup Authenticator");
        JLabel qr = TestTty.find(setup, JLabel.class, l -> l.getIcon() instanceof ImageIcon);
        assertNotNull(qr, "QR code shown");
        assertEquals(300, qr.getIcon().getIconWidth());
        generator.generatePasswordString(); // a code checked before Done
        SwingUtilities.invokeAndWait(() -> TestTty.button(setup, "Done").doClick());
        assertTrue(generator.isInitialized());
        assertEquals(text((BufferedImage) ((ImageIcon) qr.getIcon()).getImage()), text(generator.getQRImage(300, 300)),
                "the key shown is the key committed");
        TestTty.waitFor("setup closed", TestTty.TIMEOUT, () -> !setup.isShowing());
        // The main view stays open: closing it without a choice ends the program.
        TestTty.waitForWindow("Connect to a Remote Shell");

        MiviViaTerminal.getInstance().showAuthenticate();
        Window authenticate = TestTty.waitForWindow("Enter Authentication Code");
        JFormattedTextField code = TestTty.find(authenticate, JFormattedTextField.class, f -> true);
        String current = generator.generatePasswordString();
        String wrong = current.equals("000000") ? "111111" : "000000";
        SwingUtilities.invokeAndWait(() -> code.setText(spaced(wrong)));
        TestTty.waitFor("wrong code cleared", TestTty.TIMEOUT, () -> code.getText().isBlank());
        assertTrue(authenticate.isShowing());
        String right = spaced(generator.generatePasswordString());
        SwingUtilities.invokeAndWait(() -> code.setText(right));
        TestTty.waitFor("authenticate closed", TestTty.TIMEOUT, () -> !authenticate.isShowing());
    }

    private static String text(BufferedImage qrCode) throws Exception {
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new BufferedImageLuminanceSource(qrCode)))).getText();
    }

    /** The code as the field's mask shows it: "1 2 3    4 5 6". */
    private static String spaced(String code) {
        return String.join(" ", code.substring(0, 3).split("")) + "    "
                + String.join(" ", code.substring(3).split(""));
    }
}
