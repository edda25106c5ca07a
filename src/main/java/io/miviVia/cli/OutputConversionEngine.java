package io.miviVia.cli;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Converts a command's result before it is printed. A map becomes a list of "key: value" lines;
 * every other value prints as it is.
 */
public class OutputConversionEngine {

    public Object convertOutput(Object obj) {
        if (obj instanceof Map<?, ?>) {
            List<String> lines = new ArrayList<>();
            ((Map<?, ?>) obj).forEach((key, value) -> lines.add(key + ": " + value));
            return lines;
        }
        return obj;
    }
}
