/*
 * Checks that InputConverter turns the tokens of a command line into typed parameters: the first
 * token is the command word and is skipped, each later token is converted to the declared type in
 * order, and with varArgs a trailing array type gathers whatever remains.
 */
package io.miviVia.cli;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class InputConverterTest {

    private final InputConverter converter = new InputConverter();

    private Object[] convert(String line, boolean varArgs, Class<?>... types) throws CLIException {
        return converter.convertToParameters(Token.tokenize(line), types, varArgs);
    }

    @Test
    void convertsEachSupportedTypeAndRejectsBadValues() throws CLIException {
        // Quotes keep "a b" as one token, TRUE parses as a boolean, and lower-case seconds gives
        // TimeUnit.SECONDS.
        assertArrayEquals(new Object[]{"a b", true, 7, 8L, 2.5, TimeUnit.SECONDS},
                convert("cmd \"a b\" TRUE 7 8 2.5 seconds", false,
                        String.class, boolean.class, int.class, long.class, double.class, TimeUnit.class));

        // Arguments are numbered from 1 after the command word, and the message names the expected
        // type.
        assertEquals("Bad value 'yes' for argument 1, expected boolean",
                assertThrows(CLIException.class, () -> convert("cmd yes", false, boolean.class)).getMessage());
        assertEquals("Bad value '1.5' for argument 1, expected long",
                assertThrows(CLIException.class, () -> convert("cmd 1.5", false, long.class)).getMessage());
        // 99999999999 is beyond int range, so conversion must fail rather than wrap.
        assertThrows(CLIException.class, () -> convert("cmd 99999999999", false, int.class));
        assertThrows(CLIException.class, () -> convert("cmd eons", false, TimeUnit.class));
        // Too few tokens are refused up front, with the expected and given counts in the message.
        assertEquals("Wrong number of arguments: 2 expected, 1 given",
                assertThrows(CLIException.class, () -> convert("cmd 1", false, int.class, int.class)).getMessage());
    }

    @Test
    void varArgsCollectTheRemainingArguments() throws CLIException {
        Object[] parameters = convert("cmd x 1 2 3", true, String.class, int[].class);
        assertEquals("x", parameters[0]);
        assertArrayEquals(new int[]{1, 2, 3}, (int[]) parameters[1]);
        // With nothing left over, the varargs slot is an empty int array rather than null.
        assertArrayEquals(new int[0], (int[]) convert("cmd x", true, String.class, int[].class)[1]);
    }
}
