/*
 * Collects a user name and email address and accepts a signed confirmation code proving the
 * address. Key releases in the three text fields run doFieldValidation, which unlocks the email
 * fields, the request button and the code area in turn. The code arrives either by a paste,
 * intercepted by ProxyAction in place of the text area's own paste, or by dropping a QR-code
 * image. Both routes check the signature with MiviVia.isEmailValid and, on success, lock the form,
 * enable Next and put "userName" and "signedEmailAddress" into the shared WizardSettings for later
 * pages.
 */
package io.miviVia.gui.wizard.onboarding;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import io.miviVia.MiviVia;
import io.miviVia.endpoint.SignedEmailAddress;
import io.miviVia.gui.miviViaTerminal.ImageDragAndDropDecorator;
import io.miviVia.gui.miviViaTerminal.MiviViaTerminal;
import io.miviVia.gui.wizard.WizardPage;
import io.miviVia.gui.wizard.WizardSettings;
import io.miviVia.json.JSONObject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * A wizard page for getting information from the user.
 */
public class UserProfile extends WizardPage {
    /**
     * Shared wizard state assigned in rendering; both code-checking routes write into it, so they
     * rely on rendering having run.
     */
    private WizardSettings settings;
    /**
     * Foreground of the email field as built; restores the confirmation field's colour after a
     * mismatch turned it red.
     */
    final Color normalColor;

    /**
     * Stands in for the text area's paste action so pasted text is checked as soon as it lands. It
     * holds the original action to do the actual paste and the page to update; being nested, it
     * reaches the page's private fields directly.
     */
    static class ProxyAction extends AbstractAction {
        private final Action action;
        private final UserProfile userProfile;

        public ProxyAction(Action action, UserProfile userProfile) {
            this.action = action;
            this.userProfile = userProfile;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Clearing first means the area holds only the clipboard text after the paste, so an
            // earlier message cannot end up in the JSON parse.
            userProfile.confirmationCodeTextArea.setText("");
            action.actionPerformed(e);
            // Any failure parsing the text as JSON or building a SignedEmailAddress lands in the
            // catch and is reported the same way as a bad signature.
            try {
                JSONObject json = new JSONObject(userProfile.confirmationCodeTextArea.getText());
                SignedEmailAddress signedEmailAddress = SignedEmailAddress.fromJSON(json);
                // On a valid signature the page locks in: every input and the request button are
                // disabled, the area shows a success note, and Next is enabled.
                if (MiviVia.getInstance().isEmailValid(signedEmailAddress)) {
                    userProfile.setNextEnabled(true);
                    userProfile.confirmationCodeTextArea.setText("Signature is valid.  Press next to continue.");
                    userProfile.confirmationCodeTextArea.setEnabled(false);
                    userProfile.userNameTextField.setEnabled(false);
                    userProfile.emailTextField.setEnabled(false);
                    userProfile.confirmEmailTextField.setEnabled(false);
                    userProfile.requestConfirmationButton.setEnabled(false);
                    // The user name is read at this moment, after its field was disabled, so it
                    // cannot change between the check and the store.
                    userProfile.settings.put("userName", userProfile.userNameTextField.getText());
                    userProfile.settings.put("signedEmailAddress", signedEmailAddress);
                } else {
                    Toolkit.getDefaultToolkit().beep();
                    userProfile.confirmationCodeTextArea.setText("Confirmation code is invalid.  Please try requesting another confirmation code.");
                }
            } catch (Exception e1) {
                Toolkit.getDefaultToolkit().beep();
                userProfile.confirmationCodeTextArea.setText("Confirmation code is invalid.  Please try requesting another confirmation code.");
            }
        }
    }

