package io.miviVia.gui.wizard;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Steps through the pages of one WizardContainer in the order they were given: Next shows the
 * following page, Prev the one before, Finish and Cancel end the wizard and tell the listeners.
 * The path is the list of pages from the first to the one shown. Navigation runs on the event
 * thread.
 */
public class WizardController {
    private static final Logger LOG = Logger.getLogger(WizardController.class.getSimpleName());

    private final WizardContainer container;
    private final List<WizardPage> pages;
    private final List<WizardPage> path = new ArrayList<>();
    private final WizardSettings settings = new WizardSettings();
    private final List<WizardListener> listeners = new CopyOnWriteArrayList<>();
    private boolean ended = false;

    WizardController(WizardContainer container, List<WizardPage> pages) {
        this.container = container;
        this.pages = new ArrayList<>(pages);
        this.pages.forEach(page -> page.setController(this));
    }

    public void addWizardListener(WizardListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * The pages from the first to the one shown, the one shown last. A copy.
     */
    public List<WizardPage> getPath() {
        return List.copyOf(path);
    }

    public WizardPage getCurrentPage() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /**
     * Shows the first page. The container calls this once it is built.
     */
    void start() {
        path.clear();
        show(pages.get(0));
    }

    public void next() {
        int index = pages.indexOf(getCurrentPage());
        if (!ended && index >= 0 && index + 1 < pages.size()) {
            show(pages.get(index + 1));
        }
    }

    public void prev() {
        if (!ended && path.size() > 1) {
            WizardPage previous = path.get(path.size() - 2);
            // The page shown and the one before it both leave the path; show adds the earlier one
            // back, so the path always ends with the page on screen.
            path.remove(path.size() - 1);
            path.remove(path.size() - 1);
            show(previous);
        }
    }

    public void finish() {
        if (end()) {
            List<WizardPage> finalPath = getPath();
            listeners.forEach(listener -> listener.onFinished(finalPath, settings));
        }
    }

    public void cancel() {
        if (end()) {
            List<WizardPage> finalPath = getPath();
            listeners.forEach(listener -> listener.onCanceled(finalPath, settings));
        }
    }

    private boolean end() {
        if (ended) {
            return false;
        }
        ended = true;
        container.enableButtons(false, false, false, false);
        return true;
    }

    /**
     * Buttons start off for each page; the page's rendering turns on what it allows. Cancel is
     * always on until the wizard ends.
     */
    private void show(WizardPage page) {
        LOG.log(Level.FINE, "Showing page {0}", page);
        List<WizardPage> pathBefore = getPath();
        listeners.forEach(listener -> listener.onPageChanging(page, pathBefore));
        path.add(page);
        container.enableButtons(false, false, false, true);
        container.getPageTemplate().setPage(page);
        page.rendering(getPath(), settings);
        List<WizardPage> pathAfter = getPath();
        listeners.forEach(listener -> listener.onPageChanged(page, pathAfter));
    }

    void setPrevEnabled(boolean enabled) {
        if (!ended) {
            onEventThread(() -> container.prevButton.setEnabled(enabled));
        }
    }

    void setNextEnabled(boolean enabled) {
        if (!ended) {
            onEventThread(() -> container.nextButton.setEnabled(enabled));
        }
    }

    void setFinishEnabled(boolean enabled) {
        if (!ended) {
            onEventThread(() -> container.finishButton.setEnabled(enabled));
        }
    }

    private static void onEventThread(Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }
}
