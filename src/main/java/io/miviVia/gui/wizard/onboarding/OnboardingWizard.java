package io.miviVia.gui.wizard.onboarding;

import io.miviVia.MiviVia;
import io.miviVia.endpoint.SignedEmailAddress;
import io.miviVia.gui.miviViaTerminal.MiviViaTerminal;
import io.miviVia.gui.wizard.WizardContainer;
import io.miviVia.gui.wizard.WizardListener;
import io.miviVia.gui.wizard.WizardPage;
import io.miviVia.gui.wizard.WizardSettings;
import io.miviVia.gui.wizard.pageTemplates.TitledPageTemplate;
import io.miviVia.miviViaShell.MiviViaShell;
import io.miviVia.miviViaShell.TtyFeatures;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

/**
 * First start of a TTY: takes the user name and a confirmed e-mail address (UserProfile), then a
 * password (CreatePassword). Finish creates the profile with those values, which logs in, and
 * hands on to TtyFeatures.onboardingComplete. Cancel, or closing the window, ends the program:
 * nothing works without a profile.
 */
public class OnboardingWizard extends JDialog implements WizardListener {
    private static final Logger LOG = Logger.getLogger(OnboardingWizard.class.getSimpleName());

    public OnboardingWizard(boolean modal) {
        super(MiviViaTerminal.getInstance(), "MiviViaShell - Create User Profile", modal);
        WizardContainer wizardContainer = new WizardContainer(new TitledPageTemplate(),
                Arrays.asList(new UserProfile(), new CreatePassword()));
        wizardContainer.getController().addWizardListener(this);

        wizardContainer.installIn(this);
    }

    @Override
    public void onPageChanging(WizardPage newPage, List<WizardPage> path) {
    }

    @Override
    public void onPageChanged(WizardPage newPage, List<WizardPage> path) {
    }

    /**
     * Creating the profile and what follows (going online, the subscription check, modal dialogs)
     * must not hold the event thread, so they run on the terminal's executor, as the login does.
     */
    @Override
    public void onFinished(List<WizardPage> path, WizardSettings settings) {
        final String userName = (String) settings.get("userName");
        final SignedEmailAddress signedEmailAddress = (SignedEmailAddress) settings.get("signedEmailAddress");
        // CreatePassword puts the password field itself, not its text.
        final String password = new String(((JPasswordField) settings.get("password")).getPassword());

        Runnable task = () -> {
            try {
                MiviVia.getInstance().initialize(userName, signedEmailAddress, password);
            } catch (RuntimeException e) {
                LOG.log(Level.SEVERE, "Failed to create the user profile", e);
                SwingUtilities.invokeLater(() -> {
                    JOptionPane.showMessageDialog(this, "Failed to create the user profile: " + e.getMessage(),
                            "Create User Profile", JOptionPane.ERROR_MESSAGE);
                    MiviViaShell.getInstance().exit();
                });
                return;
            }
            LOG.log(Level.INFO, "Created the user profile of {0}", userName);
            SwingUtilities.invokeLater(this::dispose);
            TtyFeatures.getInstance().onboardingComplete();
        };
        MiviViaTerminal.getInstance().executor.submit(task);
    }

    @Override
    public void onCanceled(List<WizardPage> path, WizardSettings settings) {
        LOG.log(Level.WARNING, "Onboarding canceled, exiting");
        dispose();
        MiviViaShell.getInstance().exit();
    }
}
