package io.miviVia.cli;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Creates the shells over a handler object's {@link Command} methods. */
public final class ShellFactory {

    private ShellFactory() {
    }

    /**
     * A shell that reads from and writes to the socket. The hint is printed at once. Returns null
     * when the socket cannot be used (null, closed or not connected, or its streams fail).
     */
    public static Shell createSocketShell(String appName, String hint, Object handler, Socket socket) {
        if (socket == null || socket.isClosed() || !socket.isConnected()) {
            return null;
        }
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            PrintStream out = new PrintStream(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            out.println(hint);
            return new Shell(new CommandTable(handler), List.of(appName), in, out);
        } catch (IOException ex) {
            return null;
        }
    }

    /** A shell for command lines handed in by the MiviVia SDK; it registers itself with the SDK. */
    public static RemoteShell createRemoteShell(String appName, Object handler) {
        return new RemoteShell(new CommandTable(handler), List.of(appName));
    }
}
