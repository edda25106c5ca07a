package io.miviVia.gui.miviViaTerminal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

/**
 * The emulator fed as Terminal.sendToTerminalEmulator feeds it, and the cells read back the way
 * Terminal.drawComponent decodes them.
 */
class TerminalEmulatorTest {

    private static final String ESC = "\u001b";

    private static void feed(TerminalEmulator emulator, String text) {
        // Terminal passes a reused buffer with a length, so the array is longer than the data.
        char[] buffer = (text + "garbage").toCharArray();
        emulator.write(buffer, text.length());
    }

    private static String row(TerminalEmulator emulator, int scrollPosition, int y, int columns) {
        int[] screen = emulator.getScreen(scrollPosition);
        StringBuilder text = new StringBuilder();
        for (int x = 0; x < columns; x++) {
            text.append((char) (screen[y * columns + x] & 0xffff));
        }
        return text.toString().replaceAll(" +$", "");
    }

    private static int cell(TerminalEmulator emulator, int x, int y, int columns) {
        return emulator.getScreen(0)[y * columns + x];
    }

    private static int foreground(int cell) {
        return (cell >> 16) & 7;
    }

    private static int background(int cell) {
        return ((cell >> 16) & 0x70) >> 4;
    }

    private static boolean bold(int cell) {
        return ((cell >> 16) & 8) != 0;
    }

    private static boolean underline(int cell) {
        return ((cell >> 16) & 0x80) != 0;
    }

    private static boolean reverse(int cell) {
        return ((cell >> 16) & 0x400) != 0;
    }

    private static int charSet(int cell) {
        return ((cell >> 16) & 0x300) >> 8;
    }

    private static String bytes(byte[] code) {
        return new String(code, StandardCharsets.US_ASCII);
    }

    @Test
    void textWrapsAndScrollsIntoTheScrollBack() {
        TerminalEmulator emulator = new TerminalEmulator(10, 3, 10);
        feed(emulator, "abcdefghijKL");
        assertEquals("abcdefghij", row(emulator, 0, 0, 10));
        assertEquals("KL", row(emulator, 0, 1, 10));

        // Filling the last column leaves the wrap pending: CR LF after it gives no blank line.
        emulator.reset();
        feed(emulator, "0123456789");
        assertTrue(emulator.isCursor(9, 0));
        feed(emulator, "\r\nx");
        assertEquals("x", row(emulator, 0, 1, 10));

        emulator.reset();
        feed(emulator, "1\r\n2\r\n3\r\n4\r\n5");
        assertEquals("3", row(emulator, 0, 0, 10));
        assertEquals("5", row(emulator, 0, 2, 10));
        assertTrue(emulator.isCursor(1, 2));
        // Two lines back shows the lines that left the top; beyond the stored ones rows are blank.
        assertEquals("1", row(emulator, 2, 0, 10));
        assertEquals("3", row(emulator, 2, 2, 10));
        assertEquals("", row(emulator, 7, 0, 10));
        assertEquals(10, emulator.getScrollBackBufferSize());

        // The scroll-back keeps the buffer size minus the screen: 7 lines here.
        for (int i = 6; i <= 20; i++) {
            feed(emulator, "\r\n" + i);
        }
        assertEquals("11", row(emulator, 7, 0, 10));
        assertEquals("", row(emulator, 8, 0, 10));
    }

