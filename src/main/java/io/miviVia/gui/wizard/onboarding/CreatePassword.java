/*
 * Lets the user choose a password, showing the user name and verified email gathered earlier as
 * read-only context. Each keystroke in either password field queues validateFields. It scores the
 * first password through PasswordAnalysis, updates a strength bar and a time-to-hack label, and
 * checks that the confirmation matches. The WizardSettings handed to rendering is shared across
 * pages: this page reads "userName" and "signedEmailAddress" from it and writes "password" into
 * it.
 */
package io.miviVia.gui.wizard.onboarding;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import io.miviVia.MiviVia;
import io.miviVia.endpoint.SignedEmailAddress;
import io.miviVia.gui.wizard.WizardPage;
import io.miviVia.gui.wizard.WizardSettings;
import io.miviVia.security.PasswordAnalysis;

import java.awt.Color;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class CreatePassword extends WizardPage {
    /**
     * Shared wizard state, assigned in rendering; validateFields writes into it, so it relies on
     * rendering having run first.
     */
    private WizardSettings settings;
    /**
     * Foreground of the password fields as built, used to undo the red that marks a mismatched
     * confirmation.
     */
    private final Color normalColor;

    /**
     * Called from keyTyped on both password fields, so editing either one re-checks the pair; the
     * event itself is not read. Finish ends up enabled only when both fields hold the same text
     * and the score is above zero.
     */
    private void validateFields(KeyEvent e) {
        // keyTyped reaches listeners before the typed character is inserted, so the check is
        // queued on the event thread to run after the keystroke is applied and getPassword sees
        // current text.
        SwingUtilities.invokeLater(() -> {
            String password = new String(passwordField1.getPassword());
            int score = 0;
            // An empty first password skips analysis, leaving score at 0 and the bar and label
            // showing what the last non-empty password produced.
            if (!password.isEmpty()) {
                PasswordAnalysis passwordAnalysis = MiviVia.getInstance().getPasswordAnalysis(password);
                score = passwordAnalysis.getScore();
                // Maps the score onto the bar in steps of 25: score 0 gives 25, score 2 gives
                // (2+1)*25 = 75.
                progressBar1.setValue((score+1) * 25);
                timeToHackLabel.setText(passwordAnalysis.getTimeToHackString());
            }
            String password2 = new String(passwordField2.getPassword());
            // Two empty fields count as matching, but score stays 0, so Finish stays disabled.
            if (password.equals(password2)) {
                passwordField2.setForeground(normalColor);
                // The JPasswordField component itself is stored under "password", not a String of
                // its text.
                settings.put("password", passwordField1);
                setFinishEnabled(score > 0);
            } else {
                passwordField2.setForeground(Color.red);
                setFinishEnabled(false);
            }
        });
    }

    public CreatePassword() {
        super("Create Password", "Create a user password");
        initComponents();
        // Read after initComponents because the field only exists once built.
        normalColor = passwordField1.getForeground();
    }

    /**
     * Runs each time the wizard shows this page: keeps the settings for validateFields, leaves
     * only Back enabled, and fills the read-only fields. Finish stays off until typed passwords
     * pass validateFields.
     */
    @Override
    public void rendering(List<WizardPage> path, WizardSettings settings) {
        super.rendering(path, settings);
        this.settings = settings;

        setPrevEnabled(true);
        setNextEnabled(false);
        setFinishEnabled(false);

        userNameTextField.setText((String)settings.get("userName"));
        // The cast and the emailAddress read expect an earlier page to have stored a
        // SignedEmailAddress under this key.
        SignedEmailAddress signedEmailAddress = (SignedEmailAddress)settings.get("signedEmailAddress");
        emailTextField.setText(signedEmailAddress.emailAddress);
    }

    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        label1 = new JLabel();
        userNameTextField = new JTextField();
        label2 = new JLabel();
        emailTextField = new JTextField();
        label3 = new JLabel();
        passwordField1 = new JPasswordField();
        label4 = new JLabel();
        passwordField2 = new JPasswordField();
        progressBar1 = new JProgressBar();
        label5 = new JLabel();
        timeToHackLabel = new JLabel();

        //======== this ========
        setLayout(new TableLayout(new double[][] {
            {128, 397},
            {TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, 44, TableLayout.PREFERRED}}));
        ((TableLayout)getLayout()).setHGap(5);
        ((TableLayout)getLayout()).setVGap(5);

        //---- label1 ----
        label1.setText("User Name:");
        // Constraint arguments are first column, first row, last column, last row, then horizontal
        // and vertical alignment; labels sit right-aligned in the 128-pixel column 0, inputs fill
        // the 397-pixel column 1.
        add(label1, new TableLayoutConstraints(0, 0, 0, 0, TableLayoutConstraints.RIGHT, TableLayoutConstraints.FULL));

        //---- userNameTextField ----
        userNameTextField.setEditable(false);
        userNameTextField.setEnabled(false);
        userNameTextField.setFocusable(false);
        add(userNameTextField, new TableLayoutConstraints(1, 0, 1, 0, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

        //---- label2 ----
        label2.setText("Email Address:");
        add(label2, new TableLayoutConstraints(0, 1, 0, 1, TableLayoutConstraints.RIGHT, TableLayoutConstraints.FULL));

        //---- emailTextField ----
        emailTextField.setEnabled(false);
        emailTextField.setEditable(false);
        emailTextField.setFocusable(false);
        add(emailTextField, new TableLayoutConstraints(1, 1, 1, 1, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

        //---- label3 ----
        label3.setText("Password:");
        add(label3, new TableLayoutConstraints(0, 2, 0, 2, TableLayoutConstraints.RIGHT, TableLayoutConstraints.FULL));

        //---- passwordField1 ----
        passwordField1.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                validateFields(e);
            }
        });
        add(passwordField1, new TableLayoutConstraints(1, 2, 1, 2, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

        //---- label4 ----
        label4.setText("Confirm Password:");
        add(label4, new TableLayoutConstraints(0, 3, 0, 3, TableLayoutConstraints.RIGHT, TableLayoutConstraints.FULL));

        //---- passwordField2 ----
        passwordField2.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                validateFields(e);
            }
        });
        add(passwordField2, new TableLayoutConstraints(1, 3, 1, 3, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));

        //---- progressBar1 ----
        progressBar1.setFocusable(false);
        // The bar spans both columns of the fixed 44-pixel row and is pinned to its bottom.
        add(progressBar1, new TableLayoutConstraints(0, 4, 1, 4, TableLayoutConstraints.FULL, TableLayoutConstraints.BOTTOM));

        //---- label5 ----
        label5.setText("Time to Hack:");
        add(label5, new TableLayoutConstraints(0, 5, 0, 5, TableLayoutConstraints.RIGHT, TableLayoutConstraints.FULL));
        add(timeToHackLabel, new TableLayoutConstraints(1, 5, 1, 5, TableLayoutConstraints.FULL, TableLayoutConstraints.FULL));
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JLabel label1;
    private JTextField userNameTextField;
    private JLabel label2;
    private JTextField emailTextField;
    private JLabel label3;
    private JPasswordField passwordField1;
    private JLabel label4;
    private JPasswordField passwordField2;
    private JProgressBar progressBar1;
    private JLabel label5;
    private JLabel timeToHackLabel;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
