package io.miviVia.cli;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public method of a command handler as a shell command. The command is called by its
 * method name or by its abbreviation.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Command {

    /** Short name of the command; empty when it has none. */
    String abbreviation() default "";

    /** One-line description shown by {@code ?l}. */
    String description() default "";

    /** Format string printed before the output, filled with the parameters; empty for none. */
    String header() default "";
}
