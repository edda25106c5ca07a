package io.miviVia.gui.miviViaTerminal;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The part of xterm a shell, readline, less, top and vi need. Text from the pty goes in through
 * write, and Terminal paints the cells getScreen returns.
 *
 * Each cell packs the character in the low 16 bits and its attributes above, as
 * Terminal.drawComponent reads them: bits 16-18 foreground, bit 19 bold, bits 20-22 background,
 * bit 23 underline, bits 24-25 character set (2 for line drawing), bit 26 reverse. A blank cell is
 * a space in white (7) on black (0).
 *
 * Rows count from the top of the live screen. The scroll-back lines above it have negative row
 * numbers, -1 being the line just above the screen, and selection offsets count cells the same
 * way: row times columns plus column.
 */
public class TerminalEmulator
	{
	// Attribute bits, counted from bit 16 of a cell.
	static final int FOREGROUND_MASK=0x7;
	static final int BOLD=0x8;
	static final int BACKGROUND_MASK=0x70;
	static final int UNDERLINE=0x80;
	static final int CHARACTER_SET_SHIFT=8;
	static final int REVERSE=0x400;

	static final int LINE_DRAWING=2;
	static final int DEFAULT_FOREGROUND=7;
	static final int DEFAULT_BACKGROUND=0;
	static final int DEFAULT_ATTRIBUTES=DEFAULT_FOREGROUND|(DEFAULT_BACKGROUND<<4);
	static final int BLANK=(DEFAULT_ATTRIBUTES<<16)|' ';

	private static final char ESC=0x1b;
	private static final int MAX_PARAMETERS=16;

	// Parser states.
	private static final int NORMAL=0;
	private static final int ESCAPE=1;
	private static final int CONTROL_SEQUENCE=2;
	private static final int STRING=3;//OSC, DCS, PM and APC: skipped up to BEL or ESC \
	private static final int STRING_ESCAPE=4;
	private static final int CHARACTER_SET=5;//ESC ( and friends: one more character names the set
	private static final int SKIP_ONE=6;//ESC # and ESC %: one more character, ignored

	/**
	 * The key codes are static, so the cursor-key mode (?1) of the one emulator lives here.
	 */
	private static volatile boolean applicationCursorKeys=false;

	private final int scrollBackBufferSize;
	private int columns;
	private int rows;

	private int[][] mainLines;
	private int[][] alternateLines;
	private int[][] lines;//the one of the two being shown
	private final List<int[]> scrollBack=new ArrayList<>();//oldest first

	private int cursorX;
	private int cursorY;
	private boolean wrapPending;//the last column was written: the next character wraps first
	private int attributes;
	private int characterSet;
	private int scrollTop;
	private int scrollBottom;
	private boolean autoWrap;
	private boolean cursorVisible;
	private boolean mouseEnabled;
	private boolean alternateScreen;
	private int[] savedCursor;//ESC 7, CSI s
	private int[] savedMainCursor;//?1049
	private char lastPrinted;

	private int state;
	private final int[] parameters=new int[MAX_PARAMETERS];
	private int parameterCount;
	private char privateMarker;
	private char intermediate;

	private int selectionStart;
	private int selectionEnd;

	public TerminalEmulator(int columns, int rows, int scrollBackBufferSize)
		{
		this.columns=Math.max(1, columns);
		this.rows=Math.max(1, rows);
		this.scrollBackBufferSize=scrollBackBufferSize;
		reset();
		}

	/**
	 * Back to the state of a new terminal: screens and scroll-back cleared, modes and attributes
	 * at their defaults.
	 */
	public synchronized void reset()
		{
		mainLines=newLines(columns, rows);
		alternateLines=newLines(columns, rows);
		lines=mainLines;
		scrollBack.clear();
		cursorX=0;
		cursorY=0;
		wrapPending=false;
		attributes=DEFAULT_ATTRIBUTES;
		characterSet=0;
		scrollTop=0;
		scrollBottom=rows-1;
		autoWrap=true;
		cursorVisible=true;
		mouseEnabled=false;
		alternateScreen=false;
		applicationCursorKeys=false;
		savedCursor=null;
		savedMainCursor=null;
		lastPrinted=' ';
		state=NORMAL;
		clearSelection();
		}

	public synchronized void write(char[] chars, int n)
		{
		for(int i=0; i<n; i++)
			{
			process(chars[i]);
			}
		}

	/**
	 * Keeps the text at the top left. When rows are taken away, lines above the cursor go into the
	 * scroll-back so the cursor line stays on screen; rows added come in blank at the bottom.
	 */
	public synchronized void resize(int newColumns, int newRows)
		{
		if(newColumns<1||newRows<1||(newColumns==columns&&newRows==rows))
			{
			return;
			}
		int mainCursorY=cursorY;
		if(alternateScreen)
			{
			mainCursorY=(savedMainCursor!=null)?savedMainCursor[1]:0;
			}
		int mainShift=Math.max(0, mainCursorY-(newRows-1));
		for(int y=0; y<mainShift; y++)
			{
			scrollBack.add(mainLines[y]);
			}
		mainLines=resizeLines(mainLines, mainShift, newColumns, newRows);
		int alternateShift=alternateScreen?Math.max(0, cursorY-(newRows-1)):0;
		alternateLines=resizeLines(alternateLines, alternateShift, newColumns, newRows);
		if(alternateScreen)
			{
			lines=alternateLines;
			cursorY-=alternateShift;
			if(savedMainCursor!=null)
				{
				savedMainCursor[1]-=mainShift;
				}
			}
		else
			{
			lines=mainLines;
			cursorY-=mainShift;
			}
		columns=newColumns;
		rows=newRows;
		cursorX=Math.min(cursorX, columns-1);
		cursorY=Math.max(0, Math.min(cursorY, rows-1));
		wrapPending=false;
		scrollTop=0;
		scrollBottom=rows-1;
		trimScrollBack();
		clearSelection();
		}

	/**
	 * The screen as columns x rows cells, moved back scrollPosition lines into the scroll-back.
	 * Rows above the oldest stored line are blank.
	 */
	public synchronized int[] getScreen(int scrollPosition)
		{
		int[] screen=new int[columns*rows];
		int back=Math.max(0, scrollPosition);
		for(int y=0; y<rows; y++)
			{
			int[] line=getLine(y-back);
			int length=(line==null)?0:Math.min(columns, line.length);
			if(length>0)
				{
				System.arraycopy(line, 0, screen, y*columns, length);
				}
			Arrays.fill(screen, y*columns+length, (y+1)*columns, BLANK);
			}
		return(screen);
		}

	/**
	 * The number of lines, screen included, the scroll bar covers: the size given to the
	 * constructor, or the screen height if that is larger.
	 */
	public synchronized int getScrollBackBufferSize()
		{
		return(Math.max(scrollBackBufferSize, rows));
		}

	/**
	 * y counts rows from the top of the live screen.
	 */
	public synchronized boolean isCursor(int x, int y)
		{
		return(cursorVisible&&x==cursorX&&y==cursorY);
		}

	public synchronized boolean isMouseEnabled()
		{
		return(mouseEnabled);
		}

	public synchronized int getStartSelection()
		{
		return(selectionStart);
		}

	public synchronized int getEndSelection()
		{
		return(selectionEnd);
		}

	/**
	 * Both offsets inclusive.
	 */
	public synchronized void setSelection(int start, int end)
		{
		selectionStart=start;
		selectionEnd=end;
		}

	/**
	 * An end before the start selects nothing.
	 */
	public synchronized void clearSelection()
		{
		selectionStart=0;
		selectionEnd=-1;
		}

	/**
	 * Selects the word holding the cell at offset. A blank cell selects nothing, any other cell
	 * outside a word selects just itself.
	 */
	public synchronized void autoSelect(int offset)
		{
		int row=Math.floorDiv(offset, columns);
		int column=Math.floorMod(offset, columns);
		int[] line=getLine(row);
		if(line==null||column>=line.length||cellCharacter(line[column])==' ')
			{
			clearSelection();
			return;
			}
		int start=column;
		int end=column;
		if(isWordCharacter(cellCharacter(line[column])))
			{
			int last=Math.min(columns, line.length)-1;
			while(start>0&&isWordCharacter(cellCharacter(line[start-1])))
				{
				start--;
				}
			while(end<last&&isWordCharacter(cellCharacter(line[end+1])))
				{
				end++;
				}
			}
		setSelection(row*columns+start, row*columns+end);
		}

	/**
	 * The selected cells, one line of text for each row, with the blanks at the end of each row
	 * dropped.
	 */
	public synchronized String getSelectedText()
		{
		if(selectionEnd<selectionStart)
			{
			return("");
			}
		int firstRow=Math.floorDiv(selectionStart, columns);
		int lastRow=Math.floorDiv(selectionEnd, columns);
		StringBuilder text=new StringBuilder();
		for(int row=firstRow; row<=lastRow; row++)
			{
			int from=(row==firstRow)?Math.floorMod(selectionStart, columns):0;
			int to=(row==lastRow)?Math.floorMod(selectionEnd, columns):columns-1;
			int[] line=getLine(row);
			StringBuilder lineText=new StringBuilder();
			for(int x=from; x<=to; x++)
				{
				lineText.append((line!=null&&x<line.length)?cellCharacter(line[x]):' ');
				}
			int length=lineText.length();
			while(length>0&&lineText.charAt(length-1)==' ')
				{
				length--;
				}
			lineText.setLength(length);
			if(row>firstRow)
				{
				text.append('\n');
				}
			text.append(lineText);
			}
		return(text.toString());
		}

	// Key codes, as xterm sends them.

	public static byte[] getCodeUP()
		{
		return(cursorKey('A'));
		}

	public static byte[] getCodeDOWN()
		{
		return(cursorKey('B'));
		}

	public static byte[] getCodeRIGHT()
		{
		return(cursorKey('C'));
		}

	public static byte[] getCodeLEFT()
		{
		return(cursorKey('D'));
		}

	public static byte[] getCodeHome()
		{
		return(cursorKey('H'));
		}

	public static byte[] getCodeEnd()
		{
		return(cursorKey('F'));
		}

	/**
	 * Page Up.
	 */
	public static byte[] getCodeScrollUp()
		{
		return(code("\u001b[5~"));
		}

	/**
	 * Page Down.
	 */
	public static byte[] getCodeScrollDown()
		{
		return(code("\u001b[6~"));
		}

	public static byte[] getCodeDELETE()
		{
		return(code("\u001b[3~"));
		}

	public static byte[] getCodeF1()
		{
		return(code("\u001bOP"));
		}

	public static byte[] getCodeF2()
		{
		return(code("\u001bOQ"));
		}

	public static byte[] getCodeF3()
		{
		return(code("\u001bOR"));
		}

	public static byte[] getCodeF4()
		{
		return(code("\u001bOS"));
		}

	public static byte[] getCodeF5()
		{
		return(code("\u001b[15~"));
		}

	public static byte[] getCodeF6()
		{
		return(code("\u001b[17~"));
		}

	public static byte[] getCodeF7()
		{
		return(code("\u001b[18~"));
		}

	public static byte[] getCodeF8()
		{
		return(code("\u001b[19~"));
		}

	public static byte[] getCodeF9()
		{
		return(code("\u001b[20~"));
		}

	public static byte[] getCodeF10()
		{
		return(code("\u001b[21~"));
		}

	public static byte[] getCodeF11()
		{
		return(code("\u001b[23~"));
		}

	public static byte[] getCodeF12()
		{
		return(code("\u001b[24~"));
		}

	/**
	 * ESC [ x normally, ESC O x once an application has set ?1.
	 */
	private static byte[] cursorKey(char c)
		{
		return(code((applicationCursorKeys?"\u001bO":"\u001b[")+c));
		}

	private static byte[] code(String s)
		{
		return(s.getBytes(StandardCharsets.US_ASCII));
		}

	// Parsing.

	private void process(char c)
		{
		if(state==STRING)
			{
			if(c==7||c==0x18||c==0x1a)
				{
				state=NORMAL;
				}
			else if(c==ESC)
				{
				state=STRING_ESCAPE;
				}
			return;
			}
		if(state==STRING_ESCAPE)
			{
			// ESC \ ends the string. Any other ESC starts a new sequence.
			state=NORMAL;
			if(c=='\\')
				{
				return;
				}
			state=ESCAPE;
			}
		// Control characters act in the middle of a sequence too, except that ESC starts over
		// and CAN or SUB cancel it.
		if(c<0x20)
			{
			if(c==ESC)
				{
				state=ESCAPE;
				}
			else if(c==0x18||c==0x1a)
				{
				state=NORMAL;
				}
			else
				{
				control(c);
				}
			return;
			}
		switch(state)
			{
			case ESCAPE:
				escape(c);
				break;
			case CONTROL_SEQUENCE:
				controlSequence(c);
				break;
			case CHARACTER_SET:
				if(intermediate=='(')
					{
					characterSet=(c=='0')?LINE_DRAWING:0;
					}
				state=NORMAL;
				break;
			case SKIP_ONE:
				state=NORMAL;
				break;
			default:
				// DEL and the C1 controls print nothing.
				if(c!=0x7f&&(c<0x80||c>=0xa0))
					{
					print(c);
					}
			}
		}

	private void control(char c)
		{
		switch(c)
			{
			case 8://BS
				if(cursorX>0)
					{
					cursorX--;
					}
				wrapPending=false;
				break;
			case 9://TAB, stops every 8 columns
				cursorX=Math.min(columns-1, (cursorX/8+1)*8);
				wrapPending=false;
				break;
			case 10://LF
			case 11://VT
			case 12://FF
				index();
				break;
			case 13://CR
				cursorX=0;
				wrapPending=false;
				break;
			default://BEL and the rest: nothing
			}
		}

	private void escape(char c)
		{
		state=NORMAL;
		switch(c)
			{
			case '[':
				state=CONTROL_SEQUENCE;
				parameterCount=0;
				Arrays.fill(parameters, 0);
				privateMarker=0;
				intermediate=0;
				break;
			case ']':
			case 'P':
			case '^':
			case '_':
			case 'X':
				state=STRING;
				break;
			case '(':
			case ')':
			case '*':
			case '+':
			case '-':
			case '.':
			case '/':
				intermediate=c;
				state=CHARACTER_SET;
				break;
			case '#':
			case '%':
			case ' ':
				state=SKIP_ONE;
				break;
			case '7':
				savedCursor=saveCursor();
				break;
			case '8':
				restoreCursor(savedCursor);
				break;
			case 'D':
				index();
				break;
			case 'E':
				cursorX=0;
				index();
				break;
			case 'M':
				reverseIndex();
				break;
			case 'c':
				reset();
				break;
			default://ESC = and ESC > (keypad) and unknown ones: nothing
			}
		}

	private void controlSequence(char c)
		{
		if(c>='0'&&c<='9')
			{
			if(parameterCount==0)
				{
				parameterCount=1;
				}
			int i=parameterCount-1;
			parameters[i]=Math.min(99999, parameters[i]*10+(c-'0'));
			}
		else if(c==';'||c==':')
			{
			if(parameterCount==0)
				{
				parameterCount=1;
				}
			if(parameterCount<MAX_PARAMETERS)
				{
				parameterCount++;
				}
			}
		else if(c>='<'&&c<='?')
			{
			privateMarker=c;
			}
		else if(c>=0x20&&c<=0x2f)
			{
			intermediate=c;
			}
		else if(c>=0x40&&c<=0x7e)
			{
			state=NORMAL;
			if(intermediate!=0)
				{
				return;
				}
			if(privateMarker==0)
				{
				dispatch(c);
				}
			else if(privateMarker=='?'&&(c=='h'||c=='l'))
				{
				for(int i=0; i<parameterCount; i++)
					{
					setMode(parameters[i], c=='h');
					}
				}
			}
		else
			{
			state=NORMAL;
			}
		}

	/**
	 * Parameter i, or the default when it is missing or 0.
	 */
	private int parameter(int i, int defaultValue)
		{
		if(i<parameterCount&&parameters[i]!=0)
			{
			return(parameters[i]);
			}
		return(defaultValue);
		}

	private void dispatch(char c)
		{
		int n=parameter(0, 1);
		switch(c)
			{
			case '@'://ICH
				insertCharacters(n);
				break;
			case 'A'://CUU
				moveCursor(cursorX, Math.max(cursorY>=scrollTop?scrollTop:0, cursorY-n));
				break;
			case 'B'://CUD
				moveCursor(cursorX, Math.min(cursorY<=scrollBottom?scrollBottom:rows-1, cursorY+n));
				break;
			case 'C'://CUF
				moveCursor(cursorX+n, cursorY);
				break;
			case 'D'://CUB
				moveCursor(cursorX-n, cursorY);
				break;
			case 'E'://CNL
				moveCursor(0, cursorY+n);
				break;
			case 'F'://CPL
				moveCursor(0, cursorY-n);
				break;
			case 'G'://CHA
				moveCursor(n-1, cursorY);
				break;
			case 'H'://CUP
			case 'f'://HVP
				moveCursor(parameter(1, 1)-1, n-1);
				break;
			case 'd'://VPA
				moveCursor(cursorX, n-1);
				break;
			case 'J'://ED
				eraseInDisplay(parameter(0, 0));
				break;
			case 'K'://EL
				eraseInLine(parameter(0, 0));
				break;
			case 'L'://IL
				if(cursorY>=scrollTop&&cursorY<=scrollBottom)
					{
					scrollDown(cursorY, scrollBottom, n);
					moveCursor(0, cursorY);
					}
				break;
			case 'M'://DL
				if(cursorY>=scrollTop&&cursorY<=scrollBottom)
					{
					scrollUp(cursorY, scrollBottom, n);
					moveCursor(0, cursorY);
					}
				break;
			case 'P'://DCH
				deleteCharacters(n);
				break;
			case 'S'://SU
				scrollUp(scrollTop, scrollBottom, n);
				break;
			case 'T'://SD, with more parameters it is a mouse tracking request
				if(parameterCount<=1)
					{
					scrollDown(scrollTop, scrollBottom, n);
					}
				break;
			case 'X'://ECH
				fill(lines[cursorY], cursorX, Math.min(columns, cursorX+n));
				break;
			case 'Z'://CBT
				moveCursor(Math.max(0, ((cursorX-1)/8-(n-1))*8), cursorY);
				break;
			case 'b'://REP, which ncurses uses for runs of one character
				for(int i=0; i<Math.min(n, columns*rows); i++)
					{
					print(lastPrinted);
					}
				break;
			case 'm'://SGR
				selectGraphicRendition();
				break;
			case 'r'://DECSTBM
				int top=parameter(0, 1)-1;
				int bottom=Math.min(rows, parameter(1, rows))-1;
				if(top<bottom)
					{
					scrollTop=top;
					scrollBottom=bottom;
					moveCursor(0, 0);
					}
				break;
			case 's':
				savedCursor=saveCursor();
				break;
			case 'u':
				restoreCursor(savedCursor);
				break;
			default://DA, DSR, ANSI modes and unknown ones: nothing
			}
		}

	private void setMode(int mode, boolean on)
		{
		switch(mode)
			{
			case 1:
				applicationCursorKeys=on;
				break;
			case 7:
				autoWrap=on;
				if(!on)
					{
					wrapPending=false;
					}
				break;
			case 25:
				cursorVisible=on;
				break;
			case 1000:
				mouseEnabled=on;
				break;
			case 47:
			case 1047:
				setAlternateScreen(on, mode==1047);
				break;
			case 1049:
				if(on&&!alternateScreen)
					{
					savedMainCursor=saveCursor();
					setAlternateScreen(true, true);
					}
				else if(!on&&alternateScreen)
					{
					setAlternateScreen(false, false);
					restoreCursor(savedMainCursor);
					}
				break;
			default:
			}
		}

	private void setAlternateScreen(boolean on, boolean clear)
		{
		if(on&&!alternateScreen)
			{
			if(clear)
				{
				for(int[] line: alternateLines)
					{
					Arrays.fill(line, BLANK);
					}
				}
			lines=alternateLines;
			alternateScreen=true;
			}
		else if(!on&&alternateScreen)
			{
			lines=mainLines;
			alternateScreen=false;
			}
		}

	private void selectGraphicRendition()
		{
		if(parameterCount==0)
			{
			attributes=DEFAULT_ATTRIBUTES;
			return;
			}
		for(int i=0; i<parameterCount; i++)
			{
			int p=parameters[i];
			if(p==0)
				{
				attributes=DEFAULT_ATTRIBUTES;
				}
			else if(p==1)
				{
				attributes|=BOLD;
				}
			else if(p==4)
				{
				attributes|=UNDERLINE;
				}
			else if(p==7)
				{
				attributes|=REVERSE;
				}
			else if(p==22)
				{
				attributes&=~BOLD;
				}
			else if(p==24)
				{
				attributes&=~UNDERLINE;
				}
			else if(p==27)
				{
				attributes&=~REVERSE;
				}
			else if(p>=30&&p<=37)
				{
				setForeground(p-30);
				}
			else if(p==39)
				{
				setForeground(DEFAULT_FOREGROUND);
				}
			else if(p>=40&&p<=47)
				{
				setBackground(p-40);
				}
			else if(p==49)
				{
				setBackground(DEFAULT_BACKGROUND);
				}
			else if(p>=90&&p<=97)
				{
				setForeground(p-90);
				}
			else if(p>=100&&p<=107)
				{
				setBackground(p-100);
				}
			else if(p==38||p==48)
				{
				// 38;5;n (256 colours) keeps the first 16 as the 8 colours, 38;2;r;g;b is skipped.
				if(i+2<parameterCount&&parameters[i+1]==5)
					{
					int colour=parameters[i+2];
					if(colour<16)
						{
						if(p==38)
							{
							setForeground(colour&7);
							}
						else
							{
							setBackground(colour&7);
							}
						}
					i+=2;
					}
				else
					{
					i+=4;
					}
				}
			}
		}

	private void setForeground(int colour)
		{
		attributes=(attributes&~FOREGROUND_MASK)|colour;
		}

	private void setBackground(int colour)
		{
		attributes=(attributes&~BACKGROUND_MASK)|(colour<<4);
		}

	// Screen changes.

	private void print(char c)
		{
		if(Character.isLowSurrogate(c))
			{
			return;
			}
		if(Character.isHighSurrogate(c))
			{
			c='?';
			}
		if(wrapPending)
			{
			cursorX=0;
			index();
			}
		lines[cursorY][cursorX]=((attributes|(characterSet<<CHARACTER_SET_SHIFT))<<16)|c;
		lastPrinted=c;
		if(cursorX<columns-1)
			{
			cursorX++;
			}
		else
			{
			wrapPending=autoWrap;
			}
		}

	private void moveCursor(int x, int y)
		{
		cursorX=Math.max(0, Math.min(columns-1, x));
		cursorY=Math.max(0, Math.min(rows-1, y));
		wrapPending=false;
		}

	/**
	 * Down one line, scrolling the region when the cursor is on its bottom line.
	 */
	private void index()
		{
		wrapPending=false;
		if(cursorY==scrollBottom)
			{
			scrollUp(scrollTop, scrollBottom, 1);
			}
		else if(cursorY<rows-1)
			{
			cursorY++;
			}
		}

	private void reverseIndex()
		{
		wrapPending=false;
		if(cursorY==scrollTop)
			{
			scrollDown(scrollTop, scrollBottom, 1);
			}
		else if(cursorY>0)
			{
			cursorY--;
			}
		}

	/**
	 * Moves rows top+n to bottom up by n, with blank rows coming in at the bottom. Rows leaving the
	 * top of the whole main screen go into the scroll-back.
	 */
	private void scrollUp(int top, int bottom, int n)
		{
		n=Math.min(n, bottom-top+1);
		boolean keep=!alternateScreen&&top==0&&bottom==rows-1;
		for(int i=0; i<n; i++)
			{
			if(keep)
				{
				scrollBack.add(lines[top]);
				}
			System.arraycopy(lines, top+1, lines, top, bottom-top);
			lines[bottom]=blankLine();
			}
		if(keep)
			{
			trimScrollBack();
			}
		}

	private void scrollDown(int top, int bottom, int n)
		{
		n=Math.min(n, bottom-top+1);
		for(int i=0; i<n; i++)
			{
			System.arraycopy(lines, top, lines, top+1, bottom-top);
			lines[top]=blankLine();
			}
		}

	private void insertCharacters(int n)
		{
		int[] line=lines[cursorY];
		n=Math.min(n, columns-cursorX);
		System.arraycopy(line, cursorX, line, cursorX+n, columns-cursorX-n);
		fill(line, cursorX, cursorX+n);
		wrapPending=false;
		}

	private void deleteCharacters(int n)
		{
		int[] line=lines[cursorY];
		n=Math.min(n, columns-cursorX);
		System.arraycopy(line, cursorX+n, line, cursorX, columns-cursorX-n);
		fill(line, columns-n, columns);
		wrapPending=false;
		}

	private void eraseInLine(int mode)
		{
		int[] line=lines[cursorY];
		if(mode==0)
			{
			fill(line, cursorX, columns);
			}
		else if(mode==1)
			{
			fill(line, 0, cursorX+1);
			}
		else if(mode==2)
			{
			fill(line, 0, columns);
			}
		}

	private void eraseInDisplay(int mode)
		{
		if(mode==0)
			{
			eraseInLine(0);
			for(int y=cursorY+1; y<rows; y++)
				{
				fill(lines[y], 0, columns);
				}
			}
		else if(mode==1)
			{
			for(int y=0; y<cursorY; y++)
				{
				fill(lines[y], 0, columns);
				}
			eraseInLine(1);
			}
		else if(mode==2)
			{
			for(int y=0; y<rows; y++)
				{
				fill(lines[y], 0, columns);
				}
			}
		else if(mode==3)
			{
			scrollBack.clear();
			}
		}

	/**
	 * Erased cells take the current background colour, as in xterm.
	 */
	private int erasedCell()
		{
		return((((attributes&BACKGROUND_MASK)|DEFAULT_FOREGROUND)<<16)|' ');
		}

	private void fill(int[] line, int from, int to)
		{
		Arrays.fill(line, from, to, erasedCell());
		}

	private int[] blankLine()
		{
		int[] line=new int[columns];
		fill(line, 0, columns);
		return(line);
		}

	private int[] saveCursor()
		{
		return(new int[] {cursorX, cursorY, attributes, characterSet});
		}

	/**
	 * With nothing saved, the cursor goes home with default attributes.
	 */
	private void restoreCursor(int[] saved)
		{
		if(saved==null)
			{
			saved=new int[] {0, 0, DEFAULT_ATTRIBUTES, 0};
			}
		moveCursor(saved[0], saved[1]);
		attributes=saved[2];
		characterSet=saved[3];
		}

	// Lines.

	/**
	 * Row y of the live screen, or for negative y a scroll-back line; null when there is none.
	 */
	private int[] getLine(int y)
		{
		if(y>=0)
			{
			return((y<rows)?lines[y]:null);
			}
		int i=scrollBack.size()+y;
		return((i>=0)?scrollBack.get(i):null);
		}

	private void trimScrollBack()
		{
		int capacity=Math.max(0, scrollBackBufferSize-rows);
		if(scrollBack.size()>capacity)
			{
			scrollBack.subList(0, scrollBack.size()-capacity).clear();
			}
		}

	private static int[][] newLines(int columns, int rows)
		{
		int[][] newLines=new int[rows][columns];
		for(int[] line: newLines)
			{
			Arrays.fill(line, BLANK);
			}
		return(newLines);
		}

	/**
	 * The rows from first on, cut or padded with blanks to the new size.
	 */
	private static int[][] resizeLines(int[][] oldLines, int first, int newColumns, int newRows)
		{
		int[][] newLines=newLines(newColumns, newRows);
		for(int y=0; y<newRows&&first+y<oldLines.length; y++)
			{
			int[] oldLine=oldLines[first+y];
			System.arraycopy(oldLine, 0, newLines[y], 0, Math.min(newColumns, oldLine.length));
			}
		return(newLines);
		}

	private static char cellCharacter(int cell)
		{
		char c=(char)(cell&0xffff);
		return((c<' ')?' ':c);
		}

	private static boolean isWordCharacter(char c)
		{
		return(Character.isLetterOrDigit(c)||"_-./~".indexOf(c)>=0);
		}
	}
