/*
 * Checks that the terminal's Teams page lists only my star tags and follows tag changes to my
 * endpoint. The JVM starts with an empty home, so the onboarding wizard appears. The profile is
 * then made through SDK calls rather than the wizard, and the wizard is disposed. Tags are written
 * straight into the profile file, and a shell configuration is set as the one in force. The Teams
 * page is opened through the terminal's right-click menu. Tag changes are raised by calling the
 * endpoint change listeners reflectively. A counting ListDataListener on the list model shows the
 * list refreshing while the wizard is open and staying unchanged once it is finished.
 */
package io.miviVia.gui.wizard.teams;

import static io.miviVia.TestTty.button;
import static io.miviVia.TestTty.find;
import static io.miviVia.TestTty.findAll;
import static io.miviVia.TestTty.flushEdt;
import static io.miviVia.TestTty.isWindowShowing;
import static io.miviVia.TestTty.onEdt;
import static io.miviVia.TestTty.runOnEdt;
import static io.miviVia.TestTty.waitFor;
import static io.miviVia.TestTty.waitForWindow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import io.miviVia.MiviVia;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointChangeListener;
import io.miviVia.endpoint.SignedEmailAddress;
import io.miviVia.gui.miviViaTerminal.MiviViaTerminal;
import io.miviVia.gui.miviViaTerminal.Terminal;
import io.miviVia.gui.wizard.onboarding.OnboardingWizard;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.miviViaShell.MiviViaShell;
import io.miviVia.miviViaShell.TtyFeatures;
import io.miviVia.miviViaShell.pty.ShellConfiguration;
import io.miviVia.tag.Tag;
import io.miviVia.tag.TagID;

import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J10: the terminal menu's Teams opens the wizard page listing my star tags, the one in force
 * marked "* "; a tag change on my endpoint refreshes the list until the wizard is finished.
 */
class TeamsWizardTest {
    /**
     * Shared by the whole class; it starts empty, which is what makes the onboarding wizard
     * appear.
     */
    @TempDir
    static Path home;

    /**
     * The TagID is a name-based UUID of the tag name, so each name always maps to the same ID.
     * PLAIN is the only tag without a star, and no expected row contains it.
     */
    private static final Tag ALPHA = starTag("alpha", true);
    private static final Tag BETA = starTag("beta", true);
    private static final Tag PLAIN = starTag("plain", false);
    private static final Tag DELTA = starTag("delta", true);

    @Test
    void teamsListsMyStarTagsAndMarksTheOneInForce() throws Exception {
        // Set before the first MiviViaShell.getInstance, so every file the program writes goes
        // under the temporary home.
        System.setProperty("user.home", home.toString());
        MiviViaShell.getInstance();
        OnboardingWizard onboardingWizard = waitForWindow(OnboardingWizard.class, 30_000);
        MiviVia ws = MiviVia.getInstance();
        // writeTags reads the existing profile file, and Files.readString throws if it is absent,
        // so the profile is created first.
        createProfile(ws);
        runOnEdt(onboardingWizard::dispose);
        writeTags(ALPHA, PLAIN, BETA);
        // what a PTY's shellConfiguration control leaves behind
        ShellConfiguration inForce = new ShellConfiguration();
        // BETA is in force, so its row is the one expected to carry the "* " mark.
        inForce.tagID = BETA.tagID;
        TtyFeatures.getInstance().shellConfiguration = inForce;

        openTeamsFromTheTerminalMenu();
        TeamsWizard teams = waitForWindow(TeamsWizard.class, 10_000);
        JList<?> list = onEdt(() -> find(teams, JList.class, JList::isShowing));
        // Rows follow the order in which writeTags got the star tags, with PLAIN dropped. Each row
        // is String.valueOf of a model element, in the form "name [tagID]".
        assertEquals(List.of("alpha [" + ALPHA.tagID + "]", "* beta [" + BETA.tagID + "]"), onEdt(() -> rows(list)));

        AtomicInteger changes = new AtomicInteger();
        // Added after the first assertion, so only events raised by later refreshes are counted.
        runOnEdt(() -> list.getModel().addListDataListener(new CountingListener(changes)));
        writeTags(ALPHA, PLAIN, BETA, DELTA);
        fireTagChange(ws, ws.getMyEndpoint());
        // Lets any refresh the listener queued on the event thread finish before the counter is
        // read.
        flushEdt();
        // Exactly one event is required: a refresh that raised two ListDataEvents, such as a
        // removal followed by an addition, would fail here.
        assertEquals(1, changes.get(), "a tag change on my endpoint refreshes the list");
        assertEquals(List.of("alpha [" + ALPHA.tagID + "]", "* beta [" + BETA.tagID + "]", "delta [" + DELTA.tagID + "]"),
                onEdt(() -> rows(list)));

        runOnEdt(() -> button(teams, "Finish").doClick());
        waitFor("the Teams wizard to close", 5_000, () -> !isWindowShowing(TeamsWizard.class));
        // The same change is fired again after Finish; if the page still listened, the counter
        // would go past 1.
        fireTagChange(ws, ws.getMyEndpoint());
        flushEdt();
        assertEquals(1, changes.get(), "a finished wizard no longer listens");
    }

