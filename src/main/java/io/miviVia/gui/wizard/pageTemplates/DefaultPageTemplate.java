package io.miviVia.gui.wizard.pageTemplates;

import io.miviVia.gui.wizard.WizardContainer;
import io.miviVia.gui.wizard.WizardPage;

import java.awt.CardLayout;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The DefaultPageTemplate is a template that can be registered with a WizardFrame, using the register member function,
 * in order to render WizardPages using the wizard frame.
 *
 */
public class DefaultPageTemplate extends PageTemplate {
    // Output
    private final Logger log = Logger.getLogger(WizardContainer.class.getSimpleName());
    
    //
    // The layout of the template is controlled by a CardLayout
    //
    private final CardLayout layout = new CardLayout();
    
    /**
     * Template constructor
     */
    public DefaultPageTemplate() {
        // CardLayout shows one child at a time. Each page is added as a card keyed by its id, so
        // ids need to be distinct within one template.
        setLayout(layout);
    }
    
    /*
     * Set a page to be rendered by the DefaultPageTemplate
     *
     * When setting a new page, the existing page is removed, and the new page is added.
     */

    @Override
    public void setPage(WizardPage page) {
        log.log(Level.FINE, "Setting page: " + page);
        remove(page);
        validate();
        add(page, page.getId());
        // Shows the page by the same id it was added under. A different id would show nothing new.
        layout.show(this, page.getId());
    }
}
