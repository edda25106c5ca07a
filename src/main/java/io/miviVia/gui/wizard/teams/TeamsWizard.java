package io.miviVia.gui.wizard.teams;

import io.miviVia.gui.miviViaTerminal.MiviViaTerminal;
import io.miviVia.gui.wizard.WizardContainer;
import io.miviVia.gui.wizard.WizardListener;
import io.miviVia.gui.wizard.WizardPage;
import io.miviVia.gui.wizard.WizardSettings;
import io.miviVia.gui.wizard.pageTemplates.TitledPageTemplate;

import java.util.Collections;
import java.util.List;

import javax.swing.JDialog;

/**
 * Shows the team certificates (star tags) of this endpoint on the one page TeamsListView. Finish,
 * Cancel and closing the window all close it; the page stops listening for endpoint changes then.
 */
public class TeamsWizard extends JDialog implements WizardListener {
    public TeamsWizard(boolean modal) {
        super(MiviViaTerminal.getInstance(), "MiviViaShell - Teams", modal);
        WizardContainer wizardContainer = new WizardContainer(new TitledPageTemplate(),
                Collections.singletonList(new TeamsListView()));
        wizardContainer.getController().addWizardListener(this);

        wizardContainer.installIn(this);
    }

    @Override
    public void onPageChanging(WizardPage newPage, List<WizardPage> path) {
    }

    @Override
    public void onPageChanged(WizardPage newPage, List<WizardPage> path) {
    }

    @Override
    public void onFinished(List<WizardPage> path, WizardSettings settings) {
        dispose();
    }

    @Override
    public void onCanceled(List<WizardPage> path, WizardSettings settings) {
        dispose();
    }
}