    private static Tag starTag(String name, boolean star) {
        // getBytes uses the platform charset; the tags carry no attributes.
        return new Tag(new TagID(UUID.nameUUIDFromBytes(name.getBytes())), name, star, Map.of());
    }

    /**
     * Reads the model rather than the rendered cells, so the text comes from each element's
     * String.valueOf.
     */
    private static List<String> rows(JList<?> list) {
        ListModel<?> model = list.getModel();
        List<String> result = new ArrayList<>();
        for (int i = 0; i < model.getSize(); i++) {
            result.add(String.valueOf(model.getElementAt(i)));
        }
        return result;
    }

    private static void createProfile(MiviVia ws) throws Exception {
        // The next line reads emailValidation.json from the user home right after this call
        // returns.
        ws.sendEmailValidationRequest("https://service.example", "test", Map.of(), "bob@example.com",
                System.currentTimeMillis(), Locale.ROOT);
        String json = Files.readString(new File(MiviVia.getUserHome(), "emailValidation.json").toPath());
        // Uses the name, the signed e-mail parsed from that file, and a password, as the wizard's
        // Finish would.
        ws.initialize("bob", SignedEmailAddress.fromJSON(new JSONObject(json)), "Correct-Horse-42");
    }

    /**
     * The tags of my endpoint live in the stand-in's profile file.
     */
    private static void writeTags(Tag... tags) throws Exception {
        // Keeps every other key of the profile and replaces only publicTags.
        File file = new File(MiviVia.getUserHome(), MiviVia.PROFILE_FILE_NAME);
        JSONObject profile = new JSONObject(Files.readString(file.toPath()));
        JSONArray array = new JSONArray();
        // The array keeps the order of the arguments, which is the row order the assertions
        // expect.
        Arrays.stream(tags).forEach(tag -> array.put(tag.toJSON()));
        profile.put("publicTags", array);
        // written aside and moved in, so a concurrent read never sees a half-written file
        Path temp = file.toPath().resolveSibling("profile.test.tmp");
        Files.writeString(temp, profile.toString(2));
        // The temporary file is a sibling, so the move stays on one file system.
        Files.move(temp, file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * The stand-in raises no endpoint changes of its own; this plays the SDK telling its endpoint
     * change listeners that my tags changed.
     */
    @SuppressWarnings("unchecked")
    private static void fireTagChange(MiviVia ws, Endpoint endpoint) throws Exception {
        // Reaches the private link object of MiviVia, then its private endpointChangeListeners
        // list. The cast of that list is unchecked, hence the annotation.
        Field linkField = MiviVia.class.getDeclaredField("link");
        linkField.setAccessible(true);
        Object link = linkField.get(ws);
        Field listenersField = link.getClass().getDeclaredField("endpointChangeListeners");
        listenersField.setAccessible(true);
        for (EndpointChangeListener listener : (List<EndpointChangeListener>) listenersField.get(link)) {
            // Each listener gets an update of kind tag for my endpoint.
            listener.endpointChanged(endpoint, ChangeType.update, ChangeTarget.tag);
        }
    }

    /**
     * Right-click in the terminal, then "Teams ..." on its menu. The wizard is modal, so the click
     * is posted rather than waited for.
     */
    private static void openTeamsFromTheTerminalMenu() throws Exception {
        waitFor("the terminal window", 10_000, () -> MiviViaTerminal.getInstance().isShowing());
        runOnEdt(() -> {
            Terminal terminal = find(MiviViaTerminal.getInstance(), Terminal.class, t -> true);
            // A right-button press at (20, 20) with the popup-trigger flag set, so a listener that
            // checks isPopupTrigger on press shows the menu.
            terminal.dispatchEvent(new MouseEvent(terminal, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    InputEvent.BUTTON3_DOWN_MASK, 20, 20, 1, true, MouseEvent.BUTTON3));
        });
        JMenuItem teamsItem = onEdt(() -> {
            // Every window is searched, and only an item that is showing is accepted.
            for (Window window : Window.getWindows()) {
                for (JMenuItem item : findAll(window, JMenuItem.class)) {
                    if ("Teams ...".equals(item.getText()) && item.isShowing()) {
                        return item;
                    }
                }
            }
            throw new AssertionError("The terminal menu has no Teams item");
        });
        // The test thread goes on to waitForWindow while doClick runs later on the event thread.
        javax.swing.SwingUtilities.invokeLater(teamsItem::doClick);
    }

    /**
     * Every kind of ListDataEvent counts as one, so any refresh is counted.
     */
    private record CountingListener(AtomicInteger changes) implements ListDataListener {
        @Override
        public void intervalAdded(ListDataEvent e) {
            changes.incrementAndGet();
        }

        @Override
        public void intervalRemoved(ListDataEvent e) {
            changes.incrementAndGet();
        }

        @Override
        public void contentsChanged(ListDataEvent e) {
            changes.incrementAndGet();
        }
    }
}
