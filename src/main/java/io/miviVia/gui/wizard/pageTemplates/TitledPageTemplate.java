package io.miviVia.gui.wizard.pageTemplates;

import io.miviVia.gui.wizard.WizardPage;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * The TitledPageTemplate is a PageTemplate that can be registered with a WizardFrame, using the register member function,
 * in order to render WizardPages using the wizard frame.
 *
 * This template adds a title to the wizard page being rendered. The title of the WizardPage is used
 * as the string for the title. You can add a tool-tip description to each page, as well; the tooltip is
 * retrieved using WizardPage's getDescription member.
 *
 */
public class TitledPageTemplate extends PageTemplate {
    //
    // This template consists of a title and an inner wizardPage template
    //
    private final JLabel title = new JLabel();
    /**
     * The inner template holds and switches the page cards. This class only adds the title strip
     * above them.
     */
    private final PageTemplate innerTemplate = new DefaultPageTemplate();
    
    /**
     * Create the titled panel, using a DefaultPageTemplate
     */
    public TitledPageTemplate() {
        // Style the title
        Border outerBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
        // Draws a one-pixel black line under the title, inside a 5-pixel empty margin on every
        // side.
        Border innerBorder = BorderFactory.createMatteBorder(0, 0, 1, 0, Color.black);
        title.setBorder(BorderFactory.createCompoundBorder(outerBorder, innerBorder));
        
        // Construct the TitledPanel
        setLayout(new BorderLayout());
        add(title, BorderLayout.NORTH);
        add(innerTemplate, BorderLayout.CENTER);
    }

    /**
     * Set a new WizardPage to be rendered by the template
     *
     * @param page - wizard page to be rendered by the template
     */
    @Override
    public void setPage(WizardPage page) {
        // Set the inner page, the title and the description
        SwingUtilities.invokeLater(() -> {
            // This runs later on the Swing event thread, so setPage may be called from any thread.
            // Page, title and tooltip change together in one task, and page must not be null.
            innerTemplate.setPage(page);
            title.setText(page.getTitle());
            title.setToolTipText(page.getDescription());
        });
    }
}
