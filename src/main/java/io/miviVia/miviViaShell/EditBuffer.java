/*
 * Holds the line being typed in a fixed 16K char array with a cursor, and for each incoming
 * character returns the characters to echo so the terminal display matches the buffer. write is
 * the entry point. It runs a small state machine over the escape flags (ESC, then '[' or 'O', then
 * '3' and '~') to recognise arrow keys and forward delete, handles backspace, and otherwise
 * appends or inserts. The text ends at the first NUL, which getEndOfText scans for, and each edit
 * shifts the array to keep the text contiguous. Echo output uses backspace (0x08) to move left,
 * ESC [1C to move right, and BEL (0x07) when an edit is refused.
 */
package io.miviVia.miviViaShell;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Buffer commands and provide feedback to the pty
 */
public class EditBuffer {

	private static final Logger LOG = Logger.getLogger (EditBuffer.class.getSimpleName ());

	public int columns = 80;
	/**
	 * The array starts NUL-filled. The text is the run before the first NUL, and cursorIndex stays
	 * between 0 and that end.
	 */
	public char [] buffer = new char [16 * 1024];
	public int cursorIndex = 0;
	public boolean escapeSequence = false;
	public boolean arrowMovement = false;
	public boolean csiSequence = false;
	public boolean threeDetected = false;
	/**
	 * Reused for every appended character, so the array returned by an append is overwritten by
	 * the next one.
	 */
	public char [] singleCharacterBuffer = new char [1];

	final String getCommandLine () {
		// trim strips the trailing NULs, because it removes chars up to and including space, along
		// with any leading or trailing spaces.
		return new String (buffer).trim ();
	}

	void setColumns (int columns) {
		if (this.columns != columns) {
			this.columns = columns;
			LOG.log (Level.FINE, "Columns set to {0}", columns);
		}
	}

	/**
	 * Write one byte to the buffer
	 * @param c byte to append
	 * @return bytes to write to stdout or stderr, or null if no feedback from terminal can occur immediately
	 */
	char [] write (char c) {

		// Start escape sequence if ESC detected
		if (c == 0x1b) {
			escapeSequence = true;
			LOG.log (Level.FINE, "Escape");
			// No byte of an escape sequence is echoed until the sequence completes.
			return null;
		} ;

		// Check for arrow keys
		if (arrowMovement) {
			// These later-stage checks must come before the escapeSequence check, because
			// escapeSequence stays true for the whole sequence. In the other order, every
			// follow-up byte would be read as the byte just after ESC.
			LOG.log (Level.FINE, "ArrowMovement <ESC>O{0}", c);
			switch (c) {
				// Up and down are consumed with no echo and then fall through to the reset below.
				case 0x41: // Up arrow <ESC>OA

					break;
				case 0x42: // Down arrow <ESC>OB

					break;
				case 0x43: // Right arrow <ESC>OC
					return arrowRight ();
				case 0x44: // Left arrow <ESC>OD
					return arrowLeft ();
			}
			resetEscapeSequence ();
			return null;
		}

		// Check for 3~ after <ESC>[3
		if (csiSequence) {
			LOG.log (Level.FINE, "csi sequence <ESC>[{0}", c);
			// After '[', only ESC [ 3 ~ (forward delete) is recognised. Any other byte silently
			// ends the sequence.
			if (c == '3') {
				csiSequence = false;
				threeDetected = true;
				return null;
			}
			resetEscapeSequence ();
			return null;
		}

		if (threeDetected) {
			LOG.log (Level.FINE, "three detected <ESC>[3{0}", c);
			if (c == '~') {
				return deleteAfter ();
			}
			resetEscapeSequence ();
			return null;
		}

		// Process escape sequence
		if (escapeSequence) {
			LOG.log (Level.FINE, "escape sequence <ESC>{0}", c);
			switch (c) {
				case '[':
					csiSequence = true;
					return null;
				case 'O':
					arrowMovement = true;
					return null;
			}
			// Any byte other than '[' or 'O' after ESC is dropped along with the sequence.
			resetEscapeSequence ();
			return null;
		}

		// Check for backspace
		if (c == 0x08) {
			LOG.log (Level.FINE, "backspace");
			return deleteBefore ();
		}

		// Append to the end of the buffer
		if (cursorIndex == getEndOfText ()) {
			buffer [cursorIndex++] = c;
			// Filling the last slot clears the whole line, but the character just typed is still
			// echoed.
			if (cursorIndex >= buffer.length) {
				LOG.log (Level.WARNING, "Buffer overflow");
				reset ();
			}
			LOG.log (Level.FINE, "Append {0}, cursorIndex now {1}", new Object [] {c, cursorIndex});
			singleCharacterBuffer [0] = c;
			return singleCharacterBuffer;
		}

		// Insert into mid-buffer
		String trailingText = c + new String (buffer, cursorIndex, getEndOfText () - cursorIndex);
		trailingText += String.valueOf (((char) 8)).repeat (trailingText.length () - 1);
		// Opens a gap at the cursor by shifting the text right one place, which discards the
		// array's final element.
		System.arraycopy (buffer, cursorIndex, buffer, cursorIndex + 1, buffer.length - cursorIndex - 1);
		buffer [cursorIndex] = c;
		++cursorIndex;
		return trailingText.toCharArray ();
	}

