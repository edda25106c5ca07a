package io.miviVia.cli;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The commands of a handler object: its public methods annotated with {@link Command}. A command
 * is found by its name or abbreviation together with the number of arguments, so two methods may
 * share an abbreviation when they take different numbers of arguments.
 */
public class CommandTable {

    private final List<ShellCommand> commands = new ArrayList<>();

    public CommandTable(Object handler) {
        for (Method method : handler.getClass().getMethods()) {
            if (method.isAnnotationPresent(Command.class)) {
                commands.add(new ShellCommand(handler, method));
            }
        }
        // getMethods has no fixed order: sort so that listing and lookup are stable.
        commands.sort(Comparator.comparing(ShellCommand::getName)
                .thenComparingInt(c -> c.getMethod().getParameterCount())
                .thenComparing(c -> c.getMethod().toString()));
    }

    public List<ShellCommand> getCommandList() {
        return Collections.unmodifiableList(commands);
    }

    /**
     * The command called by {@code name} that takes the arguments of {@code tokens} (the tokens
     * of the whole line, the command name first).
     */
    public ShellCommand getCommand(String name, List<Token> tokens) throws CLIException {
        int argumentCount = tokens.size() - 1;
        StringBuilder counts = new StringBuilder();
        for (ShellCommand command : commands) {
            if (command.isNamed(name)) {
                if (command.acceptsArgumentCount(argumentCount)) {
                    return command;
                }
                if (counts.length() > 0) {
                    counts.append(" or ");
                }
                counts.append(command.getMethod().getParameterCount());
            }
        }
        if (counts.length() == 0) {
            throw new CLIException("Unknown command: " + name);
        }
        throw new CLIException("Command " + name + " takes " + counts + " argument(s), " + argumentCount + " given");
    }
}
