package io.miviVia.gui.miviViaTerminal;

import io.miviVia.MiviVia;
import io.miviVia.subscription.ApplicationType;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
 * Shown after login when there is no MiviViaShell subscription. It checks the subscription every
 * POLL_PERIOD milliseconds and closes itself once there is one. Its Close button, or closing the
 * window, closes it at once; the caller then ends the program when there is still none.
 */
public class WaitForSubscriptionDialog extends JDialog {
    private static final Logger LOG = Logger.getLogger(WaitForSubscriptionDialog.class.getSimpleName());
    static final int POLL_PERIOD = 1000;

    private final Timer pollTimer;

    public WaitForSubscriptionDialog() {
        super(MiviViaTerminal.getInstance(), "Subscription Required", ModalityType.APPLICATION_MODAL);
        initComponents();
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        pollTimer = new Timer(POLL_PERIOD, e -> {
            if (MiviVia.getInstance().isSubscribed(ApplicationType.MiviViaShell)) {
                LOG.log(Level.INFO, "Subscription found");
                dispose();
            }
        });
        // Polling starts once the window is open, so a close found by the timer cannot come
        // before setVisible and leave a dialog that nothing closes.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                pollTimer.start();
            }
        });
        pack();
        setLocationRelativeTo(getOwner());
    }

    @Override
    public void dispose() {
        pollTimer.stop();
        super.dispose();
    }

    private void initComponents() {
        JPanel dialogPane = new JPanel(new BorderLayout(12, 0));
        dialogPane.setBorder(new EmptyBorder(12, 12, 12, 12));

        JLabel iconLabel = new JLabel(ImageUtils.merlinConfusedIcon);
        dialogPane.add(iconLabel, BorderLayout.WEST);

        JLabel messageLabel = new JLabel("<html><b>A MiviViaShell subscription is needed.</b><br><br>"
                + "MiviViaShell runs only with a subscription to it. This window closes by itself<br>"
                + "as soon as the subscription is active. Closing it now ends the program.</html>");
        dialogPane.add(messageLabel, BorderLayout.CENTER);

        JPanel buttonBar = new JPanel(new GridBagLayout());
        buttonBar.setBorder(new EmptyBorder(12, 0, 0, 0));
        ((GridBagLayout) buttonBar.getLayout()).columnWidths = new int[]{0, 80};
        ((GridBagLayout) buttonBar.getLayout()).columnWeights = new double[]{1.0, 0.0};
        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(e -> dispose());
        buttonBar.add(closeButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        dialogPane.add(buttonBar, BorderLayout.SOUTH);

        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(dialogPane, BorderLayout.CENTER);
        getRootPane().setDefaultButton(closeButton);
    }
}
