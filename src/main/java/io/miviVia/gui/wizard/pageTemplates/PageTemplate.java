package io.miviVia.gui.wizard.pageTemplates;

import io.miviVia.gui.wizard.WizardController;
import io.miviVia.gui.wizard.WizardPage;

import javax.swing.JPanel;

/**
 * PageTemplate is the base class for Templates that can be registered with a WizardFrame in order to render
 * WizardPages.
 *
 * PageTemplate extends JPanel, so that instances of PageTemplate can be added to a swing container.
 *
 */
public abstract class PageTemplate extends JPanel {
    // The WizardController controlling this wizard frame
    private WizardController controller = null;
    
    /**
     * Set a new WizardPage to be rendered by the template. This member function
     * must be overwritten
     *
     * @param page - the page to be rendered
     */
    abstract public void setPage(WizardPage page);

    /**
     * Register a WizardController for the template
     *
     * @param controller - WizardController to be registered
     */
    public void registerController(WizardController controller) {
        // There is only one controller per template. A later call replaces the earlier one.
        this.controller = controller;
    }
    
    /**
     * Get the registered WizardController
     *
     * @return registered WizardController, or null if no controller is registered
     */
    protected WizardController getController() {
        // This is null until registerController is called, so subclasses that use it must allow
        // for a missing controller.
        return controller;
    }
}
