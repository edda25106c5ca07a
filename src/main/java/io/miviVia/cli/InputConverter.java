/*
 * Turns the tokens of a command line into the parameter array that a command's method is called
 * with. convertToParameters checks the argument count, then converts each token through convert;
 * for a varargs method the trailing tokens are gathered into one array of the last parameter's
 * component type. Every failure is raised as a CLIException naming the argument by its position,
 * counted from 1.
 */
package io.miviVia.cli;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.List;

/**
 * Turns the argument tokens of a command line (all tokens after the command name) into the
 * parameter values of the command's method. Supported types: String, boolean, int, long, double
 * (and their wrappers) and enums.
 */
public class InputConverter {

    public Object[] convertToParameters(List<Token> tokens, Class<?>[] types, boolean varArgs) throws CLIException {
        // Token 0 is the command name, so only the rest count as arguments.
        int given = tokens.size() - 1;
        int fixed = varArgs ? types.length - 1 : types.length;
        // Example: for (String, int...) types has length 2 and fixed is 1, so "cmd a 1 2" gives
        // given 3 and passes, while "cmd" alone gives 0 and fails.
        if (varArgs ? given < fixed : given != fixed) {
            throw new CLIException("Wrong number of arguments: " + (varArgs ? "at least " : "") + fixed
                    + " expected, " + given + " given");
        }
        Object[] parameters = new Object[types.length];
        for (int i = 0; i < fixed; i++) {
            // Tokens are offset by one past the name, which also makes i + 1 the argument's
            // position.
            parameters[i] = convert(tokens.get(i + 1).getString(), types[i], i + 1);
        }
        if (varArgs) {
            Class<?> componentType = types[fixed].getComponentType();
            // The array must have the exact component type, such as int[] for int..., or the
            // reflective call rejects it; with no extra tokens it is empty.
            Object rest = Array.newInstance(componentType, given - fixed);
            for (int i = fixed; i < given; i++) {
                Array.set(rest, i - fixed, convert(tokens.get(i + 1).getString(), componentType, i + 1));
            }
            parameters[fixed] = rest;
        }
        return parameters;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    Object convert(String text, Class<?> type, int position) throws CLIException {
        try {
            if (type == String.class) {
                return text;
            }
            // Only "true" or "false" in any case are accepted; other text is thrown to the catch
            // below.
            if (type == boolean.class || type == Boolean.class) {
                if (text.equalsIgnoreCase("true")) {
                    return Boolean.TRUE;
                }
                if (text.equalsIgnoreCase("false")) {
                    return Boolean.FALSE;
                }
                throw new IllegalArgumentException();
            }
            if (type == int.class || type == Integer.class) {
                // A NumberFormatException is an IllegalArgumentException, so "1.5" for an int ends
                // in the catch below.
                return Integer.valueOf(text);
            }
            if (type == long.class || type == Long.class) {
                return Long.valueOf(text);
            }
            if (type == double.class || type == Double.class) {
                return Double.valueOf(text);
            }
            if (type.isEnum()) {
                // Matches the constant's name ignoring case, while the message lists the constants
                // by their toString.
                for (Object constant : type.getEnumConstants()) {
                    if (((Enum) constant).name().equalsIgnoreCase(text)) {
                        return constant;
                    }
                }
                throw new CLIException("Bad value '" + text + "' for argument " + position + ", expected one of "
                        + Arrays.toString(type.getEnumConstants()));
            }
        } catch (IllegalArgumentException ex) {
            throw new CLIException("Bad value '" + text + "' for argument " + position + ", expected "
                    + type.getSimpleName());
        }
        // Any other type, char or float for instance, falls through to here.
        throw new CLIException("Unsupported parameter type " + type.getSimpleName() + " for argument " + position);
    }
}
