/*
 * Hosts a terminal emulator in a Swing window and carries a remote pseudo-terminal's traffic
 * through it. It also provides the login, e-mail re-validation, authenticator and connection
 * dialogs that come before a session. Remote output is appended to a shared buffer by
 * receiveByteArrayFromPty and flushed to the Terminal singleton every 50 ms by a task on this
 * class's executor; that executor also runs password checks, the re-validation loop and
 * file-transfer dialogs. Keystrokes and control data go the other way through the sendToPty
 * overloads and the auxiliary-control senders, which send only while connect has stored a
 * conversation ID. The sized getInstance must create the single instance before the unsized one is
 * called, and shutdown stops the flush task and the executor.
 */
package io.miviVia.gui.miviViaTerminal;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import io.miviVia.MiviVia;
import io.miviVia.MiviViaException;
import io.miviVia.conversation.ConversationID;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.SignedEmailAddress;
import io.miviVia.gui.wizard.onboarding.OnboardingWizard;
import io.miviVia.json.JSONObject;
import io.miviVia.networking.ConnectionType;
import io.miviVia.networking.EndpointConnectionChangeListener;
import io.miviVia.otp.OneTimePasswordGenerator;
import io.miviVia.security.PasswordValidationResult;
import io.miviVia.subscription.ApplicationType;
import io.miviVia.utils.Utils;
import io.miviVia.miviViaShell.AuxiliaryControlData;
import io.miviVia.miviViaShell.TtyFeatures;
import io.miviVia.miviViaShell.VirtualFile;
import io.miviVia.miviViaShell.MiviViaShell;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.MaskFormatter;

public class MiviViaTerminal extends JFrame implements AdjustmentListener, MouseWheelListener {
    private static final Logger LOG = Logger.getLogger(MiviViaTerminal.class.getSimpleName());
    final static boolean isWindows = Utils.getOperatingSystem().equals(Utils.OperatingSystem.windows);
    /**
     * Flush interval in milliseconds: 1000 / 20 gives 50 ms, so the flush task updates the screen
     * at most about twenty times per second.
     */
    private static final int NAGLE_PERIOD = 1000 / 20;

    private final JScrollBar scrollBar;
    /**
     * Set by updateScrollBar while it moves the bar itself, so adjustmentValueChanged can tell
     * those changes apart from the user's.
     */
    private boolean scrollUpdate;
    private FederationID federationID;

    /**
     * Non-null exactly while connected; isConnected tests it and every send to the remote
     * pseudo-terminal passes it along.
     */
    private ConversationID conversationID;
    /**
     * Makes connect register its connection-change listener at most once for the life of this
     * window.
     */
    private boolean cursorFollowsConnections;
    private final MiviVia ws = MiviVia.getInstance();
    /**
     * Holds remote output until the next flush and is guarded by its own monitor, which both
     * receiveByteArrayFromPty and the scheduled flush take; inBufferPos counts the valid chars
     * from index 0.
     */
    private final char [] inBuffer = new char[65536];
    private int inBufferPos = 0;

