package io.miviVia.cli;

import java.util.ArrayList;
import java.util.List;

/**
 * One word of a command line. Blanks separate words; double quotes group characters, blanks
 * included, into one word (the quotes themselves are dropped). An unclosed quote runs to the end
 * of the line.
 */
public final class Token {

    private final int index;
    private final String string;

    Token(int index, String string) {
        this.index = index;
        this.string = string;
    }

    public String getString() {
        return string;
    }

    /** Position of the token's first character in the line. */
    public int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return string;
    }

    public static List<Token> tokenize(String line) {
        List<Token> tokens = new ArrayList<>();
        if (line == null) {
            return tokens;
        }
        StringBuilder sb = new StringBuilder();
        boolean inToken = false;
        boolean inQuotes = false;
        int start = 0;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                if (!inToken) {
                    inToken = true;
                    start = i;
                }
                inQuotes = !inQuotes;
            } else if (Character.isWhitespace(c) && !inQuotes) {
                if (inToken) {
                    tokens.add(new Token(start, sb.toString()));
                    sb.setLength(0);
                    inToken = false;
                }
            } else {
                if (!inToken) {
                    inToken = true;
                    start = i;
                }
                sb.append(c);
            }
        }
        if (inToken) {
            tokens.add(new Token(start, sb.toString()));
        }
        return tokens;
    }
}
