package io.miviVia.cli;

import io.miviVia.MiviVia;
import io.miviVia.common.RemoteCommandResult;
import io.miviVia.endpoint.RemoteCommandListener;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class RemoteShell extends Shell implements RemoteCommandListener {

    private static final Logger LOG = Logger.getLogger(RemoteShell.class.getSimpleName());



    @Override
    public RemoteCommandResult processRemoteCommand(String commandLine) {
        // Entry point from miviVia remoting, with a command line to be processed

        // Check for '?'
        if (commandLine.trim().equals("?")) {
            return RemoteCommandResult.success(String.format("This is the %1$s, for more information on the Shell, enter ?help",
                            appName));
        }

        List<Token> tokens = Token.tokenize(commandLine);
        // An empty line or blank command name is reported as not processed rather than as a
        // failure.
        if (tokens.isEmpty()) { return RemoteCommandResult.notProcessed(); }
        String commandName = tokens.get(0).getString();
        if (commandName == null || commandName.isEmpty()) {
            return RemoteCommandResult.notProcessed();
        }
        try {
            ShellCommand commandToInvoke = commandTable.getCommand(commandName, tokens);
            Class<?>[] paramClasses = commandToInvoke.getMethod().getParameterTypes();
            Object[] parameters = inputConverter.convertToParameters(tokens, paramClasses, commandToInvoke.getMethod().isVarArgs());
            StringBuilder sb = new StringBuilder();
            // The header is a format string filled with the converted parameters before the
            // command runs; a format and argument mismatch throws and ends up in the catch below.
            appendHeader(sb, commandToInvoke.getHeader(), parameters);
            Object result = commandToInvoke.invoke(parameters);
            if (result != null) { appendOutput(sb, result, outputConverter); }
            return RemoteCommandResult.success(sb.toString());
        } catch (Exception ex) {
            // Any exception from command lookup, parameter conversion, header formatting or
            // invocation is returned as a malformed command carrying its message, and partial
            // output is discarded.
            return RemoteCommandResult.malformedCommand(ex.getMessage());
        }
    }


    /**
     * Top-level arrays and collections are flattened: each element prints at indent 0 with no
     * "Array" or "Collection" label. Only nested ones get a label and deeper indentation.
     */
    private void appendOutput(StringBuilder sb, Object obj, OutputConversionEngine oce) {
        if (obj == null) { return; }
        obj = oce.convertOutput(obj);
        if (obj == null) { println(sb, "(null)"); return; }
        if (obj.getClass().isArray()) {
            int length = Array.getLength(obj);
            for (int i=0; i<length; i++) {
                appendOutput(sb, Array.get(obj, i), 0, oce);
            }
        } else {
            if (obj instanceof Collection<?>) {
                for (Object elem : ((Collection<?>)obj)) {
                    appendOutput(sb, elem, 0, oce);
                }
            } else {
                appendOutput(sb, obj, 0, oce);
            }
        }
    }


    private void appendOutput(StringBuilder sb, Object obj, int indent, OutputConversionEngine oce) {
        // Null elements print nothing, so a list of "a", null, "b" yields just two lines. Only a
        // value that becomes null through output conversion prints "(null)".
        if (obj == null) { return; }
        obj = oce.convertOutput(obj);
        print(sb, "\t".repeat(Math.max(0, indent)));
        if (obj == null) {
            println(sb, "(null)");
        } else {
            if (obj.getClass().isPrimitive() || obj instanceof String) {
                println(sb, obj);
            } else {
                if (obj.getClass().isArray()) {
                    println(sb, "Array");
                    int length = Array.getLength(obj);
                    for (int i=0; i<length; i++) {
                        appendOutput(sb, Array.get(obj, i), indent+1, oce);
                    }
                } else {
                    if (obj instanceof Collection<?>) {
                        println(sb, "Collection");
                        for (Object elem : ((Collection<?>)obj)) {
                            appendOutput(sb, elem, indent+1, oce);
                        }
                    } else {
                        if (obj instanceof Throwable) {
                            println(sb, obj);
                        } else {
                            println(sb, obj);
                        }
                    }
                }
            }
        }
    }


    private void print(StringBuilder sb, Object x) { sb.append(x); }
    private void println(StringBuilder sb, Object x) {
        sb.append(x).append(System.lineSeparator());
        // Every output line is also logged at FINE.
        LOG.log(Level.FINE, "remoteCommand Output -> {0}", x);
    }


    private void appendHeader(StringBuilder sb, String header, Object[] parameters) {
        if (header == null || header.isEmpty()) { return; }
        println(sb, String.format(header, parameters));
    }


    public RemoteShell(CommandTable commandTable, List<String> path) {
        super(commandTable, path);
        // Registers with the MiviVia instance, so remote commands can arrive as soon as
        // construction finishes.
        MiviVia.getInstance().addRemoteCommandListener(this);
    }



}
