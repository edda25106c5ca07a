package io.miviVia.cli;

/** Converts a command's result before it is printed; every value prints as it is. */
public class OutputConversionEngine {

    public Object convertOutput(Object obj) {
        return obj;
    }
}
