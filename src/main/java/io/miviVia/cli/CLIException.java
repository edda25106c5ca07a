package io.miviVia.cli;

/** A command line that cannot be run: unknown command, wrong argument count or a bad value. */
public class CLIException extends Exception {

    public CLIException(String message) {
        super(message);
    }
}
