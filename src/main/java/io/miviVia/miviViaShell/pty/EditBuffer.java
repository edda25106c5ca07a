package io.miviVia.miviViaShell.pty;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EditBuffer {

    private static final Logger LOG = Logger.getLogger(EditBuffer.class.getSimpleName());

    public int columns = 80;
    public char[] buffer = new char[16384];
    public int cursorIndex = 0;
    public boolean escapeSequence = false;
    public boolean arrowMovement = false;
    public boolean csiSequence = false;
    public boolean threeDetected = false;
    public char[] singleCharacterBuffer = new char[1];

    final String getCommandLine() {
        return new String(buffer).trim();
    }


    void setColumns(int columns) {
        if (this.columns != columns) {
            this.columns = columns;
            LOG.log(Level.FINE, "Columns set to {0}", columns);
        }
    }


    char[] write(char c) {
        if (c == '\033') {
            escapeSequence = true;
            LOG.log(Level.FINE, "Escape");
            return null;
        }
        if (arrowMovement) {
            LOG.log(Level.FINE, "ArrowMovement <ESC>O{0}", c);
            switch (c) {
                case 'C': return arrowRight();
                case 'D': return arrowLeft();
                default: {
                    resetEscapeSequence();
                }
            }
            return null;
        }
        if (csiSequence) {
            LOG.log(Level.FINE, "csi sequence <ESC>[{0}", c);
            if (c == '3') {
                csiSequence = false;
                threeDetected = true;
            } else {
                resetEscapeSequence();
            }
            return null;
        }
        if (threeDetected) {
            LOG.log(Level.FINE, "three detected <ESC>[3{0}", c);
            if (c == '~') {
                return deleteAfter();
            } else {
                resetEscapeSequence();
            }
            return null;
        }
        if (escapeSequence) {
            LOG.log(Level.FINE, "escape sequence <ESC>{0}", c);
            switch (c) {
                case 'O': {
                    arrowMovement = true;
                    return null;
                }
                case '[': {
                    csiSequence = true;
                    return null;
                }
                default: {
                    resetEscapeSequence();
                }
            }
            return null;
        }
        if (c == '\b') {
            LOG.log(Level.FINE, "backspace");
            return deleteBefore();
        }
        if (cursorIndex == getEndOfText()) {
            buffer[cursorIndex++] = c;
            if (cursorIndex >= buffer.length) {
                LOG.log(Level.WARNING, "Buffer overflow");
                reset();
            }
            LOG.log(Level.FINE, "Append {0}, cursorIndex now {1}", new Object[]{c, cursorIndex});
            singleCharacterBuffer[0] = c;
            return singleCharacterBuffer;
        }
        // Inserting mid-line: echo the new character plus the rest of the text, then move the cursor back
        String trailingText = c + new String(buffer, cursorIndex, getEndOfText()-cursorIndex);
        trailingText += String.valueOf('\b').repeat(trailingText.length() - 1);
        System.arraycopy(buffer, cursorIndex, buffer, cursorIndex+1, buffer.length-cursorIndex-1);
        buffer[cursorIndex] = c;
        cursorIndex++;
        return trailingText.toCharArray();
    }

    char[] arrowLeft() {
        resetEscapeSequence();
        if (cursorIndex == 0) {
            LOG.log(Level.FINE, "Can't arrowLeft any more");
            return new char[]{ '\u0007' };
        }
        cursorIndex--;
        LOG.log(Level.FINE, "arrowLeft, cursorIndex now {0}", cursorIndex);
        return new char[]{'\b'};
    }

    char[] arrowRight() {
        resetEscapeSequence();
        if (cursorIndex == getEndOfText()) {
            LOG.log(Level.FINE, "Can't arrowRight any more");
            return null;
        }
        cursorIndex++;
        LOG.log(Level.FINE, "arrowRight, cursorIndex now {0}", cursorIndex);
        return new char[]{'\033', '[', '1', 'C'};
    }

    char[] deleteBefore() {
        if (cursorIndex == 0) {
            LOG.log(Level.FINE, "Can't deleteBefore, cursor at beginning of buffer");
            return new char[]{ '\u0007'};
        }
        int endOfText = getEndOfText();
        StringBuilder sb = new StringBuilder();
        String trailingText = "";
        if (cursorIndex < endOfText) {
            trailingText = new String(buffer, cursorIndex, endOfText-cursorIndex) + " ";
        }
        sb.append('\b').append(" ").append('\b').append(trailingText);
        if (!trailingText.isEmpty()) { sb.append(String.valueOf('\b').repeat(trailingText.length())); }
        System.arraycopy(buffer, cursorIndex, buffer, cursorIndex-1, buffer.length-cursorIndex);
        buffer[buffer.length-1] = '\u0000';
        cursorIndex--;
        LOG.log(Level.FINE, "deleteBefore, cursorIndex now {0}", cursorIndex);
        return sb.toString().toCharArray();
    }

    private int getEndOfText() {
        for (int i=0; i<buffer.length; i++) {
            if (buffer[i] == '\u0000') {
                LOG.log(Level.FINER, "getEndOfText {0}", i);
                return i;
            }
        }
        LOG.log(Level.FINER, "getEndOfText {0}", buffer.length-1);
        return buffer.length - 1;
    }


    char[] deleteAfter() {
        resetEscapeSequence();
        if (cursorIndex == buffer.length-1) {
            LOG.log(Level.FINE, "Can't deleteAfter, at end of buffer");
            return new char[]{ '\u0007'};
        }
        if (buffer[cursorIndex] == '\u0000') {
            LOG.log(Level.FINE, "Can't deleteAfter, at end of text");
            return new char[]{ '\u0007'};
        }
        StringBuilder sb = new StringBuilder();
        int endOfText = getEndOfText();
        LOG.log(Level.FINE, "deleteAfter: EndOfText {0}, cursorIndex {1}", new Object[]{endOfText, cursorIndex});
        String trailingText = "";
        if (cursorIndex < endOfText) {
            trailingText = new String(buffer, cursorIndex + 1, endOfText - cursorIndex - 1) + " ";
            LOG.log(Level.FINE, "deleteAfter: trailingText [{0}]", trailingText);
        }
        sb.append(trailingText);
        sb.append(String.valueOf('\b').repeat(trailingText.length()));
        System.arraycopy(buffer, cursorIndex+1, buffer, cursorIndex, buffer.length-cursorIndex-1);
        buffer[buffer.length-1] = '\u0000';
        LOG.log(Level.FINE, "deleteAfter, cursorIndex now {0}", cursorIndex);
        return sb.toString().toCharArray();
    }


    void resetEscapeSequence() {
        LOG.log(Level.FINER, "sequences reset");
        this.escapeSequence = false;
        this.arrowMovement = false;
        this.csiSequence = false;
        this.threeDetected = false;
    }


    void reset() {
        Arrays.fill(buffer, '\u0000');
        cursorIndex = 0;
        resetEscapeSequence();
        LOG.log(Level.FINE, "Buffer reset");
    }

}