	char [] arrowLeft () {
		resetEscapeSequence ();
		if (cursorIndex == 0) {
			LOG.log (Level.FINE, "Can't arrowLeft any more");
			// BEL signals that the cursor is already at the start. Only the escape flags change.
			return new char [] { 0x07} ;
		}
		--cursorIndex;
		LOG.log (Level.FINE, "arrowLeft, cursorIndex now {0}", cursorIndex);
		return new char [] {0x8};
	}

	char [] arrowRight () {
		resetEscapeSequence ();
		if (cursorIndex == getEndOfText ()) {
			LOG.log (Level.FINE, "Can't arrowRight any more");
			// At the end of the text nothing is echoed, not even a bell.
			return null;
		}
		++cursorIndex;
		LOG.log (Level.FINE, "arrowRight, cursorIndex now {0}", cursorIndex);
		return new char [] {0x1b, '[', '1', 'C',};
	}

	/**
	 * No escape reset is needed here, because write only reaches backspace handling when every
	 * sequence flag is false.
	 */
	char [] deleteBefore () {
		if (cursorIndex == 0) {
			LOG.log (Level.FINE, "Can't deleteBefore, cursor at beginning of buffer");
			return new char [] {0x7};
		}
		int endOfText = getEndOfText ();
		StringBuilder sb = new StringBuilder ();
		String trailingText = "";
		if (cursorIndex < endOfText) {
			// Example: with text "abcd" and cursor 2, the trailing text is "cd ". The echo "\b \b"
			// + "cd " + three backspaces erases 'b', redraws "cd", blanks the vacated column and
			// returns the cursor. The buffer becomes "acd" with cursor 1.
			trailingText = new String (buffer, cursorIndex, endOfText - cursorIndex) + " ";
		}
		sb.append (((char) 8)).append (" ").append (((char) 8)).append (trailingText);
		if (!trailingText.isEmpty ()) sb.append (String.valueOf (((char) 8)).repeat (trailingText.length ()));
		System.arraycopy (buffer, cursorIndex, buffer, cursorIndex - 1, buffer.length - cursorIndex);
		// After the left shift the last slot would duplicate its neighbour, so it is cleared to
		// NUL.
		buffer [buffer.length - 1] = 0;
		--cursorIndex;
		LOG.log (Level.FINE, "deleteBefore, cursorIndex now {0}", cursorIndex);
		return sb.toString ().toCharArray ();
	}

	/**
	 * Returns the index of the first NUL. A buffer with no NUL reports its last slot as the end.
	 */
	private int getEndOfText () {
		for (int i = 0; i < buffer.length; ++i) {
			if (buffer [i] == 0) {
				LOG.log (Level.FINER, "getEndOfText {0}", i);
				return i;
			}
		}
		LOG.log (Level.FINER, "getEndOfText {0}", buffer.length - 1);
		return buffer.length - 1;
	}

	char [] deleteAfter () {
		resetEscapeSequence ();
		if (cursorIndex == buffer.length - 1) {
			LOG.log (Level.FINE, "Can't deleteAfter, at end of buffer");
			return new char [] {0x7};
		}
		if (buffer [cursorIndex] == 0) {
			LOG.log (Level.FINE, "Can't deleteAfter, at end of text");
			return new char [] {0x7};
		}
		StringBuilder sb = new StringBuilder ();
		int endOfText = getEndOfText ();
		LOG.log (Level.FINE, "deleteAfter: EndOfText {0}, cursorIndex {1}", new Object [] {endOfText, cursorIndex});
		String trailingText = "";
		if (cursorIndex < endOfText) {
			// Example: with text "abcd" and cursor 1, the echo is "cd " plus three backspaces. The
			// buffer becomes "acd" and the cursor does not move.
			trailingText = new String (buffer, cursorIndex + 1, endOfText - cursorIndex - 1) + " ";
			LOG.log (Level.FINE, "deleteAfter: trailingText [{0}]", trailingText);
		}
		sb.append (trailingText).append (String.valueOf (((char) 8)).repeat (trailingText.length ()));
		System.arraycopy (buffer, cursorIndex + 1, buffer, cursorIndex, buffer.length - cursorIndex - 1);
		buffer [buffer.length - 1] = 0;
		LOG.log (Level.FINE, "deleteAfter, cursorIndex now {0}", cursorIndex);
		return sb.toString ().toCharArray ();
	}

	void resetEscapeSequence () {
		LOG.log (Level.FINER, "sequences reset");
		escapeSequence = false;
		arrowMovement = false;
		csiSequence = false;
		threeDetected = false;
	}

	void reset () {
		Arrays.fill (buffer, (char) 0);
		cursorIndex = 0;
		resetEscapeSequence ();
		LOG.log (Level.FINE, "Buffer reset");
	}
}
