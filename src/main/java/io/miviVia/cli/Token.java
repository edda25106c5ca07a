package io.miviVia.cli;

import java.util.ArrayList;
import java.util.List;

/**
 * One word of a command line. Blanks separate words; double quotes group characters, blanks
 * included, into one word (the quotes themselves are dropped). An unclosed quote runs to the end
 * of the line.
 */
public final class Token {

    private final String string;

    Token(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    public static List<Token> tokenize(String line) {
        List<Token> tokens = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        boolean inToken = false;
        boolean inQuotes = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                inToken = true;
                inQuotes = !inQuotes;
            } else if (Character.isWhitespace(c) && !inQuotes) {
                if (inToken) {
                    tokens.add(new Token(sb.toString()));
                    sb.setLength(0);
                    inToken = false;
                }
            } else {
                inToken = true;
                sb.append(c);
            }
        }
        if (inToken) {
            tokens.add(new Token(sb.toString()));
        }
        return tokens;
    }
}
