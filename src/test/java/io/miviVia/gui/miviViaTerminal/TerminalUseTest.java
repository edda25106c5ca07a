/*
 * Starts a PTY child process connected to the TTY through TestTty. It then drives Terminal
 * directly with synthetic key, mouse and wheel events on the event thread, and reads what the
 * shell printed back out of the emulator's screen cells. Shell output is awaited by polling the
 * decoded screen text. Pixel positions for mouse events are worked out from the cell count and the
 * terminal's preferred size.
 */
package io.miviVia.gui.miviViaTerminal;

import io.miviVia.TestTty;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.nio.file.Path;

import javax.swing.JMenuItem;

import static io.miviVia.TestTty.TIMEOUT;
import static io.miviVia.TestTty.runOnEdt;
import static io.miviVia.TestTty.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

/**
 * Terminal use (J11) on a live remote shell: typed keys and arrow keys reach the shell, a
 * double-click selects a word that Copy puts on the clipboard and Paste types back, and the wheel
 * scrolls back.
 */
class TerminalUseTest {
    /**
     * Separate homes for the TTY side and the PTY side, shared by the whole class.
     */
    @TempDir
    static Path ttyHome;
    @TempDir
    static Path ptyHome;

    @Test
    void keysSelectionCopyPasteAndScrollBack() throws Exception {
        Process pty = TestTty.startConnected(ttyHome, ptyHome, TestTty.freePort());
        // Stopped with this JVM: an earlier stop drops the link and the TTY ends the program.
        Runtime.getRuntime().addShutdownHook(new Thread(pty::destroy));
        Terminal terminal = Terminal.getInstance();
        waitFor("the welcome", TIMEOUT, () -> screen(0).contains("Welcome"));

        // The shell expands $((2+3)), so up5 appears only as output, while the echoed command line
        // shows the unexpanded text.
        type(terminal, "echo up$((2+3))\n");
        waitFor("the output", TIMEOUT, () -> count(screen(0), "up5") == 1);
        // The up arrow is a KEY_PRESSED with no character; the Enter that follows runs the
        // recalled line again, so up5 appears a second time.
        runOnEdt(() -> terminal.processKeyEvent(key(terminal, KeyEvent.KEY_PRESSED, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED)));
        type(terminal, "\n");
        waitFor("the recalled line's output", TIMEOUT, () -> count(screen(0), "up5") == 2);

        // double-click the word, then Copy and Paste from the right-click menu
        String text = screen(0);
        // The screen holds columns times rows cells, so its length over terminalHeight is the
        // width; for example, 1920 cells over 24 rows gives 80 columns.
        int columns = text.length() / terminal.terminalHeight;
        // A flat cell index of the first cell holding up5.
        int cell = text.indexOf("up5");
        int cellWidth = terminal.getPreferredSize().width / columns;
        int cellHeight = terminal.getPreferredSize().height / terminal.terminalHeight;
        // One pixel inside the cell; for example, with 8-pixel cells and index 165 in 80 columns,
        // x = 5 * 8 + 1 = 41 and y = 2 * cellHeight + 1.
        int x = (cell % columns) * cellWidth + 1;
        int y = (cell / columns) * cellHeight + 1;
        // A click count of 2 makes this the double-click that selects the word under the pointer.
        runOnEdt(() -> terminal.mouseClicked(new MouseEvent(terminal, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, 2, false, MouseEvent.BUTTON1)));
        assertEquals("up5", terminal.terminalEmulator.getSelectedText());
        menu(terminal, x, y, "Copy");
        assertEquals("up5", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
        menu(terminal, x, y, "Paste");
        type(terminal, "\n");
        // The pasted up5 followed by Enter runs as a command the shell does not know, which proves
        // the paste reached it.
        waitFor("the pasted word run as a command", TIMEOUT, () -> screen(0).contains("up5: command not found"));

        // the wheel scrolls back into the lines that went off the screen
        type(terminal, "seq 1 100\n");
        waitFor("the numbers", TIMEOUT, () -> screen(0).contains("100"));
        MiviViaTerminal window = MiviViaTerminal.getInstance();
        runOnEdt(() -> window.mouseWheelMoved(new MouseWheelEvent(window, MouseEvent.MOUSE_WHEEL,
                System.currentTimeMillis(), 0, 10, 10, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -5)));
        // Five wheel notches up moved the view 15 lines back.
        assertEquals(15, terminal.scrollPosition);
        assertNotEquals(screen(0), screen(15));
        int rows = terminal.terminalHeight;
        // Scrolled 15 lines back, the view's rows from 15 on are the live screen's top rows; with
        // 24 rows, live rows 0 to 8 equal scrolled rows 15 to 23.
        assertEquals(screen(0).substring(0, (rows - 15) * columns), screen(15).substring(15 * columns));
    }

    /**
     * Takes each cell's low 16 bits as its character, giving all rows laid end to end with no line
     * breaks.
     */
    private static String screen(int scrollPosition) {
        StringBuilder sb = new StringBuilder();
        for (int cell : Terminal.getInstance().terminalEmulator.getScreen(scrollPosition)) {
            sb.append((char) (cell & 0xFFFF));
        }
        return sb.toString();
    }

    private static int count(String text, String word) {
        // Limit -1 keeps trailing empty pieces, so a word at the very end still counts; the number
        // of pieces minus one is the number of occurrences.
        return text.split(java.util.regex.Pattern.quote(word), -1).length - 1;
    }

    private static KeyEvent key(Terminal terminal, int id, int keyCode, char keyChar) {
        return new KeyEvent(terminal, id, System.currentTimeMillis(), 0, keyCode, keyChar);
    }

    /**
     * Each character, newline included, is sent as a KEY_TYPED event with no key code.
     */
    private static void type(Terminal terminal, String text) throws Exception {
        runOnEdt(() -> text.chars().forEach(c ->
                terminal.processKeyEvent(key(terminal, KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, (char) c))));
    }

    /**
     * A right-button press flagged as popup trigger opens the context menu at the pointer; the
     * item is then searched for among every open window's menu items and clicked.
     */
    private static void menu(Terminal terminal, int x, int y, String item) throws Exception {
        runOnEdt(() -> terminal.mousePressed(new MouseEvent(terminal, MouseEvent.MOUSE_PRESSED,
                System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, x, y, 1, true, MouseEvent.BUTTON3)));
        runOnEdt(() -> {
            for (Window window : Window.getWindows()) {
                for (JMenuItem menuItem : TestTty.findAll(window, JMenuItem.class)) {
                    if (menuItem.isShowing() && item.equals(menuItem.getText())) {
                        menuItem.doClick();
                        return;
                    }
                }
            }
            throw new AssertionError("No menu item " + item);
        });
    }
}
