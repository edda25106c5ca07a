/*
 * Binds one annotated method to the handler object it runs on. CommandTable picks a command by
 * isNamed and acceptsArgumentCount and sorts by getName; Shell reads the header, the listing texts
 * and the parameter types, then calls invoke with the converted parameters.
 */
package io.miviVia.cli;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

/** One {@link Command} method of a handler object. */
public final class ShellCommand {

    private final Object handler;
    private final Method method;
    private final Command command;

    ShellCommand(Object handler, Method method) {
        this.handler = handler;
        this.method = method;
        // Read once here; CommandTable only builds commands for methods carrying the annotation.
        this.command = method.getAnnotation(Command.class);
    }

    public Method getMethod() {
        return method;
    }

    public String getName() {
        return method.getName();
    }

    public String getAbbreviation() {
        return command.abbreviation();
    }

    public String getDescription() {
        return command.description();
    }

    public String getHeader() {
        return command.header();
    }

    boolean isNamed(String name) {
        // Case-sensitive, so "LS" does not call a command named ls.
        return name.equals(getName()) || name.equals(getAbbreviation());
    }

    boolean acceptsArgumentCount(int argumentCount) {
        int count = method.getParameterCount();
        // A varargs method may get zero tokens for its last parameter: (String, int...) accepts 1
        // or more arguments.
        return method.isVarArgs() ? argumentCount >= count - 1 : argumentCount == count;
    }

    /** Parameters as shown by {@code ?l}: "type name" each, separated by ", ". */
    String describeParameters() {
        StringBuilder sb = new StringBuilder();
        for (Parameter parameter : method.getParameters()) {
            Param param = parameter.getAnnotation(Param.class);
            // Without @Param the reflected name is used, which may be a generated one such as
            // arg0.
            String name = param != null ? param.name() : parameter.getName();
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(parameter.getType().getSimpleName()).append(' ').append(name);
        }
        return sb.toString();
    }

    /** Runs the method; an exception it throws is rethrown as it is. */
    public Object invoke(Object[] parameters) throws Exception {
        try {
            return method.invoke(handler, parameters);
        } catch (InvocationTargetException ex) {
            // Unwrapping lets the shell print the command's own exception; a cause that is not an
            // Exception is wrapped in a CLIException carrying its toString.
            Throwable cause = ex.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw new CLIException(String.valueOf(cause));
        }
    }
}
