/*
 * Checks the answers of a remote shell built over ShellTest's Handler, where processRemoteCommand
 * takes one command line and returns a RemoteCommandResult whose status and text are compared. The
 * SDK singleton is created first, with an inline OSAdapter rooted in a JUnit temporary folder, and
 * only then is the shell made. Working commands give success with their output lines, empty or
 * blank command lines give notProcessed with no text, and unknown commands, argument errors and
 * thrown exceptions give malformedCommand with just the message.
 */
package io.miviVia.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.miviVia.MiviVia;
import io.miviVia.OSAdapter;
import io.miviVia.common.RemoteCommandResult;
import io.miviVia.common.SoftwareDistribution;
import io.miviVia.endpoint.DeviceType;
import io.miviVia.endpoint.EndpointFeature;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.subscription.ApplicationType;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RemoteShellTest {

    /**
     * Static so that the single class-wide temporary folder can be read by the adapter's
     * getUserHome.
     */
    @TempDir
    static Path home;

    private static void startSdk() {
        // The adapter fixes what the SDK asks of its platform: a loopback core address, a fixed
        // base port, a TTY device and no subscription requirement; exit and the update callback do
        // nothing, so calling them does not end the test JVM.
        MiviVia.getInstance(new OSAdapter() {
            public File getUserHome() { return home.toFile(); }
            public EndpointType getEndpointType() { return EndpointType.human; }
            public String getCoreURL() { return "127.0.0.1"; }
            public void exit() { }
            public List<EndpointFeature> getEndpointFeatures() { return List.of(); }
            public void mandatorySoftwareUpdateRequired() { }
            public String getDefaultDeviceDescription() { return "test"; }
            public DeviceType getDeviceType() { return DeviceType.tty; }
            public SoftwareDistribution getSoftwareDistribution() { return SoftwareDistribution.miviViaDefault; }
            public int getBasePort() { return 42460; }
            public ApplicationType getApplicationType() { return ApplicationType.MiviViaShell; }
            public boolean isSubscriptionRequired() { return false; }
            public void reValidateEmail(List<String> oldEmailAddresses) { }
        });
    }

    private static void assertResult(RemoteCommandResult.Status status, String text, RemoteCommandResult result) {
        // The whole result is the failure message, so a mismatch shows both status and text.
        assertEquals(status, result.status, result.toString());
        assertEquals(text, result.result, result.toString());
    }

    @Test
    void remoteCommandLinesAnswerAsTheSdkExpects() {
        startSdk();
        RemoteShell shell = ShellFactory.createRemoteShell("TestShell", new ShellTest.Handler());
        String nl = System.lineSeparator();

        // A lone ?, even with spaces around it, answers with the shell's introduction and no line
        // ending.
        assertResult(RemoteCommandResult.Status.success,
                "This is the TestShell, for more information on the Shell, enter ?help",
                shell.processRemoteCommand(" ? "));
        // snp is matched by argument count: none reaches showPolicy, one reaches setPolicy; each
        // output line ends with the system line separator.
        assertResult(RemoteCommandResult.Status.success, "Policy is offLine" + nl, shell.processRemoteCommand("snp"));
        assertResult(RemoteCommandResult.Status.success, "Policy is hybrid" + nl, shell.processRemoteCommand("snp hybrid"));
        // The header is filled with the arguments and printed on its own line before the result.
        assertResult(RemoteCommandResult.Status.success, "Adding 2 and 40" + nl + "42" + nl,
                shell.processRemoteCommand("add 2 40"));
        // A List result gives one line per element.
        assertResult(RemoteCommandResult.Status.success, "a b" + nl + "c" + nl,
                shell.processRemoteCommand("echo \"a b\" c"));

        assertResult(RemoteCommandResult.Status.notProcessed, null, shell.processRemoteCommand(""));
        assertResult(RemoteCommandResult.Status.notProcessed, null, shell.processRemoteCommand("   "));
        // An empty quoted token in the command position counts like a blank line.
        assertResult(RemoteCommandResult.Status.notProcessed, null, shell.processRemoteCommand("\"\" x"));

        assertResult(RemoteCommandResult.Status.malformedCommand, "Unknown command: nosuch",
                shell.processRemoteCommand("nosuch"));
        assertResult(RemoteCommandResult.Status.malformedCommand, "Command add takes 2 argument(s), 1 given",
                shell.processRemoteCommand("add 1"));
        assertResult(RemoteCommandResult.Status.malformedCommand, "Bad value 'x' for argument 2, expected int",
                shell.processRemoteCommand("add 1 x"));
        // Only the exception's message becomes the text, without its class name, unlike the socket
        // shell's Error line.
        assertResult(RemoteCommandResult.Status.malformedCommand, "it blew up", shell.processRemoteCommand("boom"));
    }
}
