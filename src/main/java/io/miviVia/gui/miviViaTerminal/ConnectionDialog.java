/*
 * A modal dialog that lets the user pick one linked thing endpoint as the terminal's remote shell.
 * getLinkedThings filters the SDK's endpoints, refresh rebuilds the list model while keeping the
 * selection, and a connection listener, registered in the constructor and removed in dispose,
 * reruns refresh on the Swing thread whenever a thing connects or disconnects. ok stores the
 * chosen endpoint's federation ID in the terminal window and sets success before closing. The OK
 * button is enabled only while a row is selected.
 */
package io.miviVia.gui.miviViaTerminal;

import io.miviVia.MiviVia;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.networking.ConnectionType;
import io.miviVia.networking.EndpointConnectionChangeListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
 * The main view: lists the thing endpoints (PTYs) this TTY is linked to, each with its connection
 * icon, name and endpoint ID. Choosing one and OK makes it the remote of the terminal and sets
 * success. Cancel or closing the window leaves success false. The list follows link changes
 * while the dialog is open, so a PTY that links up later appears.
 */
public class ConnectionDialog extends JDialog {
    private static final Logger LOG = Logger.getLogger(ConnectionDialog.class.getSimpleName());

    /**
     * True once the user has chosen a PTY and pressed OK.
     */
    public boolean success = false;

    /**
     * SDK singleton, shared by the listener, the list and the renderer.
     */
    private final MiviVia ws = MiviVia.getInstance();
    private final DefaultListModel<Endpoint> listModel = new DefaultListModel<>();
    private final JList<Endpoint> endpointList = new JList<>(listModel);
    private final JLabel statusLabel = new JLabel();
    private final JButton okButton = new JButton("OK");
    private final JButton cancelButton = new JButton("Cancel");

    /**
     * Kept in a field so that dispose can remove the very listener that was added.
     */
    private final EndpointConnectionChangeListener connectionChangeListener = new EndpointConnectionChangeListener() {
        @Override
        public void endpointConnected(Endpoint endpoint, boolean isConnected, ConnectionType connectionType) {
            if (endpoint != null && endpoint.isThing()) {
                // The SDK may call from another thread, so refresh, which changes the list model,
                // is moved onto the Swing event thread.
                SwingUtilities.invokeLater(ConnectionDialog.this::refresh);
            }
        }

        // Backlog progress does not change which PTYs are listed, so it is ignored.
        @Override
        public void endpointBacklogChanged(Endpoint endpoint, boolean inSync, double percentComplete, ConnectionType connectionType) {
        }
    };

    public ConnectionDialog() {
        // Modal, so the caller's setVisible blocks until the dialog closes, after which it can
        // read success.
        super(MiviViaTerminal.getInstance(), "Connect to a Remote Shell", true);
        initComponents();
        // Dispose on close runs the overridden dispose below, so the listener is removed on every
        // way out.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // The list is filled before the listener is added and before pack, so the first layout is
        // sized to real content.
        refresh();
        ws.addEndpointConnectionChangeListener(connectionChangeListener);
        pack();
        setLocationRelativeTo(getOwner());
    }

    /**
     * The linked PTYs, in the order the SDK gives them.
     */
    private List<Endpoint> getLinkedThings() {
        List<Endpoint> result = new ArrayList<>();
        // Only endpoints for which isThing is true are kept, so the terminal lists PTYs and not
        // other TTYs.
        ws.getAllOtherEndpoints().forEach(endpoint -> {
            if (endpoint.isThing()) {
                result.add(endpoint);
            }
        });
        return result;
    }

    /**
     * Rebuilds the list and keeps the chosen PTY chosen. A single PTY is chosen for the user.
     */
    void refresh() {
        // The selection is remembered by endpoint ID, since the rebuilt model holds the endpoint
        // objects newly returned by the SDK.
        Endpoint selected = endpointList.getSelectedValue();
        EndpointID selectedID = selected == null ? null : selected.getEndpointID();
        List<Endpoint> things = getLinkedThings();
        listModel.clear();
        things.forEach(listModel::addElement);
        int index = -1;
        // If the ID occurs more than once, the last match wins.
        for (int i = 0; i < things.size(); i++) {
            if (Objects.equals(things.get(i).getEndpointID(), selectedID)) {
                index = i;
            }
        }
        // Example: with no earlier choice and exactly one linked PTY, index becomes 0 so the user
        // can press OK at once; with two PTYs nothing is selected.
        if (index < 0 && things.size() == 1) {
            index = 0;
        }
        if (index >= 0) {
            endpointList.setSelectedIndex(index);
        } else {
            endpointList.clearSelection();
        }
        statusLabel.setText(things.isEmpty()
                ? "No remote shell (PTY) is linked yet. Waiting for one ..."
                : "Choose the remote shell (PTY) to connect to:");
        // clear and setSelectedIndex also fire the selection listener, but the button is set here
        // too so the state is correct whatever the selection listener saw during the rebuild.
        okButton.setEnabled(endpointList.getSelectedValue() != null);
        endpointList.repaint();
    }