    /**
     * Shared worker pool with one thread per available processor. It runs the periodic flush,
     * password validation, the re-validation loop and file-transfer dialogs, and shutdown stops it
     * with shutdownNow.
     */
    public final ScheduledExecutorService executor =
            Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors());
    /**
     * Handle of the periodic flush, kept so shutdown can cancel it.
     */
    private ScheduledFuture<?> nagleFuture;
    private static MiviViaTerminal INSTANCE;

    /**
     * Guards shutdown so only its first call cancels and stops anything.
     */
    private boolean keepRunning = true;
    /**
     * The dialog currently shown for one address by showReValidateEmailAddresses. The QR drop
     * handler and ReValidateProxyAction hide it when the address is valid, which lets the loop go
     * on.
     */
    JDialog reValidateEmailDialog;
    /**
     * Replaced by each createValidEmailPane call; ReValidateProxyAction reads this field, so it
     * always works on the most recently built pane.
     */
    JTextArea validateTextArea;
    private SignedEmailAddress signedEmailAddress;

    /**
     * ZXing decode hints, filled in the constructor; createValidEmailPane uses them on dropped
     * images.
     */
    public final Map<DecodeHintType, Object> hintMap = new HashMap<>();
    /**
     * Time of the latest validation request, taken just before the request is queued and passed
     * along with it.
     */
    private long timeStamp;
    private JDialog loginDialog;
    private JTextField authenticationCode;
    private JDialog authenticateDialog;
    JDialog setupAuthenticatorDialog;

    /**
     * This throws until the sized getInstance has started creating the window. Other threads wait
     * here until it is done.
     */
    public synchronized static MiviViaTerminal getInstance() {
        if(INSTANCE == null)
            throw new MiviViaException("You must initialize first");
        return INSTANCE;
    }

    /**
     * Creates the window on the first call only; later calls ignore all four arguments and return
     * the existing instance.
     */
    public synchronized static MiviViaTerminal getInstance(int terminalWidth,
                                                             int terminalHeight,
                                                             int scrollBackBufferSize,
                                                             boolean center) {
        if(INSTANCE == null)
            INSTANCE = new MiviViaTerminal(terminalWidth, terminalHeight, scrollBackBufferSize, center);
        return INSTANCE;
    }

    private MiviViaTerminal(int terminalWidth, int terminalHeight, int scrollBackBufferSize, boolean center) {
        // Restricts decoding to QR codes and asks ZXing to spend more effort per image.
        hintMap.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hintMap.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

        // The terminal reports its first size through getInstance() while it is built below.
        INSTANCE = this;
        Terminal terminal = Terminal.getInstance(terminalWidth, terminalHeight, scrollBackBufferSize);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(terminal, BorderLayout.CENTER);
        getContentPane().setBackground(Color.BLACK);
        // The thumb starts out covering the whole range, because the visible amount equals the
        // maximum of terminalHeight; the first updateScrollBar replaces these values with real
        // ones.
        scrollBar = new JScrollBar();
        scrollBar.setMinimum(0);
        scrollBar.setMaximum(terminalHeight);
        scrollBar.setValue(0);
        scrollBar.setVisibleAmount(terminalHeight);
        scrollBar.addAdjustmentListener(this);
        scrollUpdate = false;
        this.getContentPane().add(scrollBar, BorderLayout.EAST);
        updateTitle();
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent windowEvent) {
                // The size change is reported only when the window opens, after pack below has
                // given the frame its size.
                Terminal.getInstance().notifySizeChange();
                super.windowOpened(windowEvent);
            }

            @Override
            public void windowClosing(WindowEvent windowEvent) {
                System.out.println("Exit application");
                // Window listeners run before the frame applies its default close operation, so
                // the shell's exit comes first and EXIT_ON_CLOSE applies only if that call
                // returns.
                MiviViaShell.getInstance().exit();
            }
        });
        addMouseWheelListener(this);
        pack();
        if(center)
            setLocationRelativeTo(null);
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        repaint();
        // Every 50 ms, under the buffer lock, any pending chars go to the emulator in one call;
        // the position is then reset and the window and scroll bar are refreshed. Example: three
        // PTY messages of 10, 200 and 5 chars within one period reach the emulator as a single
        // 215-char call.
        nagleFuture = executor.scheduleWithFixedDelay(() -> {
                synchronized (inBuffer) {
                    if(inBufferPos > 0) {
                      Terminal.getInstance().sendToTerminalEmulator(inBuffer, inBufferPos);
                      inBufferPos = 0;
                      repaint();
                      updateScrollBar();
                    }
                }
        }, NAGLE_PERIOD, NAGLE_PERIOD, TimeUnit.MILLISECONDS);
    }

    /**
     * The wizard is application-modal, so setVisible blocks the calling thread until it closes;
     * validatePassword relies on this and disposes the login dialog only afterwards.
     */
    public void showCreateUserProfile() {
        LOG.log(Level.WARNING, "You need to initialize before this application will run!!!");
        OnboardingWizard onboardingWizard = new OnboardingWizard(true);
        onboardingWizard.setSize(new Dimension(800, 430));
        onboardingWizard.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        onboardingWizard.setLocationRelativeTo(null);
        onboardingWizard.setVisible(true);
    }

    /**
     * Builds a button-less option pane around a password field, a visibility toggle, a feedback
     * label, Exit and the shared Login button; Enter in the field and Login both go to
     * validatePassword. The dialog ignores its close box, so it ends only through Exit or a
     * successful login that disposes it. Any exception while building or showing it is discarded.
     */
    public void showLogin() {
        try {
            final JPasswordField passwordField = new JPasswordField(20);
            final JPanel panel = new JPanel();
            panel.setLayout(new BorderLayout());
            final JPanel passwordPanel = new JPanel();
            passwordPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

            passwordField.setPreferredSize(new Dimension(passwordField.getWidth(), 32));
            passwordField.setEchoChar('*');

            passwordField.addFocusListener(new FocusListener() {
                public void focusGained(FocusEvent fe) {
                    // Placing the caret at the end on focus makes further typing append after what
                    // is already entered.
                    passwordField.setCaretPosition(passwordField.getPassword().length);
                }

                public void focusLost(FocusEvent fe) {

                }
            });
            final JLabel feedbackLabel = new JLabel("           ");
            feedbackLabel.setForeground(new Color(0x466FF4));
            final JToggleButton viewButton = new JToggleButton();
            viewButton.setIcon(ImageUtils.visibilityOnIcon);
            viewButton.setToolTipText("Make password visible");
            viewButton.setSelectedIcon(ImageUtils.visibilityOffIcon);
            viewButton.setBorderPainted(false);
            viewButton.setContentAreaFilled(false);
            viewButton.setOpaque(true);
            viewButton.setBackground(panel.getBackground());
            // The toggle shows the password by setting the echo char to 0, masks it again with
            // '*', and then gives focus back to the field.
            viewButton.addActionListener((e) -> SwingUtilities.invokeLater(() -> {
                feedbackLabel.setText("           ");
                if(viewButton.isSelected()) {
                    viewButton.setToolTipText("Hide password");
                    passwordField.setEchoChar((char)0);
                } else {
                    viewButton.setToolTipText("Make password visible");
                    passwordField.setEchoChar('*');
                }
                passwordField.requestFocusInWindow();
            }));
            passwordPanel.add(passwordField);
            passwordPanel.add(viewButton);

            passwordField.requestFocusInWindow();
            passwordField.setText("");
            // Any key other than Enter clears an earlier Bad password text and icon, so that
            // feedback lasts only until the user types again.
            passwordField.addKeyListener(new java.awt.event.KeyAdapter() {
                @Override
                public void keyTyped(KeyEvent e) {
                    super.keyTyped(e);
                    if (e.getKeyChar() != '\n') {
                        feedbackLabel.setText("           ");
                        feedbackLabel.setIcon(null);
                    }
                }
            });
            passwordField.addActionListener(event -> validatePassword(passwordField, feedbackLabel));
            panel.add(passwordPanel, BorderLayout.CENTER);
            panel.add(Box.createHorizontalStrut(10), BorderLayout.WEST);
            JToolBar toolBar = new JToolBar();
            toolBar.setFloatable(false);
            loginButton.addActionListener(event -> validatePassword(passwordField, feedbackLabel));
            toolBar.add(Box.createHorizontalStrut(10));
            toolBar.add(feedbackLabel);
            toolBar.add(Box.createHorizontalGlue());
            toolBar.add(createExitButton());
            toolBar.add(Box.createHorizontalStrut(10));
            toolBar.add(loginButton);
            toolBar.add(Box.createHorizontalStrut(5));
            panel.add(toolBar, BorderLayout.SOUTH);

            // The empty options array gives the pane no buttons of its own; the toolbar supplies
            // Exit and Login.
            final JOptionPane optionPane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null, new Object[]{}, null);
            optionPane.setInitialValue(null);
            optionPane.setComponentOrientation(this.getComponentOrientation());

            loginDialog = optionPane.createDialog(this, "Enter Password");

            loginDialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowOpened(WindowEvent e) {
                    JRootPane rootPane = getRootPane();
                    if(rootPane != null) {
                        rootPane.setDefaultButton(loginButton);
                    }
                    passwordField.requestFocus();
                };
            });

            // The title-bar close does nothing, so the user must either log in or press Exit.
            loginDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

            optionPane.selectInitialValue();
            loginDialog.setVisible(true);
        } catch (Exception e) {
            // discard
        }
    }

    /**
     * An empty password only beeps. Otherwise validation runs on the executor while Login is
     * disabled. On success, the shell's old-address list picks the next step: null completes
     * onboarding; an empty list opens the modal profile wizard, which blocks this thread until it
     * closes; a non-empty list queues the re-validation loop and returns at once. Whichever step
     * runs, the login dialog is disposed once it returns. On failure, Login is re-enabled and made
     * the default button again, and the label shows Bad password with a beep.
     */
    private void validatePassword(JPasswordField passwordField, JLabel feedbackLabel) {
        String password = String.valueOf(passwordField.getPassword());
        if (!password.isEmpty()) {
            executor.submit(() -> {
                loginButton.setEnabled(false);
                feedbackLabel.setText("Logging in ...");
                PasswordValidationResult passwordValidationResult = ws.validatePassword(password);
                if (PasswordValidationResult.isPass(passwordValidationResult)) {
                    feedbackLabel.setText("Finishing setup ...");
                    ws.getMyEndpoint();
                    try {
                        TimeUnit.MILLISECONDS.sleep(500);
                    } catch (Exception ignored) {
                    }
                    List<String> oldEmailAddresses = MiviViaShell.getInstance().getOldEmailAddresses();
                    if(oldEmailAddresses == null) {
                        // If we get a null we are likely already onboarded and/or initialized but just
                        // not logged in
                        TtyFeatures.getInstance().onboardingComplete();
                    } else if (oldEmailAddresses.isEmpty()) {
                        showCreateUserProfile();
                    } else {
                        // if here then we need to re-validate email
                        showReValidateEmailAddresses(oldEmailAddresses);
                    }
                    loginDialog.dispose();
                } else {
                    loginButton.setEnabled(true);
                    getRootPane().setDefaultButton(loginButton);
                    feedbackLabel.setText("Bad password");
                    feedbackLabel.setIcon(ImageUtils.merlinDerpedIcon);
                    Toolkit.getDefaultToolkit().beep();
                }
            });
        } else {
            Toolkit.getDefaultToolkit().beep();
        }
    }

    /**
     * createDialog returns a modal dialog, so setVisible blocks this executor thread until the
     * dialog for one address is hidden; it is then disposed. The addresses are handled one after
     * another. If the endpoint email is still not valid after the whole list, the list is shown
     * again.
     */
    public void showReValidateEmailAddresses(List<String> oldEmailAddresses) {
        executor.submit(() -> {
            oldEmailAddresses.forEach(oldEmailAddress -> {
                JOptionPane optionPane = new JOptionPane();
                // The dialog is stored in the shared field before it is shown, so the drop handler
                // and paste action built by createValidEmailPane hide exactly this one.
                reValidateEmailDialog = optionPane.createDialog(this, "Re-Validate: " + oldEmailAddress);
                reValidateEmailDialog.setSize(400, 450);
                reValidateEmailDialog.setContentPane(createValidEmailPane(oldEmailAddress));
                reValidateEmailDialog.setLocationRelativeTo(this);
                reValidateEmailDialog.setVisible(true);
                reValidateEmailDialog.dispose();
            });
            // Re-submitting makes each further round a new executor task over the same list;
            // rounds repeat for as long as the endpoint's email stays invalid.
            if(ws.getMyEndpoint().isEmailValid()){
                // Another check to make sure we are valid and then -->
                TtyFeatures.getInstance().onboardingComplete();
            } else {
                // can't use any of our features until email is validate.
                showReValidateEmailAddresses(oldEmailAddresses);
            }
        });
    }

    /**
     * Builds the pane for one old address and sends its first validation request at once, so the
     * email is already on its way when the dialog opens; Request Validation sends another with
     * different wording. A valid address can arrive in two ways: by dropping the email's QR image,
     * whose decoded URL carries the signed address as JSON, or by pasting that JSON, which
     * ReValidateProxyAction handles.
     */
    public JComponent createValidEmailPane(String oldEmailAddress) {
        validateTextArea = new JTextArea();
        final JPanel resultPanel = new JPanel();
        resultPanel.setLayout(new BorderLayout());
        resultPanel.add(Box.createVerticalStrut(10), BorderLayout.NORTH);
        final JPanel qrCodePanel = new JPanel();
        qrCodePanel.setBorder(new TitledBorder(null, "Drag and Drop QR Code Below:", TitledBorder.CENTER, TitledBorder.TOP));
        qrCodePanel.setLayout(new BorderLayout());
        new ImageDragAndDropDecorator(validateTextArea, (isLocal, bufferedImage) -> {
            try {
                // The image goes to luminance, is binarized with HybridBinarizer and is then
                // decoded with the QR-only hints. When no code is found, decode throws, which
                // lands in the catch below and is only logged.
                BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(bufferedImage)));
                Result result = new MultiFormatReader().decode(binaryBitmap, hintMap);
                if (result != null) {
                    String urlText = result.getText();
                    LOG.log(Level.FINE, "Extracted [{0}] from qr code", urlText);
                    // The decoded text is read as a URL whose signedEmailAddress query parameter
                    // holds the address as JSON.
                    signedEmailAddress = SignedEmailAddress.fromJSON(new JSONObject(extractQueryParametersFromURL(urlText).get("signedEmailAddress")));
                    if (ws.isEmailValid(signedEmailAddress)) {
                        ws.addSignedEmailAddress(signedEmailAddress);
                        // Hiding the modal dialog lets setVisible return in the re-validation
                        // loop, which then disposes the dialog and moves on to the next address.
                        reValidateEmailDialog.setVisible(false);
                    } else {
                        validateTextArea.setText("Confirmation code is invalid.  Please try requesting another confirmation code.");
                    }
                } else {
                    LOG.log(Level.WARNING, "Failed to extract QR code from image");
                }

            } catch (Exception ex) {
                LOG.log(Level.WARNING, "Fault attempting to extract QR code from image", ex);
            }
        });
        // The area starts disabled; sendValidationRequest enables it once the request has been
        // sent.
        validateTextArea.setEnabled(false);
        validateTextArea.setLineWrap(true);
        validateTextArea.setWrapStyleWord(true);
        final JScrollPane scrollPane = new JScrollPane(validateTextArea);
        qrCodePanel.add(scrollPane, BorderLayout.CENTER);
        final JButton validationButton = new JButton("Request Validation");
        validationButton.addActionListener(e -> sendValidationRequest(oldEmailAddress, validateTextArea, "You email address needs to be re-validated.  You should receive a new email messages with a validation code. "));
        resultPanel.add(qrCodePanel, BorderLayout.CENTER);
        final JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.add(Box.createHorizontalGlue());
        toolBar.add(createExitButton());
        toolBar.add(Box.createHorizontalStrut(10));
        toolBar.add(validationButton);
        toolBar.add(Box.createHorizontalStrut(5));
        resultPanel.add(toolBar, BorderLayout.SOUTH);
        // Pastes into the area now go through ReValidateProxyAction, which runs the standard paste
        // and then checks what arrived.
        Action action = validateTextArea.getActionMap().get("paste-from-clipboard");
        validateTextArea.getActionMap().put("paste-from-clipboard", new ReValidateProxyAction(action));
        sendValidationRequest(oldEmailAddress, validateTextArea, "Check your email for a validation email message. ");
        return resultPanel;
    }

    /**
     * Wraps the text area's paste action. It clears the area first so the pasted text becomes the
     * area's whole content, then tries to read it as a signed address in JSON. A valid address is
     * stored and the dialog hidden. Text that parses but is not valid stays in place, and a parse
     * failure replaces it with the invalid-code message.
     */
    class ReValidateProxyAction extends AbstractAction {
        private final Action action;

        public ReValidateProxyAction(Action action) {
            this.action = action;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            validateTextArea.setText("");
            action.actionPerformed(e); // paste
            try {
               JSONObject json = new JSONObject(validateTextArea.getText());
               signedEmailAddress = SignedEmailAddress.fromJSON(json);
                if (ws.isEmailValid(signedEmailAddress)) {
                    ws.addSignedEmailAddress(signedEmailAddress);
                    reValidateEmailDialog.setVisible(false);
                }
            } catch (Exception ex) {
                validateTextArea.setText("Confirmation code is invalid.  Please try requesting another confirmation code.");
            }
        }
    }

    /**
     * Records the time in timeStamp, then sends the request and updates the area on the event
     * thread, putting the given description before the fixed instructions. Clearing the frame's
     * default button means Enter no longer triggers a button there.
     */
    public void sendValidationRequest(String oldEmailAddress, JTextArea validateTextArea, String description) {
        timeStamp = MiviVia.getSystemCurrentTimeMillis();
        SwingUtilities.invokeLater(() -> {
            HashMap<String, String> options = new HashMap<>();
            // The only request option names the application with a fixed string.
            options.put("application", "io.miviVia.miviViaFiles");
            ws.sendEmailValidationRequest(
                    "https://service.example",
                    "MiviVia Shell",
                    options,
                    oldEmailAddress,
                    timeStamp,
                    Locale.getDefault());
            validateTextArea.setEnabled(true);
            validateTextArea.setText(description + "It should have a subject line that starts with MiviVia Validation Code. Open that email and drag and drop the QR code to this area.");
            this.getRootPane().setDefaultButton(null);
        });
    }

    /**
     * Splits at '?' and reads only the segment after the first one, so a second '?' ends the
     * query. Each '&'-separated pair is split at its first '=' and both halves are URL-decoded as
     * UTF-8. Pairs without '=' are skipped, later duplicates overwrite earlier ones, and a URL
     * with no query yields an empty map. Example: "x?a=1&b=p%2Bq+r&c" gives a=1 and b="p+q r", and
     * c is dropped.
     */
    public Map<String, String> extractQueryParametersFromURL(String url) {
        final Map<String, String> result = new HashMap<>();
        String[] urlParts = url.split("\\?");
        if (urlParts.length > 1) {
            String query = urlParts[1];
            for (String param : query.split("&")) {
                int index = param.indexOf('=');
                if (index > -1) {
                    String key = URLDecoder.decode(param.substring(0, index), StandardCharsets.UTF_8);
                    String value = URLDecoder.decode(param.substring(index + 1), StandardCharsets.UTF_8);
                    result.put(key, value);
                }
            }
        }
        return result;
    }

    /**
     * Once setVisible returns, the subscription is checked a single time; if there is none for
     * this application type, the shell exits.
     */
    public void showWaitForSubscription() {
        WaitForSubscriptionDialog waitForSubscriptionDialog = new WaitForSubscriptionDialog();
        waitForSubscriptionDialog.setVisible(true);
        if(!ws.isSubscribed(ApplicationType.MiviViaShell)) {
            // clearly the user didn't subscribe
            MiviViaShell.getInstance().exit();
        }
    }

    /**
     * Each Exit button ends the JVM directly with status 0, without going through the shell's
     * exit.
     */
    private JButton createExitButton() {
        JButton exitButton = new JButton("Exit");
        exitButton.addActionListener(event -> {
            System.exit(0);
        });
        return exitButton;
    }

    /**
     * Builds the six-digit code entry for the authentication dialog. The mask accepts only digits
     * in its six slots, and every document change checks the code against the generator's current
     * password. A match hides the dialog and opens the connection dialog; once guards this so
     * repeated document events cannot open it twice. If the mask cannot be parsed, the returned
     * panel holds only the fault text.
     */
    private Container createAuthenticate() {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.add(Box.createVerticalStrut(5), BorderLayout.NORTH);
        try {
            // Three digits, a gap and three more digits. Unfilled slots read as spaces under
            // MaskFormatter's default, and spaces are removed before comparing, so the length
            // reaches 6 only when all six digits are typed.
            MaskFormatter formatter = new MaskFormatter("# # #    # # #");
            formatter.setAllowsInvalid(false);
            authenticationCode = new JFormattedTextField(formatter);
        } catch (ParseException ex) {
            panel.add(new JLabel("Fault " + ex), BorderLayout.CENTER);
            return panel;
        }
        AtomicBoolean once = new AtomicBoolean(false);
        authenticationCode.setColumns(6);
        authenticationCode.setPreferredSize(new Dimension(authenticationCode.getWidth(), 24));
        authenticationCode.getDocument().addDocumentListener(new DocumentListener() {
            // Counts mismatches for this one field and is never reset, so failures add up across
            // clears.
            int tryCounter = 0;
            @Override
            public void insertUpdate(DocumentEvent e) {
                checkCode();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                checkCode();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                checkCode();
            }

            private void checkCode() {
                String code = authenticationCode.getText().replace(" ", "");
                if(code.length() == 6) {
                    try {
                        // Generated afresh on each full entry, so the comparison uses the code
                        // valid at that moment; an InvalidKeyException leaves the field untouched.
                        String expected = OneTimePasswordGenerator.getInstance().generatePasswordString();
                        if(code.equals(expected)) {
                            if(once.compareAndSet(false, true)) {
                                authenticateDialog.setVisible(false);
                                showMainView();
                            }
                        } else {
                            // bad code -- provide feedback
                            SwingUtilities.invokeLater(() -> {
                                Toolkit.getDefaultToolkit().beep();
                                authenticationCode.setText("");
                            });
                            // after too many failed tries, zeroize
                            tryCounter++;
                            // Mismatches 1 to 20 only beep and clear the field. From the 21st
                            // mismatch on, each one sets the zeroizer password, enables it and
                            // triggers zeroize with the same fixed string.
                            if(tryCounter > 20) {
                                ws.setZeroizerPassword("ZEROIZER_PASSWORD_PLACEHOLDER");
                                ws.setZeroizerPasswordEnabled(true);
                                ws.zeroize("ZEROIZER_PASSWORD_PLACEHOLDER");
                            }
                        }
                    } catch (InvalidKeyException ignored) {
                    }
                }
            }
        });
        // Both ctrl V and meta V map to paste, so a copied code can be pasted with either key
        // convention.
        authenticationCode.getInputMap().put(KeyStroke.getKeyStroke("ctrl V"), "paste-from-clipboard");
        authenticationCode.getInputMap().put(KeyStroke.getKeyStroke("meta V"), "paste-from-clipboard");
        panel.add(authenticationCode, BorderLayout.CENTER);
        // Equal struts of 102 on each side narrow the field toward the middle of the dialog.
        panel.add(Box.createHorizontalStrut(102), BorderLayout.WEST);
        panel.add(Box.createHorizontalStrut(102), BorderLayout.EAST);
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.add(Box.createHorizontalGlue());
        JButton exitButton = createExitButton();
        toolBar.add(exitButton);
        toolBar.add(Box.createHorizontalStrut(10));
        panel.add(toolBar, BorderLayout.SOUTH);
        // This is the frame's root pane, and Exit becomes its default button.
        JRootPane rootPane = getRootPane();
        if(rootPane != null)
            rootPane.setDefaultButton(exitButton);
        authenticationCode.requestFocus();
        return panel;
    }

    /**
     * Builds and shows the dialog on the event thread. createDialog gives a modal dialog, so
     * setVisible does not return until a matching code hides it. The second
     * setLocationRelativeTo(null) centres the packed dialog on screen.
     */
    public void showAuthenticate() {
        SwingUtilities.invokeLater(() -> {
            final JOptionPane optionPane = new JOptionPane();
            authenticateDialog = optionPane.createDialog(this, "Enter Authentication Code");
            authenticateDialog.setContentPane(createAuthenticate());
            authenticateDialog.setLocationRelativeTo(this);
            authenticateDialog.pack();
            authenticateDialog.setLocationRelativeTo(null);
            authenticateDialog.setVisible(true);
        });
    }

    private final static String AUTHENTICATOR_TOOL_TIP = "Scan the QR code to create a new account with you 2-factor authentication application.";
    /**
     * Shows the generator's key as a 300 by 300 QR image for an authenticator app. It reads
     * setupAuthenticatorDialog's root pane, so that field must already hold the dialog, as
     * showSetupAuthenticator ensures. Done commits the key, closes and disposes the dialog and
     * opens the connection dialog. Exit is offered only when setup is true.
     */
    private Container createSetupAuthenticator(boolean setup) {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        JToolBar toolBar = new JToolBar();
        toolBar.add(Box.createHorizontalGlue());
        toolBar.add(Box.createHorizontalStrut(5));
        JLabel label = new JLabel("Scan the following QR code");
        label.setToolTipText(AUTHENTICATOR_TOOL_TIP);
        toolBar.add(label);
        toolBar.add(Box.createHorizontalStrut(5));
        toolBar.add(Box.createHorizontalGlue());
        panel.add(toolBar, BorderLayout.NORTH);
        BufferedImage bufferedImage = OneTimePasswordGenerator.getInstance().getQRImage(300, 300);
        JLabel qrLabel = new JLabel();
        qrLabel.setToolTipText(AUTHENTICATOR_TOOL_TIP);
        qrLabel.setIcon(new ImageIcon(bufferedImage));
        panel.add(qrLabel, BorderLayout.CENTER);
        JToolBar buttonBar = new JToolBar();
        buttonBar.add(Box.createHorizontalGlue());
        if(setup) {
            buttonBar.add(createExitButton());
        }
        final JButton doneButton = new JButton("Done");
        doneButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ignored) {
                OneTimePasswordGenerator.getInstance().commitKey();
                setupAuthenticatorDialog.setVisible(false);
                setupAuthenticatorDialog.dispose();
                showMainView();
            }
        });
        JRootPane rootPane = setupAuthenticatorDialog.getRootPane();
        rootPane.setDefaultButton(doneButton);
        buttonBar.add(doneButton);
        panel.add(buttonBar, BorderLayout.SOUTH);
        return panel;
    }

    public void showSetupAuthenticator(boolean setup) {
        SwingUtilities.invokeLater(() -> {
            final JOptionPane optionPane = new JOptionPane();
            // The dialog is assigned before its content is built, as createSetupAuthenticator
            // requires.
            setupAuthenticatorDialog = optionPane.createDialog(this, "Setup Authenticator");
            setupAuthenticatorDialog.setSize(300, 324);
            setupAuthenticatorDialog.setContentPane(createSetupAuthenticator(setup));
            setupAuthenticatorDialog.setLocationRelativeTo(this);
            setupAuthenticatorDialog.setVisible(true);
        });
    }

    /**
     * The connection dialog's success flag is read after setVisible returns, and when it is false
     * the shell exits.
     */
    public void showMainView() {
        SwingUtilities.invokeLater(() -> {
            ConnectionDialog connectionDialog = new ConnectionDialog();
            connectionDialog.setVisible(true);
            if(!connectionDialog.success) {
                // User did not select a connection
                MiviViaShell.getInstance().exit();
            }
        });
    }

    /**
     * Stores the conversation; null means disconnected and skips everything else. Each other
     * endpoint that is a thing sets the cursor color from its connection type, so with several
     * such endpoints the last one iterated wins. Example: a thing on a client tunnel leaves the
     * tag-switch color.
     */
    public void connect(ConversationID conversationID) {
        this.conversationID = conversationID;
        if(this.conversationID != null) {
            ws.getAllOtherEndpointIDs().forEach(endpointID -> {
                Endpoint endpoint = ws.getEndpoint(endpointID);
                if(endpoint.isThing())
                    setCursorColor(ws.getEndpointConnectionType(endpointID));
            });
            // keep the cursor color in step with connection changes; one listener serves every
            // later connect
            if(!cursorFollowsConnections) {
                cursorFollowsConnections = true;
                // The listener recolors the cursor from the reported connection type for every
                // event about a thing endpoint, whether or not a conversation is active.
                MiviVia.getInstance().addEndpointConnectionChangeListener(new EndpointConnectionChangeListener() {
                    @Override
                    public void endpointConnected(Endpoint endpoint, boolean isConnected, ConnectionType connectionType) {
                        if(endpoint.isThing()) {
                            setCursorColor(connectionType);
                        }
                    }

                    @Override
                    public void endpointBacklogChanged(Endpoint endpoint, boolean inSync, double percentComplete, ConnectionType connectionType) {
                    }
                });
            }
        }
    }

    /**
     * Forgets the conversation as connect(null) does and shows the disconnected cursor.
     */
    public void disconnect() {
        connect(null);
        setCursorColor(ConnectionType.none);
    }

    /**
     * Maps none to the disconnected color, client and server to the peer-to-peer color, and the
     * two tunnel types to the tag-switch color; any type not named leaves the color as it was. The
     * repaint is queued through invokeLater, so this method can be called from any thread.
     */
    private void setCursorColor(ConnectionType connectionType) {
        switch (connectionType) {
            case none -> Terminal.getInstance().cursorBackground = Terminal.DISCONNECTED_COLOR;
            case client, server -> Terminal.getInstance().cursorBackground = Terminal.PEER_TO_PEER_COLOR;
            case clientTunnel, serverTunnel -> Terminal.getInstance().cursorBackground = Terminal.TAG_SWITCH_COLOR;
        }
        SwingUtilities.invokeLater(this::repaint);
    }

    public boolean isConnected() {
        return conversationID != null;
    }

    /**
     * Encodes the new column and row counts as auxiliary control data for the remote
     * pseudo-terminal; when not connected, it only logs a warning.
     */
    public void sendResizeToPty(int columns, int rows) {
        if(isConnected()) {
            AuxiliaryControlData auxiliaryControlData = AuxiliaryControlData.resizePTY(columns, rows);
            ws.sendRTSAuxiliaryControlData(conversationID, auxiliaryControlData.toByteArray());
        } else {
            LOG.log(Level.WARNING, "Unable to send resizePTY because we are not connected");
        }
    }

    /**
     * Appends remote output to inBuffer for the next scheduled flush. If it would not fit, the
     * buffered chars and then the new ones go straight to the emulator in that order, and the
     * screen is updated at once. Example: with 65000 chars held and 1000 arriving, 66000 exceeds
     * 65536, so 65000 and then 1000 are sent directly and the buffer starts empty again.
     */
    public void receiveByteArrayFromPty(char[] charArray) {
        synchronized (inBuffer) {
            if(inBufferPos + charArray.length > inBuffer.length) {
                // inbuffer wont hold it flush inBuffer
                Terminal.getInstance().sendToTerminalEmulator(inBuffer, inBufferPos);
                // Now send charArray
                Terminal.getInstance().sendToTerminalEmulator(charArray, charArray.length);
                inBufferPos = 0;
                updateScrollBar();
                repaint();
            } else {
                System.arraycopy(charArray, 0, inBuffer, inBufferPos, charArray.length);
                inBufferPos += charArray.length;
            }
        }
    }

    public void updateDirectory(String directoryName, List<VirtualFile> files) {
        // Hands directory listings to the terminal unchanged.
        Terminal.getInstance().updateDirectory(directoryName, files);
    }

    public void pathForbidden(String pathName) {
        Terminal.getInstance().pathForbidden(pathName);
    }

    public void sendToPty(String text) {
        sendToPty(text.toCharArray());
    }

    public void sendToPty(char [] charArray) {
        // Data is sent only while a conversation exists; otherwise it is dropped without notice.
        if(isConnected()) {
            ws.sendRTSData(conversationID, charArray, charArray.length);
        }
    }

    public void sendToPty(char character) {
        char [] charArray = new char[1];
        charArray[0] = character;
        sendToPty(charArray);
    }

    /**
     * Each byte is widened without its sign, so -1 becomes char 255 instead of 65535 and every
     * value stays within 0 to 255.
     */
    public void sendToPty(byte [] byteArray) {
        char [] charArray = new char[byteArray.length];
        for(int i=0;i<byteArray.length;i++) {
            charArray[i] = (char) (byteArray[i] & 0xFF);
        }
        sendToPty(charArray);
    }

    /**
     * When connected, the transfer dialog is built and shown on an executor thread, with no owner
     * window and the current remote federation ID; when not connected, nothing happens.
     */
    public void sendFileToPTY(File file) {
        if(isConnected()) {
            executor.submit(() -> {
                FileTransferDialog fileTransferDialog = new FileTransferDialog(
                        null,
                        file,
                        federationID);
                fileTransferDialog.setVisible(true);
            });
        }
    }

    /**
     * Asks the remote side for the named file through auxiliary control data; it does nothing when
     * not connected.
     */
    public void sendGetFileToPTY(String fileName) {
        if(isConnected()) {
            AuxiliaryControlData auxiliaryControlData = AuxiliaryControlData.getFile(fileName);
            ws.sendRTSAuxiliaryControlData(conversationID, auxiliaryControlData.toByteArray());
        }
    }

    long txCounter = 0;
    final private static byte[] HEX_ARRAY = "0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);
    /**
     * Each byte becomes two uppercase hex digits, high nibble first, after its sign is masked off.
     * Example: byte 0xAB is 171; 171 >>> 4 is 10, giving 'A', and 171 & 0x0F is 11, giving 'B'. An
     * empty array gives an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        byte[] hexChars = new byte[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars, StandardCharsets.UTF_8);
    }

    /**
     * Set the federation ID of the remote and update the window title if it changed.
     *
     * @param federationID The remote federation ID
     */
    public void setRemoteFederationID(FederationID federationID) {
        if(!Objects.equals(this.federationID, federationID)) {
            this.federationID = federationID;
            updateTitle();
        }
    }

    /**
     * Builds the title from "wsh", then the version in parentheses, then the user name and email
     * in brackets when logged in, then ": " and the federation ID when one is set. The version
     * comes from an asset properties file and falls back to 0.0.000 when its key is absent; when
     * getAsset returns null or reading fails, the version part is left out. Example: version 1.4
     * with no login or federation gives "wsh (1.4) ".
     */
    public void updateTitle() {
        String userName = null;
        String emailAddress = null;
        if(ws != null && ws.isInitialized() && ws.isLoggedIn()) {
            Endpoint myEndpoint = ws.getMyEndpoint();
            userName = myEndpoint.getEndpointName();
            emailAddress = myEndpoint.getSignedEmailAddress().emailAddress;
        }
        String applicationVersion = null;
        try (InputStream inputStream = MiviVia.getAsset("applicationVersion.properties")) {
            if(inputStream != null) {
                Properties properties = new Properties();
                properties.load(inputStream);
                applicationVersion = properties.getProperty("version","0.0.000");
            }
        } catch (Exception ignored) {
        }
        StringBuilder sb = new StringBuilder();
        sb.append("wsh ");
        if(applicationVersion != null) {
            sb.append("(").append(applicationVersion).append(") ");
        }
        if(userName != null) {
            sb.append("[").append(userName).append("/").append(emailAddress).append("] ");
        }
        if(federationID != null) {
            sb.append(": ").append(federationID);
        }
        setTitle(sb.toString());
    }

    /**
     * Login button used by showLogin and validatePassword, which disable it, re-enable it and make
     * it the default button.
     */
    final JButton loginButton = new JButton("Login");

    /**
     * Blocks until the modal dialog closes and returns the typed password, or null when anything
     * throws. With null options and DEFAULT_OPTION the pane shows its own OK button, which closes
     * the dialog with a value set. The Login button here instead runs the full validation and
     * onboarding steps on the executor without closing the dialog.
     */
    public String promptUserForPassword() {
        try {
            // A Login button of its own: the shared one keeps the login dialog's listener, and each
            // prompt would add one more.
            final JButton loginButton = new JButton("Login");
            final JPasswordField passwordField = new JPasswordField(20);
            final JPanel panel = new JPanel();
            panel.setLayout(new BorderLayout());
            final JPanel passwordPanel = new JPanel();
            passwordPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

            passwordField.setPreferredSize(new Dimension(passwordField.getWidth(), 32));
            passwordField.setEchoChar('*');
            passwordField.addFocusListener(new FocusListener() {
                public void focusGained(FocusEvent fe) {
                    passwordField.setCaretPosition(passwordField.getPassword().length);
                }

                public void focusLost(FocusEvent fe) {

                }
            });

            final JLabel feedbackLabel = new JLabel("           ");
            feedbackLabel.setForeground(new Color(0x466FF4));
            final JToggleButton viewButton = new JToggleButton();
            viewButton.setIcon(ImageUtils.visibilityOnIcon);
            viewButton.setToolTipText("Make password visible");
            viewButton.setSelectedIcon(ImageUtils.visibilityOffIcon);
            viewButton.setBorderPainted(false);
            viewButton.setContentAreaFilled(false);
            viewButton.setOpaque(true);

            viewButton.setBackground(panel.getBackground());
            viewButton.addActionListener((e) -> SwingUtilities.invokeLater(() -> {
                feedbackLabel.setText("           ");
                if(viewButton.isSelected()) {
                    viewButton.setToolTipText("Hide password");
                    passwordField.setEchoChar((char)0);
                } else {
                    viewButton.setToolTipText("Make password visible");
                    passwordField.setEchoChar('*');
                }
                passwordField.requestFocusInWindow();
            }));
            passwordPanel.add(passwordField);
            passwordPanel.add(viewButton);

            passwordField.requestFocusInWindow();
            passwordField.setText("");
            passwordField.addKeyListener(new java.awt.event.KeyAdapter() {
                @Override
                public void keyTyped(KeyEvent e) {
                    super.keyTyped(e);
                    if (e.getKeyChar() != '\n') {
                        feedbackLabel.setText("           ");
                        feedbackLabel.setIcon(null);
                    }
                }
            });
            panel.add(passwordPanel, BorderLayout.CENTER);
            panel.add(Box.createHorizontalStrut(10), BorderLayout.WEST);
            JToolBar toolBar = new JToolBar();
            toolBar.setFloatable(false);
            loginButton.addActionListener((event -> {
                String password = String.valueOf(passwordField.getPassword());
                if(!password.isEmpty()) {
                    executor.submit(() -> {
                        loginButton.setEnabled(false);
                        feedbackLabel.setText("Logging in ...");
                        PasswordValidationResult passwordValidationResult = ws.validatePassword(password);
                        if (PasswordValidationResult.isPass(passwordValidationResult)) {
                            feedbackLabel.setText("Finishing setup ...");
                            ws.getMyEndpoint();
                            try {
                                TimeUnit.MILLISECONDS.sleep(500);
                            } catch (Exception ignored) {
                            }
                            List<String> oldEmailAddresses = MiviViaShell.getInstance().getOldEmailAddresses();
                            if(oldEmailAddresses == null) {
                                // If we get a null we are likely already onboarded and/or initialized but just
                                // not logged in
                                TtyFeatures.getInstance().onboardingComplete();
                            } else if (oldEmailAddresses.isEmpty()) {
                                showCreateUserProfile();
                            } else {
                                // if here then we need to re-validate email
                                showReValidateEmailAddresses(oldEmailAddresses);
                            }
                        } else {
                            loginButton.setEnabled(true);
                            feedbackLabel.setText("Bad password");
                            feedbackLabel.setIcon(ImageUtils.merlinDerpedIcon);
                            Toolkit.getDefaultToolkit().beep();
                        }
                    });
                } else {
                    Toolkit.getDefaultToolkit().beep();
                }
            }));
            toolBar.add(Box.createHorizontalStrut(10));
            toolBar.add(feedbackLabel);
            toolBar.add(Box.createHorizontalGlue());
            toolBar.add(createExitButton());
            toolBar.add(Box.createHorizontalStrut(10));
            toolBar.add(loginButton);
            toolBar.add(Box.createHorizontalStrut(5));
            panel.add(toolBar, BorderLayout.SOUTH);

            final JOptionPane optionPane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null, null, null);
            optionPane.setInitialValue(null);
            optionPane.setComponentOrientation(this.getComponentOrientation());

            final JDialog dialog = optionPane.createDialog(this, "Enter Password");

            dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowOpened(WindowEvent e) {
                    passwordField.requestFocus();
                };
            });

            optionPane.selectInitialValue();
            dialog.setVisible(true);

            dialog.dispose();
            // Closing the window leaves the pane's value null, which is how a cancelled prompt is
            // told apart from OK.
            if(optionPane.getValue() == null) {
                return null;
            }
            return new String(passwordField.getPassword());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Shows the field in a modal message dialog and returns its text however the dialog was
     * closed, or an empty string if nothing was typed.
     */
    public String promptUserForText(String message) {
        final JPanel panel = new JPanel();
        final JTextField textField = new JTextField(20);
        panel.add(textField);
        textField.requestFocusInWindow();
        JOptionPane.showMessageDialog(this, panel,message, JOptionPane.PLAIN_MESSAGE);
        return textField.getText();
    }

    /**
     * Returns true only when Yes, at index 0, is chosen; No gives 1 and closing the window gives
     * -1, and both mean false.
     */
    public boolean promptYesNo(String message) {
        final Object[] options = {"Yes", "No"};
        final int ok = JOptionPane.showOptionDialog(this, message, "Warning",
                JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
                null, options, options[0]);
        return ok == 0;
    }

    /**
     * Display a message in some fashion
     *
     * @param message The message to display
     */
    public void showMessage(String message) {
        // The message serves as both the dialog title and its body.
        JOptionPane.showMessageDialog(this, message, message, JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Cancels the flush task with interruption, then calls shutdownNow, which tries to interrupt
     * running tasks and drops queued ones. The keepRunning flag, checked under this lock, makes
     * later calls do nothing.
     */
    public synchronized void shutdown() {
        if(keepRunning) {
           keepRunning = false;
            LOG.log(Level.INFO, "Shutdown");
            if(nagleFuture != null && !nagleFuture.isCancelled()) {
                nagleFuture.cancel(true);
                nagleFuture = null;
                LOG.log(Level.INFO, "Canceled naggle");
            }
            LOG.log(Level.INFO, "Shutdown executor");
            executor.shutdownNow();
        }
    }

    /**
     *
     * @param e the event to be processed
     */
    @Override
    public synchronized void adjustmentValueChanged(AdjustmentEvent e) {
        // Only changes made by the user reach the terminal. Changes from updateScrollBar are
        // skipped through scrollUpdate. Both methods hold this window's lock, so a change made on
        // one thread is neither skipped nor fed back because of the other thread's flag.
        if(!scrollUpdate) {
            Terminal.getInstance().setScrollPosition(e.getValue());
        }
    }

    /**
     * Sets value, extent, minimum and maximum in one call, inverting the terminal's scroll
     * position so that position 0 puts the thumb at the bottom. Example: a buffer of 1000 with
     * height 24 and position 0 gives value 976 and extent 24, the end of the range; position 100
     * gives 876.
     */
    synchronized void updateScrollBar() {
        scrollUpdate = true;
        int scrollPos = Terminal.getInstance().scrollPosition;
        int scrollSize = Terminal.getInstance().terminalEmulator.getScrollBackBufferSize();
        int height = Terminal.getInstance().terminalHeight;
        scrollBar.setValues(scrollSize - scrollPos - height, height, 0, scrollSize);
        scrollUpdate = false;
    }

    /**
     * Invoked when the mouse wheel is rotated.
     *
     * @param mouseWheelEvent MouseWheelEvent
     * @see MouseWheelEvent
     */
    @Override
    public void mouseWheelMoved(MouseWheelEvent mouseWheelEvent) {
        // Each wheel notch moves the terminal three units with the sign flipped: a rotation of 1
        // moves by -3 and -1 moves by 3. The event is consumed so that no enclosing component
        // scrolls as well.
        Terminal.getInstance().moveScroll(-3 * mouseWheelEvent.getWheelRotation());
        updateScrollBar();
        mouseWheelEvent.consume();
    }
}
