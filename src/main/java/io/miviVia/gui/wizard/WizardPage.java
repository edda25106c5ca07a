package io.miviVia.gui.wizard;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import javax.swing.JPanel;

/**
 * One page of a wizard. A page is a panel with a title and a description, which the page template
 * shows above it. The container calls rendering each time the page is shown; the page then says,
 * through the enable setters, which of the Prev, Next and Finish buttons are usable.
 */
public abstract class WizardPage extends JPanel {
    protected static final Logger LOG = Logger.getLogger(WizardPage.class.getSimpleName());

    /**
     * Ids only need to be distinct within one template. A counter makes them distinct in the whole
     * process, so the same page class may appear twice.
     */
    private static final AtomicLong ID_COUNTER = new AtomicLong();

    private final String id;
    private final String title;
    private final String description;
    private WizardController controller;

    public WizardPage(String title, String description) {
        this.title = title;
        this.description = description;
        this.id = getClass().getSimpleName() + "-" + ID_COUNTER.incrementAndGet();
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The controller of the container showing this page, or null until the page has been added
     * to a container.
     */
    public WizardController getController() {
        return controller;
    }

    void setController(WizardController controller) {
        this.controller = controller;
    }

    /**
     * Called on the event thread each time the page is about to be shown. Subclasses override it
     * to read the settings and set the buttons; they call this one first.
     *
     * @param path the pages visited so far, this page last
     * @param settings the settings shared by the pages of the wizard
     */
    public void rendering(List<WizardPage> path, WizardSettings settings) {
    }

    /**
     * The setters act only while this page is the one shown, so a page that is not on screen
     * cannot change the buttons of another.
     */
    public void setPrevEnabled(boolean enabled) {
        if (controller != null && controller.getCurrentPage() == this) {
            controller.setPrevEnabled(enabled);
        }
    }

    public void setNextEnabled(boolean enabled) {
        if (controller != null && controller.getCurrentPage() == this) {
            controller.setNextEnabled(enabled);
        }
    }

    public void setFinishEnabled(boolean enabled) {
        if (controller != null && controller.getCurrentPage() == this) {
            controller.setFinishEnabled(enabled);
        }
    }

    @Override
    public String toString() {
        return id + " [" + title + "]";
    }
}
