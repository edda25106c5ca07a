/*
 * Drives PtyFeatures sessions directly in a JVM switched to PTY mode. startPty sets the system
 * properties, then starts the shell and keeps the PtyFeatures singleton, whose statistics object
 * every session shares. Each test builds a Session over a Recorder. Typed text goes in through
 * receive and control requests through control, and the Recorder captures what would go back to
 * the TTY. Because statistics carry over between tests, a test reads a baseline and asserts on
 * differences from it. The last test checks the configuration and filter classes without any
 * session.
 */
package io.miviVia.miviViaShell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miviVia.TestTty;
import io.miviVia.json.JSONArray;
import io.miviVia.miviViaShell.pty.ShellConfiguration;
import io.miviVia.tag.Tag;
import io.miviVia.tag.TagID;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules of a PTY session (filter, warnings, aging out, ls, getFile) through PtyFeatures' own
 * session handling, in a PTY-mode JVM with a real shell on a pseudo-terminal.
 */
class PtyFeaturesTest {

    /**
     * One directory for the whole class; each test works in its own subdirectory of it.
     */
    @TempDir
    static Path userHome;

    static PtyFeatures pty;
    /**
     * Runs the sessions that a test starts with start(executor). shutdownNow after all tests
     * interrupts any that are still running.
     */
    static final ExecutorService executor = Executors.newCachedThreadPool();

    /** What a session sends to its TTY. */
    static class Recorder implements PtyFeatures.Session.Output {
        /**
         * Session threads write here while the test thread polls, hence a StringBuffer and a
         * synchronized list.
         */
        final StringBuffer text = new StringBuffer();
        final List<AuxiliaryControlData> controls = Collections.synchronizedList(new ArrayList<>());
        /**
         * Volatile, so a waitFor polling on the test thread sees the flag set by a session thread.
         */
        volatile boolean ended;
        volatile boolean deleteConversation;

        @Override
        public void data(char[] chars) {
            text.append(chars);
        }

        @Override
        public void control(AuxiliaryControlData data) {
            // through the wire format, as the TTY would read it
            controls.add(AuxiliaryControlData.fromByteArray(data.toByteArray()));
        }

        @Override
        public void sendFile(String pathName, File file) {
            // Records a getFile control carrying the path instead of sending the file; one test
            // reads that path back.
            controls.add(AuxiliaryControlData.getFile(pathName)); // marks the hand-over
        }

        @Override
        public void ended(PtyFeatures.Session session, boolean deleteConversation) {
            // Written before the volatile ended flag, so a reader that sees ended as true also
            // sees this value.
            this.deleteConversation = deleteConversation;
            ended = true;
        }

        AuxiliaryControlData last() {
            // Throws if nothing has been recorded yet.
            return controls.get(controls.size() - 1);
        }
    }

    @BeforeAll
    static void startPty() throws IOException {
        // Set before MiviViaShell.getInstance, the first use of the shell in this JVM.
        System.setProperty("pty", "true");
        System.setProperty("user.home", userHome.toString());
        System.setProperty("coreURL", "127.0.0.1");
        System.setProperty("basePort", Integer.toString(TestTty.freePort()));
        MiviViaShell.getInstance();
        pty = PtyFeatures.getInstance();
    }

    @AfterAll
    static void stop() {
        // Interrupts the tasks of sessions still running.
        executor.shutdownNow();
    }



    static long statistic(String key) {
        // getLong fails if the statistics JSON lacks the key.
        return pty.statistics.toJSON().getLong(key);
    }

    /** As the PTY builds it from a TTY's star tag. */
    static ShellConfiguration configuration(Path home, String... attributes) {
        // The attributes come as name, value pairs: ("enabledFilter", "true") becomes
        // enabledFilter=true. An odd count throws on attributes[i + 1].
        Map<String, String> map = new LinkedHashMap<>();
        map.put("homePath", home.toString());
        for (int i = 0; i < attributes.length; i += 2) {
            map.put(attributes[i], attributes[i + 1]);
        }
        // Each call gets a random TagID.
        return new ShellConfiguration(new Tag(TagID.random(), "team", true, map));
    }

