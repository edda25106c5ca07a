package io.miviVia.gui.wizard;

import java.util.List;

/**
 * Told about the progress of a wizard. Register through WizardController.addWizardListener. All
 * calls come on the Swing event thread.
 */
public interface WizardListener {
    /**
     * Called before the container shows newPage.
     *
     * @param newPage the page about to be shown
     * @param path the pages visited so far, the current page last
     */
    void onPageChanging(WizardPage newPage, List<WizardPage> path);

    /**
     * Called once newPage is shown and rendered.
     *
     * @param newPage the page now shown
     * @param path the pages visited, newPage last
     */
    void onPageChanged(WizardPage newPage, List<WizardPage> path);

    /**
     * Called when the user presses Finish.
     */
    void onFinished(List<WizardPage> path, WizardSettings settings);

    /**
     * Called when the user presses Cancel or closes the wizard's window.
     */
    void onCanceled(List<WizardPage> path, WizardSettings settings);
}