    private void ok() {
        Endpoint endpoint = endpointList.getSelectedValue();
        // With nothing selected, OK does nothing and the dialog stays open.
        if (endpoint != null) {
            LOG.log(Level.INFO, "Connecting to {0} [{1}]", new Object[]{endpoint.getEndpointName(), endpoint.getEndpointID()});
            MiviViaTerminal.getInstance().setRemoteFederationID(endpoint.getFederationID());
            success = true;
            dispose();
        }
    }

    @Override
    public void dispose() {
        // Removed before the window is released so that no later refresh runs on a disposed
        // dialog.
        ws.removeEndpointConnectionChangeListener(connectionChangeListener);
        super.dispose();
    }

    /**
     * Shows the connection icon, the name and, smaller, the endpoint ID of a PTY.
     */
    private class EndpointCellRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                      boolean isSelected, boolean cellHasFocus) {
            // The super call sets the selection colours and focus border; the code below only
            // replaces text, icon and spacing.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof Endpoint endpoint) {
                // The icon comes from the SDK's current connection type for the endpoint, so it
                // updates on each repaint after refresh.
                setIcon(ImageUtils.getIconForConnectionType(ws.getEndpointConnectionType(endpoint.getEndpointID())));
                // The name and ID are escaped so that characters like < in them show as text
                // inside the HTML label.
                setText("<html><b>" + escape(endpoint.getEndpointName()) + "</b><br><small>"
                        + escape(String.valueOf(endpoint.getEndpointID())) + "</small></html>");
                // This one component is reused for every row, so border and gap are set again on
                // each call.
                setBorder(new EmptyBorder(4, 4, 4, 4));
                setIconTextGap(8);
            }
            return this;
        }
    }

    private static String escape(String text) {
        if (text == null) {
            // A missing name renders as an empty bold line instead of the text "null".
            return "";
        }
        // & is replaced first so that the entities added for < and > are not escaped a second
        // time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void initComponents() {
        JPanel dialogPane = new JPanel(new BorderLayout(0, 8));
        dialogPane.setBorder(new EmptyBorder(12, 12, 12, 12));

        dialogPane.add(statusLabel, BorderLayout.NORTH);

        endpointList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        endpointList.setCellRenderer(new EndpointCellRenderer());
        endpointList.setVisibleRowCount(6);
        // Keeps the OK button in step with every selection change the user makes.
        endpointList.addListSelectionListener(e -> okButton.setEnabled(endpointList.getSelectedValue() != null));
        endpointList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The first click of the pair has already selected the row, so ok() acts on it;
                // locationToIndex returns -1 only for an empty list.
                if (e.getClickCount() == 2 && endpointList.locationToIndex(e.getPoint()) >= 0) {
                    ok();
                }
            }
        });
        JScrollPane scrollPane = new JScrollPane(endpointList);
        scrollPane.setBorder(BorderFactory.createEtchedBorder());
        scrollPane.setPreferredSize(new java.awt.Dimension(460, 220));
        dialogPane.add(scrollPane, BorderLayout.CENTER);

        // Column 0 has no component and weight 1.0, so it takes all extra width and pushes OK and
        // Cancel to the right edge.
        JPanel buttonBar = new JPanel(new GridBagLayout());
        buttonBar.setBorder(new EmptyBorder(12, 0, 0, 0));
        ((GridBagLayout) buttonBar.getLayout()).columnWidths = new int[]{0, 85, 80};
        ((GridBagLayout) buttonBar.getLayout()).columnWeights = new double[]{1.0, 0.0, 0.0};
        okButton.setEnabled(false);
        okButton.addActionListener(e -> ok());
        buttonBar.add(okButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));
        // Leaves success false; the overridden dispose still removes the listener.
        cancelButton.addActionListener(e -> dispose());
        buttonBar.add(cancelButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        dialogPane.add(buttonBar, BorderLayout.SOUTH);

        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(dialogPane, BorderLayout.CENTER);
        // Enter presses OK, which has effect only while OK is enabled.
        getRootPane().setDefaultButton(okButton);
    }
}