    @Test
    void refusedCommandIsAWarningAndNotRunThenTheSessionAgesOut() throws Exception {
        Path home = Files.createDirectories(userHome.resolve("filtered"));
        ShellConfiguration configuration = configuration(home,
                "enabledFilter", "true", "allowedCommands", "[\"echo \"]", "maximumWarnings", "1",
                "disableWarning", "false");
        Recorder tty = new Recorder();
        // Only the configuration, the shared statistics and the Recorder are given; the first two
        // arguments are null.
        PtyFeatures.Session session = new PtyFeatures.Session(null, null, configuration, pty.statistics, tty);
        session.start(executor);
        // Baselines are read after start, since earlier tests may have moved the shared counters.
        long warnings = statistic("warnings");
        long agedOut = statistic("agedOut");

        // at start: the configuration, the home directory, the welcome
        assertEquals(AuxiliaryControlCommand.shellConfiguration, tty.controls.get(0).command);
        assertTrue(tty.controls.get(0).shellConfiguration.filterEnabled);
        // the TTY's copy keeps the literal "echo " a prefix
        assertTrue(tty.controls.get(0).shellConfiguration.isCommandAllowed("echo a"));
        assertFalse(tty.controls.get(0).shellConfiguration.isCommandAllowed("touch b; echo a"));
        // The Recorder keeps only what survived toByteArray and fromByteArray, so this shows what
        // reaches the TTY.
        assertFalse(tty.controls.get(0).shellConfiguration.environment.containsKey("PATH"),
                "the service's own environment stays here");
        assertEquals(AuxiliaryControlCommand.directory, tty.controls.get(1).command);
        assertEquals(home.toString(), tty.controls.get(1).pathName);
        TestTty.waitFor("welcome", TestTty.TIMEOUT, () -> tty.text.toString().contains(configuration.welcome));

        session.receive("touch refused1\r".toCharArray());
        TestTty.waitFor("a warning", TestTty.TIMEOUT, () -> tty.text.toString().contains("Warning"));
        assertEquals(warnings + 1, statistic("warnings"));

        // an allowed line runs; typed characters are echoed by the edit buffer
        session.receive("echo ok$((2+3))\r".toCharArray());
        TestTty.waitFor("the allowed command's output", TestTty.TIMEOUT, () -> tty.text.toString().contains("ok5"));
        // Checked after the allowed command's output appears, by which time the refused line would
        // have run if it had been executed.
        assertFalse(Files.exists(home.resolve("refused1")), "the refused command ran");
        assertFalse(session.isEnded());

        // the second warning is past the maximum of 1: aged out
        session.receive("touch refused2\r".toCharArray());
        // With maximumWarnings at 1, the second refusal ends the session.
        TestTty.waitFor("the session to end", TestTty.TIMEOUT, () -> tty.ended);
        assertTrue(tty.deleteConversation);
        assertEquals(warnings + 2, statistic("warnings"));
        assertEquals(agedOut + 1, statistic("agedOut"));
        assertFalse(session.process.isAlive());
        assertFalse(Files.exists(home.resolve("refused2")));
    }