    @Test
    void cursorAddressingAndErasing() {
        TerminalEmulator emulator = new TerminalEmulator(10, 5, 100);
        feed(emulator, ESC + "[3;4Hx");
        assertEquals("   x", row(emulator, 0, 2, 10));
        feed(emulator, ESC + "[99;99H");
        assertTrue(emulator.isCursor(9, 4));
        feed(emulator, ESC + "[2A" + ESC + "[3D");
        assertTrue(emulator.isCursor(6, 2));
        feed(emulator, ESC + "B" + ESC + "[B" + ESC + "[2C");
        assertTrue(emulator.isCursor(8, 3));
        feed(emulator, ESC + "[2G" + ESC + "[1d");
        assertTrue(emulator.isCursor(1, 0));
        feed(emulator, ESC + "[2E");
        assertTrue(emulator.isCursor(0, 2));
        feed(emulator, ESC + "[F\tT\bU");
        assertEquals("        U", row(emulator, 0, 1, 10));

        emulator.reset();
        feed(emulator, "abcdefghij\r\nabcdefghij\r\nabcdefghij\r\nabcdefghij");
        feed(emulator, ESC + "[1;5H" + ESC + "[K");
        assertEquals("abcd", row(emulator, 0, 0, 10));
        feed(emulator, ESC + "[2;5H" + ESC + "[1K");
        assertEquals("     fghij", row(emulator, 0, 1, 10));
        feed(emulator, ESC + "[3;3H" + ESC + "[2X");
        assertEquals("ab  efghij", row(emulator, 0, 2, 10));
        feed(emulator, ESC + "[4;3H" + ESC + "[2@");
        assertEquals("ab  cdefgh", row(emulator, 0, 3, 10));
        feed(emulator, ESC + "[3P");
        assertEquals("abdefgh", row(emulator, 0, 3, 10));
        feed(emulator, ESC + "[2K");
        assertEquals("", row(emulator, 0, 3, 10));
        feed(emulator, ESC + "[2;3H" + ESC + "[J");
        assertEquals("abcd", row(emulator, 0, 0, 10));
        assertEquals("", row(emulator, 0, 2, 10));
        feed(emulator, "xy" + ESC + "[1J");
        assertEquals("", row(emulator, 0, 0, 10));
        assertEquals("", row(emulator, 0, 1, 10));
        feed(emulator, "zz" + ESC + "[2J");
        for (int y = 0; y < 5; y++) {
            assertEquals("", row(emulator, 0, y, 10));
        }
    }

    @Test
    void sgrPacksColourBoldReverseAndUnderline() {
        TerminalEmulator emulator = new TerminalEmulator(10, 2, 10);
        feed(emulator, ESC + "[1;31;42mA" + ESC + "[0mB" + ESC + "[7mC" + ESC + "[4mD"
                + ESC + "[22;24;27;39;49mE" + ESC + "[94;103mF" + ESC + "[m" + ESC + "[38;5;2;48;2;1;2;3mG");
        int a = cell(emulator, 0, 0, 10);
        assertEquals(0x00290041, a);
        assertEquals(1, foreground(a));
        assertEquals(2, background(a));
        assertTrue(bold(a));
        int b = cell(emulator, 1, 0, 10);
        assertEquals('B', b & 0xffff);
        assertEquals(7, foreground(b));
        assertEquals(0, background(b));
        assertFalse(bold(b) || underline(b) || reverse(b));
        int c = cell(emulator, 2, 0, 10);
        assertTrue(reverse(c));
        assertFalse(underline(c));
        int d = cell(emulator, 3, 0, 10);
        assertTrue(reverse(d) && underline(d));
        int e = cell(emulator, 4, 0, 10);
        assertEquals(0x00070045, e);
        int f = cell(emulator, 5, 0, 10);
        assertEquals(4, foreground(f));
        assertEquals(3, background(f));
        // 38;5;2 is green; the true colour background 48;2;r;g;b is skipped whole.
        int g = cell(emulator, 6, 0, 10);
        assertEquals(0x00020047, g);
        // A blank cell is a space in white on black.
        assertEquals(0x00070020, cell(emulator, 9, 1, 10));
        // Erasing takes the current background.
        feed(emulator, ESC + "[44m" + ESC + "[2K");
        assertEquals(4, background(cell(emulator, 0, 0, 10)));
    }

    @Test
    void lineDrawingSetMarksTheCells() {
        TerminalEmulator emulator = new TerminalEmulator(10, 2, 10);
        feed(emulator, ESC + "(0lqk" + ESC + "(Bq");
        int corner = cell(emulator, 0, 0, 10);
        assertEquals('l', corner & 0xffff);
        assertEquals(2, charSet(corner));
        assertEquals(2, charSet(cell(emulator, 2, 0, 10)));
        int plain = cell(emulator, 3, 0, 10);
        assertEquals('q', plain & 0xffff);
        assertEquals(0, charSet(plain));
    }

