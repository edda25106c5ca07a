/*
 * Runs a read-eval-print loop over a CommandTable. commandLoop prompts and reads lines;
 * processLine tokenizes each one, picks the command by name and argument count, converts the
 * arguments, prints the optional header, invokes the method and prints the result through
 * printTopLevel and print. Errors are printed and the loop goes on; only exit or the end or
 * failure of the input stops it.
 */
package io.miviVia.cli;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;

/**
 * A command shell over a handler's {@link Command} methods: reads a line, runs the command it
 * names and prints the header and the output. Built-ins: {@code ?l} lists the commands,
 * {@code ?help} explains the shell, {@code exit} ends it.
 */
public class Shell {

    /**
     * Shown in the prompt and in the ?help text.
     */
    protected final String appName;
    protected final CommandTable commandTable;
    protected final InputConverter inputConverter = new InputConverter();
    protected final OutputConversionEngine outputConverter = new OutputConversionEngine();

    private final BufferedReader in;
    private final PrintStream out;

    /** A shell on the console; {@code path} names the shell, its parts joined with "/". */
    public Shell(CommandTable commandTable, List<String> path) {
        this(commandTable, path,
                new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
    }

    /**
     * Takes any reader and stream, which is how ShellFactory builds a shell over a socket.
     */
    Shell(CommandTable commandTable, List<String> path, BufferedReader in, PrintStream out) {
        this.commandTable = commandTable;
        this.appName = String.join("/", path);
        this.in = in;
        this.out = out;
    }

    /** Runs until {@code exit}, the end of the input or an input error. */
    public void commandLoop() {
        while (true) {
            out.print(appName + "> ");
            // print adds no newline, so the prompt would stay buffered without this flush.
            out.flush();
            String line;
            try {
                line = in.readLine();
            } catch (IOException ex) {
                // A read error ends the shell silently, like the end of input below.
                return;
            }
            if (line == null) {
                return;
            }
            // Trimming lets " exit " end the shell and lets blank lines be skipped without an
            // error.
            line = line.trim();
            if (line.equals("exit")) {
                return;
            }
            if (!line.isEmpty()) {
                processLine(line);
            }
        }
    }

    private void processLine(String line) {
        try {
            // Built-ins are matched as whole lines, so "?l x" is an unknown command.
            if (line.startsWith("?")) {
                processBuiltIn(line);
                return;
            }
            List<Token> tokens = Token.tokenize(line);
            if (tokens.isEmpty()) {
                return;
            }
            // The whole token list is passed so the lookup can count the arguments after the name.
            ShellCommand command = commandTable.getCommand(tokens.get(0).getString(), tokens);
            Object[] parameters = inputConverter.convertToParameters(tokens, command.getMethod().getParameterTypes(),
                    command.getMethod().isVarArgs());
            String header = command.getHeader();
            if (!header.isEmpty()) {
                // The header is filled with the converted parameters and printed before the call,
                // so it shows even if the command fails; a varargs parameter is a single array
                // argument.
                out.println(String.format(header, parameters));
            }
            Object result = command.invoke(parameters);
            // A null result, which includes every void method, prints nothing.
            if (result != null) {
                printTopLevel(outputConverter.convertOutput(result));
            }
        } catch (CLIException ex) {
            // A CLIException prints only its message; other exceptions, including those thrown by
            // the command, print through toString with their class name.
            out.println("Error: " + ex.getMessage());
        } catch (Exception ex) {
            out.println("Error: " + ex);
        }
    }

    private void processBuiltIn(String line) throws CLIException {
        switch (line) {
            case "?l":
                // One tab-separated row per command: abbreviation (possibly empty), signature,
                // description, in the table's sorted order.
                for (ShellCommand command : commandTable.getCommandList()) {
                    out.println(command.getAbbreviation() + "\t" + command.getName()
                            + "(" + command.describeParameters() + ")\t" + command.getDescription());
                }
                break;
            case "?help":
                out.println("This is the " + appName + " shell.");
                out.println("Enter a command by its name or abbreviation followed by its arguments, separated by blanks;");
                out.println("put an argument that contains blanks in double quotes.");
                out.println("Commands with the same name are told apart by their number of arguments.");
                out.println("?l lists the commands, ?help shows this text, exit ends the shell.");
                break;
            default:
                throw new CLIException("Unknown command: " + line + " (?help explains the shell)");
        }
    }

    /** Arrays and collections returned by a command print one element a line. */
    private void printTopLevel(Object obj) {
        // Top-level elements print without a heading at indent 0; only nested arrays and
        // collections get a heading.
        if (obj.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(obj); i++) {
                print(Array.get(obj, i), 0);
            }
        } else if (obj instanceof Collection<?>) {
            for (Object elem : (Collection<?>) obj) {
                print(elem, 0);
            }
        } else {
            print(obj, 0);
        }
    }

    /**
     * Example: a returned list [1, [2, 3]] prints "1", then "Collection", then "\t2" and "\t3".
     */
    private void print(Object obj, int indent) {
        if (obj == null) {
            return;
        }
        // Each element is converted again, and null elements are skipped.
        obj = outputConverter.convertOutput(obj);
        String prefix = "\t".repeat(indent);
        if (obj.getClass().isArray()) {
            out.println(prefix + "Array");
            for (int i = 0; i < Array.getLength(obj); i++) {
                print(Array.get(obj, i), indent + 1);
            }
        } else if (obj instanceof Collection<?>) {
            out.println(prefix + "Collection");
            for (Object elem : (Collection<?>) obj) {
                print(elem, indent + 1);
            }
        } else {
            out.println(prefix + obj);
        }
    }
}