    @Test
    void lsOfAllowedAndForbiddenPathsAndGetFileOfABadFile() throws Exception {
        Path home = Files.createDirectories(userHome.resolve("files"));
        // Three bytes, so the expected length is 3.
        Files.writeString(home.resolve("a.txt"), "abc");
        Files.createDirectories(home.resolve("sub"));
        Path allowed = Files.createDirectories(userHome.resolve("allowed"));
        Files.writeString(allowed.resolve("b.txt"), "b");
        ShellConfiguration configuration = configuration(home,
                "allowedPaths", new JSONArray().put(allowed.toString()).toString());
        Recorder tty = new Recorder();
        // Never started: each control request is answered by the time control returns, because
        // tty.last() is read right after.
        PtyFeatures.Session session = new PtyFeatures.Session(null, null, configuration, pty.statistics, tty);

        // "~" is the home path, always allowed
        session.control(AuxiliaryControlData.ls("~"));
        AuxiliaryControlData directory = tty.last();
        assertEquals(AuxiliaryControlCommand.directory, directory.command);
        assertEquals(home.toString(), directory.pathName);
        // a.txt and sub are the only entries in home.
        assertEquals(2, directory.files.size());
        VirtualFile a = directory.files.stream().filter(f -> f.getName().equals("a.txt")).findFirst().orElseThrow();
        assertEquals(home + File.separator + "a.txt", a.pathName);
        assertEquals(3, a.length());
        assertFalse(a.isDirectory());
        assertTrue(directory.files.stream().anyMatch(f -> f.getName().equals("sub") && f.isDirectory()));

        session.control(AuxiliaryControlData.ls(allowed.toString()));
        assertEquals(AuxiliaryControlCommand.directory, tty.last().command);
        assertEquals(1, tty.last().files.size());

        // userHome is the parent of home and is not in allowedPaths, so the answer is
        // forbiddenPath, with the path echoed back.
        session.control(AuxiliaryControlData.ls(userHome.toString()));
        assertEquals(AuxiliaryControlCommand.forbiddenPath, tty.last().command);
        assertEquals(userHome.toString(), tty.last().pathName);

        // a missing file, a directory, a file outside the allowed paths: bad files
        for (String bad : new String[]{"~/missing.txt", "~/sub", userHome.resolve("outside.txt").toString()}) {
            // Written on every pass, so the third path exists and is refused for being outside the
            // allowed paths, not for being missing.
            Files.writeString(userHome.resolve("outside.txt"), "x");
            session.control(AuxiliaryControlData.getFile(bad));
            assertEquals(AuxiliaryControlCommand.badFile, tty.last().command, bad);
            // The path is echoed exactly as requested, including a leading "~".
            assertEquals(bad, tty.last().pathName);
        }

        // an existing allowed file: fileExists, then it is handed over to be sent
        int before = tty.controls.size();
        session.control(AuxiliaryControlData.getFile("~/a.txt"));
        assertEquals(AuxiliaryControlCommand.fileExists, tty.controls.get(before).command);
        // The second control is the Recorder's sendFile marker, carrying the path as it was
        // requested.
        assertEquals("~/a.txt", tty.controls.get(before + 1).pathName);

        // under the filter, the file explorer follows the path rule of the root directory
        assertTrue(configuration(home, "enabledFilter", "true", "allowedPaths", "[\"/\"]").isFileExplorerAllowed());
    }

    @Test
    void keptConfigurationClassesFollowTheirRules() {
        // Fully qualified to tell it apart from the imported pty.ShellConfiguration.
        io.miviVia.miviViaShell.ShellConfiguration kept = new io.miviVia.miviViaShell.ShellConfiguration(
                new Tag(TagID.random(), "team", true, Map.of("enabledFilter", "true", "allowedCommands", "[\"ls\"]",
                        "allowedPaths", "[\"/\"]", "disableWarning", "true")));
        assertTrue(kept.isCommandAllowed("ls -l"));
        // Only "ls" is allowed, so "false" and "/bin/sh" are refused.
        assertFalse(kept.isCommandAllowed("false"));
        assertFalse(kept.isCommandAllowed("/bin/sh"));
        assertTrue(kept.isFileExplorerAllowed());
        assertTrue(kept.disableWarning);
        // The filter survives a JSON round trip.
        assertFalse(io.miviVia.miviViaShell.ShellConfiguration.fromJSON(kept.toJSON()).isCommandAllowed("false"));

        // merging widens rights; the forbidden characters read back as they were saved
        CommandFilterConfiguration open = new CommandFilterConfiguration().allowCharacter(";").allowCharacter("&");
        // With ;, & and | all allowed, merging with a default configuration leaves nothing
        // forbidden.
        open.allowCharacter("|").expandRights(new CommandFilterConfiguration());
        assertTrue(open.forbiddenCharacters.isEmpty());
        assertTrue(CommandFilterConfiguration.fromJSON(open.toJSON()).forbiddenCharacters.isEmpty());
        CommandFilterConfiguration pipes = new CommandFilterConfiguration().allowCharacter("|");
        // With only | allowed, exactly ; and & remain forbidden after a JSON round trip.
        assertEquals(Set.of(";", "&"), CommandFilterConfiguration.fromJSON(pipes.toJSON()).forbiddenCharacters);
    }
}