    @Test
    void scrollRegionWithInsertAndDeleteLines() {
        TerminalEmulator emulator = new TerminalEmulator(5, 5, 20);
        feed(emulator, "0\r\n1\r\n2\r\n3\r\n4");
        feed(emulator, ESC + "[2;4r");
        assertTrue(emulator.isCursor(0, 0));
        // A line feed on the bottom of the region scrolls the region only, keeping no history.
        feed(emulator, ESC + "[4;1H\nn");
        assertEquals("0", row(emulator, 0, 0, 5));
        assertEquals("2", row(emulator, 0, 1, 5));
        assertEquals("3", row(emulator, 0, 2, 5));
        assertEquals("n", row(emulator, 0, 3, 5));
        assertEquals("4", row(emulator, 0, 4, 5));
        assertEquals("", row(emulator, 1, 0, 5));
        // Reverse index on the top of the region scrolls it down.
        feed(emulator, ESC + "[2;1H" + ESC + "Mr");
        assertEquals("r", row(emulator, 0, 1, 5));
        assertEquals("2", row(emulator, 0, 2, 5));
        assertEquals("3", row(emulator, 0, 3, 5));
        assertEquals("4", row(emulator, 0, 4, 5));
        // IL and DL move the lines below the cursor down to the region bottom.
        feed(emulator, ESC + "[3;3H" + ESC + "[L");
        assertTrue(emulator.isCursor(0, 2));
        assertEquals("r", row(emulator, 0, 1, 5));
        assertEquals("", row(emulator, 0, 2, 5));
        assertEquals("2", row(emulator, 0, 3, 5));
        assertEquals("4", row(emulator, 0, 4, 5));
        feed(emulator, ESC + "[2M");
        assertEquals("", row(emulator, 0, 2, 5));
        assertEquals("", row(emulator, 0, 3, 5));
        assertEquals("4", row(emulator, 0, 4, 5));
        // Outside the region IL does nothing; SU and SD scroll the region.
        feed(emulator, ESC + "[5;1H" + ESC + "[L" + ESC + "[2;1H" + ESC + "[S");
        assertEquals("4", row(emulator, 0, 4, 5));
        assertEquals("", row(emulator, 0, 1, 5));
        feed(emulator, "s" + ESC + "[T");
        assertEquals("", row(emulator, 0, 1, 5));
        assertEquals("s", row(emulator, 0, 2, 5));
    }

    @Test
    void alternateScreenRestoresTheMainScreen() {
        TerminalEmulator emulator = new TerminalEmulator(10, 3, 20);
        feed(emulator, "$ vi\r\nab");
        feed(emulator, ESC + "[?1049h");
        assertEquals("", row(emulator, 0, 0, 10));
        feed(emulator, ESC + "[H~\r\n~\r\n~\r\n~\r\n~" + ESC + "[2;5H");
        assertEquals("~", row(emulator, 0, 0, 10));
        // Lines scrolled off the alternate screen are not kept.
        assertEquals("", row(emulator, 1, 0, 10));
        feed(emulator, ESC + "[?1049l");
        assertEquals("$ vi", row(emulator, 0, 0, 10));
        assertEquals("ab", row(emulator, 0, 1, 10));
        assertTrue(emulator.isCursor(2, 1));
        // ?47 switches without saving the cursor.
        feed(emulator, ESC + "[?47hxy" + ESC + "[?47l");
        assertEquals("ab", row(emulator, 0, 1, 10));
        assertTrue(emulator.isCursor(4, 1));
    }

    @Test
    void selectionTextAndWordSelection() {
        TerminalEmulator emulator = new TerminalEmulator(10, 3, 10);
        feed(emulator, "old line\r\nls -l  \r\nfoo.txt ab\r\n$ ");
        // "old line" went into the scroll-back: offsets -10 .. -1 are that row.
        emulator.setSelection(-10, 11);
        assertEquals(-10, emulator.getStartSelection());
        assertEquals(11, emulator.getEndSelection());
        assertEquals("old line\nls -l\nfo", emulator.getSelectedText());
        emulator.setSelection(0, 1);
        assertEquals("ls", emulator.getSelectedText());

        emulator.autoSelect(12);
        assertEquals(10, emulator.getStartSelection());
        assertEquals(16, emulator.getEndSelection());
        assertEquals("foo.txt", emulator.getSelectedText());
        emulator.autoSelect(-5);
        assertEquals("line", emulator.getSelectedText());
        emulator.autoSelect(7);
        assertTrue(emulator.getEndSelection() < emulator.getStartSelection());
        assertEquals("", emulator.getSelectedText());
        emulator.setSelection(0, 4);
        emulator.clearSelection();
        assertEquals("", emulator.getSelectedText());
    }

