package io.miviVia.gui.wizard;

import io.miviVia.gui.wizard.pageTemplates.PageTemplate;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * A panel showing the pages of a wizard through a PageTemplate, with the buttons Prev, Next,
 * Finish and Cancel below it. The pages are shown in the order given, the first at once.
 * Create it on the event thread, or before it is shown.
 */
public class WizardContainer extends JPanel {
    final JButton prevButton = new JButton("< Prev");
    final JButton nextButton = new JButton("Next >");
    final JButton finishButton = new JButton("Finish");
    final JButton cancelButton = new JButton("Cancel");

    private final PageTemplate pageTemplate;
    private final WizardController controller;

    public WizardContainer(PageTemplate pageTemplate, List<WizardPage> pages) {
        this.pageTemplate = pageTemplate;
        this.controller = new WizardController(this, pages);
        pageTemplate.registerController(controller);

        prevButton.addActionListener(e -> controller.prev());
        nextButton.addActionListener(e -> controller.next());
        finishButton.addActionListener(e -> controller.finish());
        cancelButton.addActionListener(e -> controller.cancel());

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
        buttonPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, getBackground().darker()));
        buttonPanel.add(prevButton);
        buttonPanel.add(nextButton);
        buttonPanel.add(finishButton);
        buttonPanel.add(cancelButton);

        setLayout(new BorderLayout());
        add(pageTemplate, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);

        controller.start();
    }

    /**
     * Fills the dialog with this wizard and packs it; closing the window cancels the wizard.
     */
    public void installIn(JDialog dialog) {
        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add(this, BorderLayout.CENTER);
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                controller.cancel();
            }
        });
        dialog.pack();
    }

    public WizardController getController() {
        return controller;
    }

    public PageTemplate getPageTemplate() {
        return pageTemplate;
    }

    void enableButtons(boolean prev, boolean next, boolean finish, boolean cancel) {
        Runnable runnable = () -> {
            prevButton.setEnabled(prev);
            nextButton.setEnabled(next);
            finishButton.setEnabled(finish);
            cancelButton.setEnabled(cancel);
        };
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }
}