    /**
     * Builds the components, then wires the two ways a confirmation code can reach the page.
     */
    public UserProfile() {
        super("User Information", "Enter basic user information");
        initComponents();
        normalColor = emailTextField.getForeground();
        // The stock paste action must be fetched before it is replaced below; fetching it
        // afterwards would return ProxyAction itself, which would then call itself on each paste.
        Action action = confirmationCodeTextArea.getActionMap().get("paste-from-clipboard");

        // Dropped images are decoded as barcodes with zxing: the image becomes luminance data,
        // HybridBinarizer turns it into a black-and-white bitmap, and MultiFormatReader decodes it
        // using the terminal's shared hint map. The isLocal flag is not used.
        new ImageDragAndDropDecorator(confirmationCodeTextArea, (isLocal, bufferedImage) -> {
            try {
                BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(bufferedImage)));
                Result result = new MultiFormatReader().decode(binaryBitmap, MiviViaTerminal.getInstance().hintMap);
                if (result != null) {
                    String urlText = result.getText();
                    LOG.log(Level.FINE, "Extracted [{0}] from qr code", urlText);
                    // The decoded text is treated as a URL whose "signedEmailAddress" query
                    // parameter holds the JSON a pasted code carries directly, so both routes end
                    // in the same SignedEmailAddress check.
                    SignedEmailAddress signedEmailAddress = SignedEmailAddress.fromJSON(new JSONObject(MiviViaTerminal.getInstance().extractQueryParametersFromURL(urlText).get("signedEmailAddress")));
                    if (MiviVia.getInstance().isEmailValid(signedEmailAddress)) {
                        setNextEnabled(true);
                        confirmationCodeTextArea.setText("Signature is valid.  Press next to continue.");
                        confirmationCodeTextArea.setEnabled(false);
                        userNameTextField.setEnabled(false);
                        emailTextField.setEnabled(false);
                        confirmEmailTextField.setEnabled(false);
                        requestConfirmationButton.setEnabled(false);
                        settings.put("userName", userNameTextField.getText());
                        settings.put("signedEmailAddress", signedEmailAddress);
                    } else {
                        confirmationCodeTextArea.setText("Confirmation code is invalid.  Please try requesting another confirmation code.");
                        Toolkit.getDefaultToolkit().beep();
                    }
                } else {
                    LOG.log(Level.WARNING, "Failed to extract QR code from image");
                }
            } catch (Exception e) {
                // Unlike the paste route, a decode or parse failure here is only logged; the text
                // area and buttons are left as they were.
                LOG.log(Level.WARNING, "Fault attempting to extract QR code from image", e);
            }
        });
        // Paste commands looked up under this action-map key now go through ProxyAction.
        confirmationCodeTextArea.getActionMap().put("paste-from-clipboard", new ProxyAction(action, this));
        confirmationCodeTextArea.setLineWrap(true);
        // Word wrapping breaks long lines at spaces instead of mid-word; line wrap itself was
        // already set in initComponents.
        confirmationCodeTextArea.setWrapStyleWord(true);
    }

    /**
     * Key-release hook for all three text fields. Releases of Enter are skipped; any other key,
     * including arrows and Shift, reruns the validation.
     */
    private void validateFields(KeyEvent e) {
        if (e.getKeyCode() != KeyEvent.VK_ENTER) {
            doFieldValidation();
        }
    }

    private void doFieldValidation() {
        // Queued on the event thread so the checks run after the current event finishes; rendering
        // also calls this, possibly before the page is inside a window.
        SwingUtilities.invokeLater(() -> {
            System.out.println("Running doFieldValidation");
            // The name needs at least three characters: "ab" fails, "abc" passes.
            boolean userNameValid = userNameTextField.getText().length() > 2;
            String email1 = emailTextField.getText();
            String email2 = confirmEmailTextField.getText();
            // The only address check is the presence of an @, so "a@" passes; the two entries must
            // also be identical, case included.
            boolean email1Valid = email1.contains("@");
            boolean emailSame = email1.equals(email2) && email1Valid;

            // Fields are only ever enabled here, never disabled, so shortening the name after it
            // reached three characters leaves the email fields usable.
            if (userNameValid) {
                emailTextField.setEnabled(true);
                confirmEmailTextField.setEnabled(true);
            }

            if (emailSame) {
                confirmEmailTextField.setForeground(normalColor);
            } else {
                confirmEmailTextField.setForeground(Color.RED);
            }

            // With both conditions met the request button becomes the root pane's default button,
            // so Enter presses it; getRootPane is null while the page is not inside a window, and
            // that step is then skipped.
            if (emailSame && userNameValid) {
                requestConfirmationButton.setEnabled(true);
                requestConfirmationButton.setDefaultCapable(true);
                JRootPane rootPane = getRootPane();
                if (rootPane != null) {
                    rootPane.setDefaultButton(requestConfirmationButton);
                }
                // The code area takes input only while a request is possible, that is, after a
                // valid name and matching address are entered.
                confirmationCodeTextArea.setEnabled(true);
            } else {
                // Otherwise the button is disabled and the root pane is left with no default
                // button.
                requestConfirmationButton.setEnabled(false);
                JRootPane rootPane = getRootPane();
                if (rootPane != null) {
                    rootPane.setDefaultButton(null);
                }
                confirmationCodeTextArea.setEnabled(false);
            }
        });
    }

    /**
     * Hands the typed address, the code area and a prompt text to the terminal's
     * sendValidationRequest; the event argument is unused.
     */
    private void requestConfirmation(ActionEvent e) {
        String emailAddress = emailTextField.getText();
        MiviViaTerminal.getInstance().sendValidationRequest(emailAddress, confirmationCodeTextArea, "Check your email for a confirmation email message. ");
    }

    /**
     * Runs whenever the wizard shows this page: stores the settings, disables Back and Next, and
     * reopens the name field. Coming back after a successful check therefore means confirming the
     * address again, since Next is off and the code area is emptied.
     */
    @Override
    public void rendering(List<WizardPage> path, WizardSettings settings) {
        super.rendering(path, settings);
        this.settings = settings;

        setPrevEnabled(false);
        setNextEnabled(false);

        userNameTextField.setEnabled(true);
        confirmationCodeTextArea.setText("");
        // Recomputes which controls are enabled from whatever text the fields still hold.
        doFieldValidation();
    }

    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        panel1 = new JPanel();
        label1 = new JLabel();
        userNameTextField = new JTextField();
        label2 = new JLabel();
        label3 = new JLabel();
        emailTextField = new JTextField();
        confirmEmailTextField = new JTextField();
        panel2 = new JPanel();
        scrollPane1 = new JScrollPane();
        confirmationCodeTextArea = new JTextArea();
        requestConfirmationButton = new JButton();
        // Empty panel with no layout, placed after the confirm-email row as a spacer.
        hSpacer1 = new JPanel(null);

        //======== this ========
        setLayout(new BorderLayout());

        //======== panel1 ========
        {

            //---- label1 ----
            label1.setText("User Name:");

            //---- userNameTextField ----
            userNameTextField.addKeyListener(new KeyAdapter() {
                @Override
                public void keyReleased(KeyEvent e) {
                    validateFields(e);
                }
            });

            //---- label2 ----
            label2.setText("Email Address:");

            //---- label3 ----
            label3.setText("Confirm Email Address:");

            //---- emailTextField ----
            emailTextField.setEnabled(false);
            emailTextField.addKeyListener(new KeyAdapter() {
                @Override
                public void keyReleased(KeyEvent e) {
                    validateFields(e);
                }
            });

            //---- confirmEmailTextField ----
            confirmEmailTextField.setEnabled(false);
            confirmEmailTextField.addKeyListener(new KeyAdapter() {
                @Override
                public void keyReleased(KeyEvent e) {
                    validateFields(e);
                }
            });

            //======== panel2 ========
            {
                panel2.setBorder(new TitledBorder("Paste Confirmation Code Below:"));
                panel2.setLayout(new BorderLayout());

                //---- confirmationCodeTextArea ----
                confirmationCodeTextArea.setEnabled(false);
                confirmationCodeTextArea.setLineWrap(true);
                scrollPane1.setViewportView(confirmationCodeTextArea);

                panel2.add(scrollPane1, BorderLayout.CENTER);
            }

            //---- requestConfirmationButton ----
            requestConfirmationButton.setText("Request Confirmation Code");
            requestConfirmationButton.setEnabled(false);
            // The button starts disabled and only doFieldValidation enables it, once the name and
            // both addresses pass.
            requestConfirmationButton.addActionListener(e -> requestConfirmation(e));

            GroupLayout panel1Layout = new GroupLayout(panel1);
            panel1.setLayout(panel1Layout);
            panel1Layout.setHorizontalGroup(
                panel1Layout.createParallelGroup()
                    .addGroup(GroupLayout.Alignment.TRAILING, panel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(panel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(panel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addGroup(panel1Layout.createSequentialGroup()
                                .addGroup(panel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                    .addGroup(panel1Layout.createSequentialGroup()
                                        .addGap(70, 70, 70)
                                        .addComponent(label1)
                                        .addGap(3, 3, 3)
                                        .addComponent(userNameTextField))
                                    .addGroup(panel1Layout.createSequentialGroup()
                                        .addGroup(panel1Layout.createParallelGroup()
                                            .addComponent(label3)
                                            .addComponent(label2, GroupLayout.Alignment.TRAILING))
                                        .addGroup(panel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                            .addGroup(panel1Layout.createSequentialGroup()
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addComponent(requestConfirmationButton))
                                            .addGroup(GroupLayout.Alignment.LEADING, panel1Layout.createSequentialGroup()
                                                .addGap(3, 3, 3)
                                                .addGroup(panel1Layout.createParallelGroup()
                                                    .addComponent(confirmEmailTextField, GroupLayout.Alignment.TRAILING)
                                                    .addComponent(emailTextField))))))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(hSpacer1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                        .addContainerGap())
            );
            // Vertically the rows stack with related gaps, and the code panel keeps a preferred
            // height of 145 pixels below a stretchable gap of at least 20.
            panel1Layout.setVerticalGroup(
                panel1Layout.createParallelGroup()
                    .addGroup(panel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(panel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(label1)
                            .addComponent(userNameTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(panel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(label2)
                            .addComponent(emailTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(panel1Layout.createParallelGroup()
                            .addGroup(panel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(label3)
                                .addComponent(confirmEmailTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                            .addComponent(hSpacer1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(requestConfirmationButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 20, Short.MAX_VALUE)
                        .addComponent(panel2, GroupLayout.PREFERRED_SIZE, 145, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap())
            );
        }
        add(panel1, BorderLayout.CENTER);
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JPanel panel1;
    private JLabel label1;
    private JTextField userNameTextField;
    private JLabel label2;
    private JLabel label3;
    private JTextField emailTextField;
    private JTextField confirmEmailTextField;
    private JPanel panel2;
    private JScrollPane scrollPane1;
    private JTextArea confirmationCodeTextArea;
    private JButton requestConfirmationButton;
    private JPanel hSpacer1;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