    @Test
    void keyCodesFollowTheCursorKeyMode() {
        TerminalEmulator emulator = new TerminalEmulator(10, 3, 10);
        assertEquals(ESC + "[A", bytes(TerminalEmulator.getCodeUP()));
        assertEquals(ESC + "[B", bytes(TerminalEmulator.getCodeDOWN()));
        assertEquals(ESC + "[C", bytes(TerminalEmulator.getCodeRIGHT()));
        assertEquals(ESC + "[D", bytes(TerminalEmulator.getCodeLEFT()));
        assertEquals(ESC + "[H", bytes(TerminalEmulator.getCodeHome()));
        assertEquals(ESC + "[F", bytes(TerminalEmulator.getCodeEnd()));
        feed(emulator, ESC + "[?1h");
        assertEquals(ESC + "OA", bytes(TerminalEmulator.getCodeUP()));
        assertEquals(ESC + "OD", bytes(TerminalEmulator.getCodeLEFT()));
        assertEquals(ESC + "OH", bytes(TerminalEmulator.getCodeHome()));
        feed(emulator, ESC + "[?1l");
        assertEquals(ESC + "[A", bytes(TerminalEmulator.getCodeUP()));
        assertArrayEquals((ESC + "[5~").getBytes(StandardCharsets.US_ASCII), TerminalEmulator.getCodeScrollUp());
        assertEquals(ESC + "[6~", bytes(TerminalEmulator.getCodeScrollDown()));
        assertEquals(ESC + "[3~", bytes(TerminalEmulator.getCodeDELETE()));
        assertEquals(ESC + "OP", bytes(TerminalEmulator.getCodeF1()));
        assertEquals(ESC + "OS", bytes(TerminalEmulator.getCodeF4()));
        assertEquals(ESC + "[15~", bytes(TerminalEmulator.getCodeF5()));
        assertEquals(ESC + "[21~", bytes(TerminalEmulator.getCodeF10()));
        assertEquals(ESC + "[24~", bytes(TerminalEmulator.getCodeF12()));
    }

    @Test
    void modesAndSkippedSequences() {
        TerminalEmulator emulator = new TerminalEmulator(5, 3, 10);
        feed(emulator, ESC + "[?25l");
        assertFalse(emulator.isCursor(0, 0));
        feed(emulator, ESC + "[?25h" + ESC + "[?1000h");
        assertTrue(emulator.isCursor(0, 0));
        assertTrue(emulator.isMouseEnabled());
        feed(emulator, ESC + "[?1000l");
        assertFalse(emulator.isMouseEnabled());
        // Without autowrap the last column is overwritten.
        feed(emulator, ESC + "[?7labcdefg" + ESC + "[?7h");
        assertEquals("abcdg", row(emulator, 0, 0, 5));
        // Titles, device queries and unknown sequences leave nothing on screen.
        feed(emulator, "\r\n" + ESC + "]0;title\u0007" + ESC + "]2;t" + ESC + "\\" + ESC + "[c" + ESC + "[6n"
                + ESC + "[>4;1m" + ESC + "[ q" + ESC + "#8" + ESC + "=" + "\u0007ok");
        assertEquals("ok", row(emulator, 0, 1, 5));
        // ESC 7 / ESC 8 and CSI s / CSI u save and restore the position and attributes.
        feed(emulator, ESC + "[31m" + ESC + "7" + ESC + "[m" + ESC + "[3;3H" + ESC + "8X");
        assertEquals('X', cell(emulator, 2, 1, 5) & 0xffff);
        assertEquals(1, foreground(cell(emulator, 2, 1, 5)));
        feed(emulator, ESC + "[s" + ESC + "[H" + ESC + "[uY");
        assertEquals("okXY", row(emulator, 0, 1, 5));
    }

    @Test
    void resizeKeepsTheCursorLineOnScreen() {
        TerminalEmulator emulator = new TerminalEmulator(10, 4, 20);
        feed(emulator, "a\r\nb\r\nc\r\nprompt");
        emulator.resize(4, 2);
        assertEquals("c", row(emulator, 0, 0, 4));
        assertEquals("prom", row(emulator, 0, 1, 4));
        assertEquals("b", row(emulator, 1, 0, 4));
        assertTrue(emulator.isCursor(3, 1));
        // Columns cut off by a narrower window do not come back.
        emulator.resize(8, 3);
        assertEquals("prom", row(emulator, 0, 1, 8));
        assertEquals(8 * 3, emulator.getScreen(0).length);
    }
}
