package io.miviVia.gui.wizard;

import java.util.HashMap;

/**
 * The values the pages of one wizard hand to each other and to the code that runs on Finish,
 * keyed by name (for example "userName", "signedEmailAddress" and "password" in onboarding). One
 * instance lives as long as its WizardContainer; pages read and put on the event thread.
 */
public class WizardSettings extends HashMap<String, Object> {
}
