/*
 * Checks that Token.tokenize splits a line on spaces and tabs, keeps text between double quotes as
 * one word with the quote marks dropped, and joins quoted and unquoted runs that touch into a
 * single word.
 */
package io.miviVia.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

class TokenTest {

    private static List<String> words(String line) {
        return Token.tokenize(line).stream().map(Token::getString).collect(Collectors.toList());
    }

    @Test
    void blanksSeparateAndDoubleQuotesGroup() {
        assertEquals(List.of("snp", "hybrid"), words("  snp \t hybrid  "));
        assertEquals(List.of("png", "a b  c", "d"), words("png \"a b  c\" d"));
        // An empty quoted pair still gives a word, the empty string.
        assertEquals(List.of("x", "", "y"), words("x \"\" y"));
        assertEquals(List.of("abc de"), words("ab\"c d\"e"));
        // An unclosed quote runs to the end of the line.
        assertEquals(List.of("say", "hello there "), words("say \"hello there "));
        // Blank-only and empty lines give no tokens at all.
        assertTrue(words("   ").isEmpty());
        assertTrue(words("").isEmpty());
    }
}
