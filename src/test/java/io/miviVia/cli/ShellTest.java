/*
 * Drives a socket shell over a loopback connection with a Handler whose annotated methods are the
 * commands, and checks the text the shell writes back. runSession writes all the input,
 * half-closes the client's output so the shell sees end of input, waits for the command loop to
 * end, and then closes the served socket so that the client's read can finish. The first test
 * covers listing, dispatch by argument count, output formatting, error lines that leave the loop
 * running, and exit; the second covers end of input and a shell that cannot be made from a closed
 * socket.
 */
package io.miviVia.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.jupiter.api.Test;

class ShellTest {

    public enum Policy { offLine, hybrid }

    /**
     * The policy field starts as offLine and persists across commands within one Handler, which is
     * how a later snp shows a policy set earlier.
     */
    public static class Handler {
        Policy policy = Policy.offLine;

        @Command(abbreviation = "snp", description = "show policy")
        public String showPolicy() {
            return "Policy is " + policy;
        }

        @Command(abbreviation = "snp", description = "set policy")
        public String setPolicy(@Param(name = "policy", description = "the policy") Policy policy) {
            this.policy = policy;
            return showPolicy();
        }

        /**
         * The two %d placeholders take the two int arguments in order.
         */
        @Command(abbreviation = "add", header = "Adding %d and %d", description = "adds two numbers")
        public int add(int a, int b) {
            return a + b;
        }

        @Command(abbreviation = "echo", description = "echoes its words")
        public List<String> echo(String first, String second) {
            return List.of(first, second);
        }

        @Command(abbreviation = "boom", description = "always fails")
        public String boom() {
            // The thrown exception is reported as an error line, and the loop goes on to the next
            // command.
            throw new IllegalStateException("it blew up");
        }
    }

    /** Runs a socket shell on one end of a loopback connection and feeds it lines from the other. */
    static String runSession(String input) throws Exception {
        // The client connects before accept is called, which the backlog of 1 lets queue on the
        // loopback address.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
             Socket served = server.accept()) {
            Shell shell = ShellFactory.createSocketShell("TestShell", "Enter ?l to list available commands.",
                    new Handler(), served);
            assertNotNull(shell);
            // The loop runs on its own thread because it blocks reading the socket while this
            // thread writes the input.
            Thread loop = new Thread(shell::commandLoop);
            loop.start();
            OutputStream toShell = client.getOutputStream();
            toShell.write(input.getBytes(StandardCharsets.UTF_8));
            toShell.flush();
            // Half-closing signals end of input without closing the socket, so the shell can still
            // write its answers.
            client.shutdownOutput();
            // Waits at most 10 seconds, so the assertion fails instead of the test hanging if the
            // loop never ends.
            loop.join(10_000);
            assertTrue(!loop.isAlive(), "the command loop ends on exit");
            // Closing the served end is what lets transferTo reach end of stream; without it the
            // read would block.
            served.close();
            InputStream fromShell = client.getInputStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            fromShell.transferTo(text);
            return text.toString(StandardCharsets.UTF_8);
        }
    }

    @Test
    void socketShellRunsCommandsAndReportsErrorsWithoutEnding() throws Exception {
        // The trailing empty string makes the joined input end with a newline; the snp after exit
        // must not run.
        String output = runSession(String.join("\n",
                "?l", "snp", "snp hybrid", "snp", "add 2 40", "echo \"a b\" c", "nosuch",
                "add 1", "add 1 x", "snp sideways", "boom", "?help", "exit", "snp", ""));

        assertTrue(output.startsWith("Enter ?l to list available commands."), output);
        // ?l: abbreviation, name with parameters, description.
        assertTrue(output.contains("snp\tsetPolicy(Policy policy)\tset policy"), output);
        assertTrue(output.contains("snp\tshowPolicy()\tshow policy"), output);
        // Same abbreviation, chosen by argument count.
        assertTrue(output.contains("TestShell> Policy is offLine"), output);
        assertTrue(output.contains("TestShell> Policy is hybrid"), output);
        // Header filled with the parameters, then the output.
        assertTrue(output.contains("Adding 2 and 40" + System.lineSeparator() + "42"), output);
        assertTrue(output.contains("TestShell> a b" + System.lineSeparator() + "c"), output);
        assertTrue(output.contains("Error: Unknown command: nosuch"), output);
        assertTrue(output.contains("Error: Command add takes 2 argument(s), 1 given"), output);
        assertTrue(output.contains("Error: Bad value 'x' for argument 2, expected int"), output);
        assertTrue(output.contains("Error: Bad value 'sideways' for argument 1, expected one of [offLine, hybrid]"), output);
        assertTrue(output.contains("Error: java.lang.IllegalStateException: it blew up"), output);
        assertTrue(output.contains("?l lists the commands, ?help shows this text, exit ends the shell."), output);
        // Nothing after exit runs: the policy line appears once per snp before it.
        assertEquals(3, output.split("Policy is ", -1).length - 1, output);
    }

    @Test
    void endOfInputEndsTheLoopAndAClosedSocketGivesNoShell() throws Exception {
        String output = runSession("add 1 2");
        // Input without a final newline still runs as a command, and the output ends with the
        // prompt printed before the read that met end of input.
        assertTrue(output.endsWith("3" + System.lineSeparator() + "TestShell> "), output);

        Socket closed = new Socket();
        closed.close();
        // createSocketShell returns null rather than throwing when the socket is already closed.
        assertNull(ShellFactory.createSocketShell("TestShell", "hint", new Handler(), closed));
    }
}
