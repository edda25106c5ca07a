/*
 * Renders a character-cell terminal screen as a single Swing component and turns keyboard, mouse,
 * clipboard and file actions into data for the pty that MiviViaTerminal owns. Text written to
 * sendToTerminalEmulator goes into a TerminalEmulator, and each paint reads the packed screen
 * array back from it at the current scrollPosition. The cell size comes from the font, and
 * resizing snaps the component to whole cells before the new column and row counts go to the
 * emulator and the pty. Mouse drags become character offsets that both the selection calls and the
 * paint loop use. A popup menu offers copy, paste, file transfer, teams and exit.
 */
package io.miviVia.gui.miviViaTerminal;

import io.miviVia.MiviVia;
import io.miviVia.MiviViaException;
import io.miviVia.gui.wizard.teams.TeamsWizard;
import io.miviVia.miviViaShell.pty.ShellConfiguration;
import io.miviVia.miviViaShell.TtyFeatures;
import io.miviVia.miviViaShell.VirtualFile;
import io.miviVia.miviViaShell.VirtualFileSystemView;
import io.miviVia.miviViaShell.MiviViaShell;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.filechooser.FileSystemView;

public class Terminal extends JComponent implements MouseListener, MouseMotionListener
	{
	/**
	 * Indexed by the 3-bit foreground and background fields of a cell's attributes.
	 */
	private static final Color[] defaultColors=
	{
	Color.BLACK,	//0 black
	new Color(0xAA, 0x00, 0x00),	//1 red
	new Color(0x00, 0xAA, 0x00),  //2 green
	new Color(0xC5, 0x5E, 0x00),  //3 yellow
	new Color(0x00, 0x00, 0xAA),  //4 blue
	new Color(0xAA, 0x00, 0xAA),  //5 magenta
	new Color(0x00, 0xAA, 0xAA),  //6 cyan
	new Color(220, 220, 220)	//7 white
	};
	/**
	 * Used instead of defaultColors for the foreground when the bold bit is set; a background
	 * never uses these.
	 */
	private static final Color[] defaultBrightColors=
	{
	new Color(90, 90, 90),  //8 bright black
	new Color(0xFF, 0x5A, 0x5A),  //9 bright red
	new Color(0x5A, 0xFF, 0x5A),  //10 bright green
	new Color(0xFF, 0x80, 0x00),  //11 bright yellow
	new Color(0x5A, 0x5A, 0xFF),  //12 bright blue
	new Color(0xFF, 0x00, 0xFF),  //13 bright magenta
	new Color(0x00, 0xFF, 0xFF),  //14 bright cyan
	new Color(0xFF, 0xFF, 0xFF),  //15 bright white
	};

	static final Color PEER_TO_PEER_COLOR = new Color(0,170,0);
	static final Color TAG_SWITCH_COLOR = new Color(0,0,255);
	static final Color DISCONNECTED_COLOR = new Color(128,128,128);

	/**
	 * Both are created once by measureString, and only to get a FontRenderContext for measuring
	 * glyphs.
	 */
	private static BufferedImage dummyImage=null;
	private static FontRenderContext fontRenderContext=null;

	/**
	 * Static but set in the constructor, so every paint uses the font that the single instance
	 * loaded.
	 */
	private static Font plainFont, boldFont;
	private final static char[] RETURN_KEY={'\r'};

	/**
	 * Glyphs for codes 0x60 to 0x7e when a cell uses character set 2.
	 */
	public final static char[] C0=
	{
	'\u25c6',        //0x60 : diamond
	'\u2592',        //0x61 : checkerboard
	'\u2409',        //0x62 : HT
	'\u240c',        //0x63 : FF
	'\u240d',        //0x64 : CR
	'\u240a',        //0x65 : LF
	'\u00b0',        //0x66 : degree
	'\u00b1',        //0x67 : +-
	'\u2424',        //0x68 : NL
	'\u240b',        //0x69 : VT
	'\u2518',        //0x6a : forms up and left
	'\u2510',        //0x6b : forms down and left
	'\u250c',        //0x6c : forms down and right
	'\u2514',        //0x6d : forms up and right
	'\u253c',        //0x6e : forms vertical and horizontal
	'\u23ba',        //0x6f : scan line 1
	'\u23bb',        //0x70 : scan line 3
	'\u2500',        //0x71 : scan line 5
	'\u23bc',        //0x72 : scan line 7
	'\u23bd',        //0x73 : scan line
	'\u251c',        //0x74 : forms vertical and right
	'\u2524',        //0x75 : forms vertical and left
	'\u2534',        //0x76 : forms horizontal and up
	'\u252c',        //0x77 : forms horizontal and down
	'\u2502',        //0x78 : forms vertical
	'\u2264',        //0x79 : less than or equal to
	'\u2265',        //0x7a : greater than or equal to
	'\u03c0',        //0x7b : pi
	'\u2260',        //0x7c : not equal to
	'\u00a3',        //0x7d : UK pound symbol
	'\u00b7',        //0x7e : dot
	};

	/**
	 * The cell under the emulator's cursor is filled with this color and drawn with black text.
	 */
	Color cursorBackground=DISCONNECTED_COLOR;

	private JPopupMenu popupMenu;
	/**
	 * Shared by the send and get choosers: each action stores its own chooser here, and
	 * pathForbidden and updateDirectory act on whichever was stored last.
	 */
	private JFileChooser remoteFileChooser;
	private VirtualFileSystemView virtualFileSystemView;
	TerminalEmulator terminalEmulator;
    private int characterWidth;
    private int characterHeight;

	private int terminalWidth=0;
	int terminalHeight=0;

	/**
	 * Rows scrolled back from the live view. Typing, pasting and function keys reset it to 0, and
	 * moveScroll keeps it within 0 to scroll-back size minus terminalHeight.
	 */
	int scrollPosition=0;
	private Dimension size;

	private boolean isDragging;

	private MouseEvent startSelection=null;
	private MouseEvent endSelection=null;

	private final int fontAscent;//distance between line and top
	/**
	 * Only index 0 is used, holding the one character passed to drawChars.
	 */
	private char[] charBuffer;//pass to drawChars

	private static Terminal INSTANCE;

	/**
	 * Throws until the sized overload below has created the instance.
	 */
	public static synchronized Terminal getInstance()
	{
	if(INSTANCE==null)
		{
		throw new MiviViaException("You must initialize first");
		}
	return(INSTANCE);
	}

	/**
	 * Only the first call builds the terminal; later calls return it and ignore their arguments.
	 */
	public static synchronized Terminal getInstance(int terminalWidth, int terminalHeight,int scrollBackBufferSize)
	{
	if(INSTANCE==null)
		{
		INSTANCE=new Terminal(terminalWidth, terminalHeight, scrollBackBufferSize);
		}
	return(INSTANCE);
	}

	private Terminal(int width, int height, int scrollBackBufferSize)
		{
		setBorder(null);
		setOpaque(false);
		setDoubleBuffered(false);
		setFocusable(true);
		// Without this, Tab and Shift+Tab would move focus away instead of reaching
		// processKeyEvent and the pty.
		setFocusTraversalKeysEnabled(false);

		try
			{
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			// Registering the bundled font lets it be built by name on the next line; any failure
			// while loading it falls through to the catch.
			ge.registerFont(Font.createFont(Font.TRUETYPE_FONT,MiviVia.getAsset("io/miviVia/gui/fonts/Profontwindows.ttf")));

			plainFont = new Font("Profontwindows", Font.PLAIN,16);
			boldFont = plainFont.deriveFont(Font.BOLD);
			}
		catch(Exception e)
			{
			// Fallback with the same size, so the cell size still comes from measureString.
			plainFont = new Font("Monospaced", Font.PLAIN,16);
			boldFont = plainFont.deriveFont(Font.BOLD);
			}

		// Holds width, height and ascent of "W" in pixels, in that order. These fix the cell size
		// for the life of the component.
		int[] dim= measureString(plainFont);
		init(width, height, dim[0], dim[1], scrollBackBufferSize);
		// Set after init; fontAscent is only read by drawComponent, which init does not call.
		fontAscent = dim[2];//distance between line and top
		}

	private void init(int terminalWidth, int terminalHeight,final int characterWidth, final int characterHeight, final int scrollBackBufferSize)
		{
		// This runs in the constructor, so terminalEmulator, the cell size, the listeners and the
		// popup menu are all set before the window lays out, paints or gets output.
		terminalEmulator = new TerminalEmulator(terminalWidth, terminalHeight, scrollBackBufferSize);
		terminalEmulator.reset();
		setBorder(null);
		setOpaque(false);
		setDoubleBuffered(false);
		setFocusable(true);
		setFocusTraversalKeysEnabled(false);

		setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));

		Terminal.this.characterWidth = characterWidth;
		Terminal.this.characterHeight = characterHeight;

		// terminalWidth and terminalHeight start at 0, so this first call always stores the size,
		// allocates charBuffer, sets the preferred size and reports the size to the emulator and
		// the pty.
		resizeComponent(terminalWidth, terminalHeight);//Set sizeComponent

		addComponentListener(new ComponentAdapter()
			{
			public void componentResized(ComponentEvent e)
				{
				resize();
				}
			});

		addMouseListener(this);
		addMouseMotionListener(this);

		popupMenu=new JPopupMenu();
		popupMenu.setDoubleBuffered(true);
		JMenuItem copyMenuItem = new JMenuItem("Copy");
		copyMenuItem.addActionListener(e -> {

			String toClipboard=terminalEmulator.getSelectedText();
			copyToClipboard(toClipboard);
			});
		popupMenu.add(copyMenuItem);

		JMenuItem pasteMenuItem = new JMenuItem("Paste");
		pasteMenuItem.addActionListener(e -> {

			String fromClipboard=getFromClipboard();
			// Sends the clipboard text as typed input and returns the view to the live screen.
			MiviViaTerminal.getInstance().sendToPty(fromClipboard);
			scrollPosition=0;
			});
		popupMenu.add(pasteMenuItem);

		popupMenu.add(new JSeparator());

		JMenuItem sendFileMenuItem = new JMenuItem("Send File ...");
		sendFileMenuItem.addActionListener(e ->
		{
		FileSystemView fileSystemView=new FileSystemView()
		{
		// True when the file is the chooser's current directory or one of its ancestors, so icons
		// show those folders as open. It reads remoteFileChooser when called, which by then holds
		// this chooser.
		private boolean isOpen(File file)
		{
		if(file.isDirectory()&&(remoteFileChooser!=null))
			{
			File currentDirectory=remoteFileChooser.getCurrentDirectory();
			while(currentDirectory!=null)
				{
				if(currentDirectory.equals(file))
					{				return(true);				}
				currentDirectory=currentDirectory.getParentFile();
				}
			}
		return(false);
		}

		@Override public Icon getSystemIcon(File f)
		{
		return(ImageUtils.getFileTypeIcon( f,isOpen(f)));
		}

		@Override public String getSystemDisplayName(File f)
		{
		return(f.getName());
		}

		// Tries "New Folder", then "New Folder1", "New Folder2" and so on, and returns the first
		// path that does not exist; nothing is created on disk here.
		public File createNewFolder(File containingDir)
			{
			int i=0;
			while(true)
				{
				File directory=new File(containingDir, "New Folder"+(i>0?i:""));
				if(!directory.exists())
					{
					return(directory);
					}
				i++;
				}
			}
		};

		// The chooser starts in the parent of the user's home directory.
		remoteFileChooser = new JFileChooser(MiviVia.getUserHome().getParentFile(), fileSystemView);
		remoteFileChooser.setDialogTitle("Select local file");
		remoteFileChooser.setApproveButtonText("Send File");
		int result = remoteFileChooser.showOpenDialog(this);
		if (result == JFileChooser.APPROVE_OPTION)
			{
			File file = remoteFileChooser.getSelectedFile();
			if (file == null)
				{
				return;
				}
			MiviViaTerminal.getInstance().sendFileToPTY(file);
			}
		});
		popupMenu.add(sendFileMenuItem);

		JMenuItem getFileMenuItem = new JMenuItem("Get File ...");
		getFileMenuItem.addActionListener(e ->
		{
		ShellConfiguration shellConfiguration=TtyFeatures.getInstance().shellConfiguration;
		// When a configuration exists and forbids browsing, the user types a remote path; with no
		// configuration, or with browsing allowed, the remote chooser below is used.
		if((shellConfiguration!=null)&&(!shellConfiguration.isFileExplorerAllowed()))
			{
			String pathName=JOptionPane.showInputDialog(this,"Get File:","Get Remote File", JOptionPane.QUESTION_MESSAGE);
			if(pathName != null)
				{
				MiviViaTerminal.getInstance().sendGetFileToPTY(pathName);
				}
			return;
			}
		else
			{
			// The chooser lists the remote side through this view, whose contents updateDirectory
			// fills in and pathForbidden cancels.
			virtualFileSystemView=new VirtualFileSystemView(MiviViaShell.getInstance().getRemoteDirectory(),MiviViaShell.getInstance().getRTSConversationID());

			remoteFileChooser = new JFileChooser(virtualFileSystemView);
			remoteFileChooser.setDialogTitle("Select remote file");
			remoteFileChooser.setApproveButtonText("Get File");
			remoteFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			int result = remoteFileChooser.showOpenDialog(this);
			if (result == JFileChooser.APPROVE_OPTION)
				{
				File file = remoteFileChooser.getSelectedFile();
				if(file != null)
					{
					MiviViaTerminal.getInstance().sendGetFileToPTY(file.toString());
					}
				return;
				}
			}
		});
		popupMenu.add(getFileMenuItem);

		popupMenu.add(new JSeparator());

		JMenuItem teamsMenuItem = new JMenuItem("Teams ...");
		teamsMenuItem.addActionListener(e -> {

			TeamsWizard teamsWizard=new TeamsWizard(true);
			teamsWizard.setSize(new Dimension( 800,430));
			teamsWizard.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			teamsWizard.setLocationRelativeTo(null);
			teamsWizard.setVisible(true);
			});
		popupMenu.add(teamsMenuItem);

		popupMenu.add(new JSeparator());
		JMenuItem exitMenuItem = new JMenuItem("Exit");
		exitMenuItem.addActionListener(e -> {System.exit(0);});
		popupMenu.add(exitMenuItem);

		popupMenu.addPopupMenuListener(new PopupMenuListener()
			{
		    // The file items are enabled again on each opening from the current configuration;
		    // with no configuration they keep their last state, which at first is enabled.
		    public void popupMenuWillBecomeVisible(PopupMenuEvent e)
		    	{
		    	ShellConfiguration shellConfiguration=TtyFeatures.getInstance().shellConfiguration;
				if(shellConfiguration!=null)
					{
					sendFileMenuItem.setEnabled(shellConfiguration.ttyAllowedToSendFiles);
					getFileMenuItem.setEnabled(shellConfiguration.ttyAllowedToGetFiles);
					}
				}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
				{
				}

			public void popupMenuCanceled(PopupMenuEvent e)
				{
				}
			});
		}

	public JFileChooser getFileChooser()
		{
		return(remoteFileChooser);
		}

	public void sizeComponent(int terminalWidth, int terminalHeight)
		{
		// Only a width-sized array is allocated; the height is not used.
		charBuffer = new char[terminalWidth];
		}

	/**
	 * Synchronized like resizeComponent, so a paint never mixes the width, height and charBuffer
	 * of two different sizes. Cells are read row by row from the packed screen array: i runs from
	 * 0 to terminalWidth*terminalHeight-1 in step with (x, y).
	 */
	public synchronized void drawComponent(Graphics g)
		{
		g.setColor(Color.black);
		g.drawRect(0, 0, terminalWidth*characterWidth, terminalHeight*characterHeight);//draw border

		// draw characters
		g.setFont(plainFont);
		// Each int holds the character in its low 16 bits and the attributes above them.
		int screen[]=terminalEmulator.getScreen(scrollPosition);

		int i=0;
		for(int y=0; y<terminalHeight; y++)
			{
			for(int x=0; x<terminalWidth; x++)
				{
				int c= 0xffff&screen[i];
				// Attribute bits: 0-2 foreground, 3 bold, 4-6 background, 7 underline, 8-9
				// character set, 10 reverse. For example 0x00170041 gives 'A' with sgr 0x17:
				// foreground 7, background 1, not bold.
				int sgr= screen[i]>>16;

				int bg=(sgr&0x70)>>4;
				int fg= sgr&7;
				boolean bold= (sgr&8)!=0;
				boolean underline= (sgr&0x80)!=0;
				boolean reverse= (sgr&0x400)!=0;
				int charSet= (sgr&0x300)>>8;
				Color bgColor, fgColor;
				// Reverse swaps the two indexes: the background always takes the normal color of
				// fg, and bold brightens only the new foreground, taken from bg.
				if(reverse)
					{
					bgColor=defaultColors[fg];
					if(bold)
						{
						fgColor= defaultBrightColors[bg];
						}
					else
						{
						fgColor= defaultColors[bg];
						}
					}
				else
					{
					bgColor=defaultColors[bg];
					if(bold)
						{
						fgColor= defaultBrightColors[fg];
						}
					else
						{
						fgColor= defaultColors[fg];
						}
					}
				// Subtracting scrollPosition*terminalWidth gives the same offset that
				// getCursorCoordinates produces, x plus (y - scrollPosition) times the width. The
				// end bound is inclusive, to match the decrement in setSelection.
				if(i-(scrollPosition*terminalWidth)>=terminalEmulator.getStartSelection()&&i-(scrollPosition*terminalWidth)<=terminalEmulator.getEndSelection())
					{
					bgColor=Color.WHITE;
					fgColor=Color.BLACK;
					}

				// Checked after the selection, so the cursor color wins over selection
				// highlighting.
				if(terminalEmulator.isCursor(x, y-scrollPosition))
					{
					bgColor=cursorBackground;
					fgColor=Color.BLACK;
					}
				// Character set 2 replaces codes 0x60 to 0x7e with line-drawing glyphs from C0,
				// indexed by code minus 0x60.
				if(charSet==2&&c>=0x60&&c<0x7f)
					{
					charBuffer[0]=C0[c-0x60];
					}
				else
					{
					charBuffer[0]=(char)c;
					}
				// Black cells are not filled, so whatever lies behind this non-opaque component
				// shows through.
				if(!bgColor.equals(Color.BLACK))//Only draw if not black
					{
					g.setColor(bgColor);
					g.fillRect(x*characterWidth, y*characterHeight, characterWidth, characterHeight);
					}

				// Spaces and control codes draw no glyph, only their background.
				if(c>32)
					{
					g.setColor(fgColor);
					if(bold)
						{
						g.setFont(boldFont);
						}
					else
						{
						g.setFont(plainFont);
						}
					g.drawChars(charBuffer, 0, 1, x*characterWidth, y*characterHeight+fontAscent);
					}
				// Underline is always white, in the bottom pixel row of the cell.
				if(underline)
					{
					g.setColor(Color.white);
					g.drawLine(x*characterWidth, (y+1)*characterHeight-1, (x+1)*characterWidth, (y+1)*characterHeight-1);
					}
				i++;
				}
			}
		}

	/**
	 * Width and height are rounded to the nearest pixel by adding 0.5 and truncating, so 8.6
	 * becomes 9 and 8.4 becomes 8.
	 */
	private static int[] measureString(Font f)
		{
		int[] result=new int[3];
		if(dummyImage==null)
			{
			dummyImage=new BufferedImage(16,16,BufferedImage.TYPE_INT_RGB);
			Graphics2D g=(Graphics2D)dummyImage.getGraphics();
			fontRenderContext=g.getFontRenderContext();
			g.dispose();
			}
		LineMetrics lm= f.getLineMetrics("W", fontRenderContext);
		Rectangle2D bounds= f.getStringBounds("W", fontRenderContext);//bounds of W
		result[0]=(int)(bounds.getWidth()+0.5);
		result[1]=(int)(bounds.getHeight()+0.5);
		result[2]=(int)(lm.getAscent()+0.5);
		return(result);
		}

	/**
	 * Called on every componentResized. A size that is not a whole number of cells is snapped
	 * down, which fires componentResized again, and the second call then resizes the terminal. For
	 * example, with 9x18 cells, 400x300 becomes 396x288, which is 44 columns by 16 rows.
	 */
	private void resize()
		{
		Dimension dimension = getSize();
		if(dimension.width%characterWidth==0&&dimension.height%characterHeight==0)
			{
			resizeComponent(dimension.width/characterWidth, dimension.height/characterHeight);
			}
		else
			{
			setSize(characterWidth*(dimension.width/characterWidth), characterHeight*(dimension.height/characterHeight));
			}
		}

	/**
	 * Puts a remote directory listing into the view and makes the open chooser show it again; it
	 * does nothing when no remote chooser is in use.
	 */
	public void updateDirectory(String directoryName,List<VirtualFile>files)
		{
		if((remoteFileChooser!=null)&&(virtualFileSystemView!=null))//File chooser may have been closed
			{
			virtualFileSystemView.updateDirectory(directoryName, files);
			remoteFileChooser.rescanCurrentDirectory();
			}
		}

	public void pathForbidden(String pathName)
		{
		if((remoteFileChooser!=null)&&(virtualFileSystemView!=null))//File chooser may have been closed
			{
			// The chooser is cancelled on the event thread. Both fields are cleared so that later
			// directory updates are ignored. The chooser is taken now, since a notice queued
			// before this one runs may already have cleared the field.
			JFileChooser chooser=remoteFileChooser;
			SwingUtilities.invokeLater(() ->
			{
				chooser.cancelSelection();
				remoteFileChooser=null;
				virtualFileSystemView=null;
				});
			}
		}

	/**
	 * Only the cached image is dropped; measureString makes a new one if it is called again.
	 */
	public void dispose()
		{
		dummyImage = null;
		}

	/**
	 * Does nothing when the size is unchanged, so repeated resize events for the same cell count
	 * send no extra resize to the pty.
	 */
	synchronized void resizeComponent(int terminalWidth, int terminalHeight)
		{
		if(this.terminalHeight != terminalHeight||this.terminalWidth != terminalWidth)//called from init() and also from resize() when resizing terminal size
			{
			this.terminalWidth= terminalWidth;
			this.terminalHeight= terminalHeight;
			sizeComponent(terminalWidth, terminalHeight);
			size=new Dimension(this.terminalWidth*characterWidth, this.terminalHeight*characterHeight);
			notifySizeChange();
			}
		}

	public void sendToTerminalEmulator(char [] charArray,int length)
		{
		terminalEmulator.write(charArray,length);
		}

	/**
	 * Order matters to neither side; the emulator resizes its buffer and the pty is told the new
	 * column and row counts.
	 */
	public void notifySizeChange()
		{
		terminalEmulator.resize(terminalWidth, terminalHeight);
		MiviViaTerminal.getInstance().sendResizeToPty(terminalWidth, terminalHeight);
		}

	@Override
	public Dimension getPreferredSize()
		{
		return(size);
		}

	/**
	 * The argument counts from the top of the scroll-back buffer. With a buffer of 1000 and a
	 * height of 24, an argument of 976 gives scrollPosition 0 and an argument of 0 gives 976.
	 * Unlike moveScroll, it does not clamp.
	 */
	public void setScrollPosition(int scrollPosition)
		{
		this.scrollPosition=terminalEmulator.getScrollBackBufferSize()-scrollPosition-terminalHeight;
		repaint();
		}

	/**
	 * Clamps to the range 0 to scroll-back size minus terminalHeight. For example, with a buffer
	 * of 1000 and a height of 24, moving 50 from 950 stops at 976.
	 */
	public void moveScroll(int move)
		{
		scrollPosition+=move;
		if(scrollPosition<0)
			{
			scrollPosition=0;
			}
		if(scrollPosition>terminalEmulator.getScrollBackBufferSize()-terminalHeight)
			{
			scrollPosition=terminalEmulator.getScrollBackBufferSize()-terminalHeight;
			}
		repaint();
		}

	@Override
	public void paint(Graphics g)
	    {
		drawComponent(g);
	    }

	/**
	 * Modifier-only keys, which by themselves produce nothing to send.
	 */
	private boolean isCtrlKey(int keyCode)
		{
		//VK_SHIFT,VK_CONTROL,VK_ALT + VK_CAPS_LOCK=20
		return ((keyCode == KeyEvent.VK_CONTROL) ||
		(keyCode == KeyEvent.VK_SHIFT) ||
		(keyCode == KeyEvent.VK_ALT) ||
		(keyCode == KeyEvent.VK_CAPS_LOCK));
		}

	/**
	 * super is not called, so registered KeyListeners and key bindings on this component never see
	 * these events.
	 */
	@Override
	public void processKeyEvent(KeyEvent keyEvent)
	    {
		int id = keyEvent.getID();
		if(keyEvent.isConsumed())
			{
			return;
			}
		final int keyCode = keyEvent.getKeyCode();
		// A bare modifier press is consumed; its effect arrives later as the typed character, for
		// example Ctrl+C typing char 3.
		if(isCtrlKey(keyCode))
			{
			keyEvent.consume();
			return;
			}
		if(id == KeyEvent.KEY_PRESSED)
			{
			// Keys without a typed character, such as arrows, paging, Home, End, Delete and
			// F1-F12, are mapped on key press; other keys return null and are handled as typed
			// characters.
			byte[] fCode = functionKey( keyCode);
			if(fCode != null)
				{
				try
					{
					MiviViaTerminal.getInstance().sendToPty(fCode);
					}
		        catch(Exception ee)
			        {
			        ee.printStackTrace();
				    }
				scrollPosition=0;
				keyEvent.consume();//skip sending char event from pending buffer
				return;
				}
			}
		if(id == KeyEvent.KEY_TYPED)
			{
		    int keyChar = keyEvent.getKeyChar();
		    // Characters 127 and above, including non-ASCII text, are not sent; Backspace arrives
		    // here as char 8.
		    if(keyChar < 127)//send all ASCII chars which corresponding with same printable char on ASCII to PTY
		        {
		        try
			        {
			        if (keyChar == 10)//newline is sent as carriage return
			        	{
			        	MiviViaTerminal.getInstance().sendToPty(RETURN_KEY);
			        	}
			        else
			        	{
			        	MiviViaTerminal.getInstance().sendToPty((char)keyChar);
			        	}
			        scrollPosition=0;
			        }
				catch(Exception ee)
					{
					ee.printStackTrace();
				    }
		        }
			}
		}

	/**
	 * Each mapped key takes its byte sequence from TerminalEmulator; any other key code gives
	 * null.
	 */
	private byte[] functionKey(int keyCode)
		{
		byte[] data;
		switch(keyCode)
			{
		    case KeyEvent.VK_PAGE_UP:
		    	data=TerminalEmulator.getCodeScrollUp();
		    	break;
		    case KeyEvent.VK_PAGE_DOWN:
		    	data=TerminalEmulator.getCodeScrollDown();
		    	break;
		    case KeyEvent.VK_HOME:
		    	data =TerminalEmulator.getCodeHome();
			    break;
		    case KeyEvent.VK_END:
		    	data=TerminalEmulator.getCodeEnd();
		    	break;
			case KeyEvent.VK_DELETE:
				data=TerminalEmulator.getCodeDELETE();
				break;
		    case KeyEvent.VK_LEFT: //37
		    	data=TerminalEmulator.getCodeLEFT();
		    	break;
		    case KeyEvent.VK_UP: //38
		    	data=TerminalEmulator.getCodeUP();
		    	break;
		    case KeyEvent.VK_RIGHT: //39
		    	data=TerminalEmulator.getCodeRIGHT();
		    	break;
		    case KeyEvent.VK_DOWN: //40
		    	data=TerminalEmulator.getCodeDOWN();
		    	break;
		    case KeyEvent.VK_F1:
		    	data=TerminalEmulator.getCodeF1();
		    	break;
		    case KeyEvent.VK_F2:
		    	data=TerminalEmulator.getCodeF2();
		    	break;
		    case KeyEvent.VK_F3:
		    	data=TerminalEmulator.getCodeF3();
		    	break;
		    case KeyEvent.VK_F4:
		    	data=TerminalEmulator.getCodeF4();
		    	break;
		    case KeyEvent.VK_F5:
		    	data=TerminalEmulator.getCodeF5();
		    	break;
		    case KeyEvent.VK_F6:
		    	data=TerminalEmulator.getCodeF6();
		    	break;
		    case KeyEvent.VK_F7:
		    	data=TerminalEmulator.getCodeF7();
		    	break;
		    case KeyEvent.VK_F8:
		    	data=TerminalEmulator.getCodeF8();
		    	break;
		    case KeyEvent.VK_F9:
		    	data=TerminalEmulator.getCodeF9();
		    	break;
		    case KeyEvent.VK_F10:
		    	data=TerminalEmulator.getCodeF10();
		    	break;
		    case KeyEvent.VK_F11:
		    	data=TerminalEmulator.getCodeF11();
		    	break;
		    case KeyEvent.VK_F12:
		    	data=TerminalEmulator.getCodeF12();
		    	break;
		    default:
		    	data=null;
			}
		return(data);
	    }

    /**
     * Sends a mouse report as ESC [ M followed by button, column and row characters.
     */
    private void sendMouseEvent(int x, int y, int b, boolean press)
	    {
    	// MouseEvent.NOBUTTON is 0, so events without a button send nothing.
    	if(b<1)
    		{
    		return;
    		}

		// Zero-based cells are shifted by 0x21, so column 0 is sent as '!'. A left press gives
		// (char)0x20, because AWT button 1 plus 0x1F is 0x20. Every release sends button code 3,
		// as 0x23.
		char cX=(char)(x+0x21);
		char cY=(char)(y+0x21);
	    char cB=press?(char)(b+0x1F):(char)(0x3 + 0x20);

	    MiviViaTerminal.getInstance().sendToPty( "\u001b[M" + cB + cX + cY);
	    }

	/**
	 * An empty selection leaves the clipboard unchanged.
	 */
	private void copyToClipboard(String s)
		{
		if (s.length() > 0)
			{
			StringSelection stringSelection = new StringSelection(s);
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			clipboard.setContents(stringSelection,null);
			}
		}

	/**
	 * Returns an empty string when the clipboard has no text, so pasting then sends nothing.
	 */
	private String getFromClipboard()
		{
		String ret = "";
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		try
			{
			ret = (String)clipboard.getData(DataFlavor.stringFlavor);
			}
		catch(UnsupportedFlavorException|IOException e)
			{
			}
		return(ret);
		}

	@Override
	public void mouseClicked(MouseEvent mouseEvent)
		{
		// A left double-click asks the emulator to pick a selection around the clicked cell
		// offset. The offset is computed without the half-cell rounding used for drags.
		if(SwingUtilities.isLeftMouseButton(mouseEvent)&&mouseEvent.getClickCount()==2)
			{
			int sX=(mouseEvent.getX())/characterWidth;
			int sY=(mouseEvent.getY())/characterHeight-scrollPosition;
			terminalEmulator.autoSelect(sX+sY*terminalWidth);
			repaint();
			}
		if(SwingUtilities.isMiddleMouseButton(mouseEvent)&&mouseEvent.getClickCount()==1)
			{
			String fromClipboard=getFromClipboard();
			MiviViaTerminal.getInstance().sendToPty(fromClipboard);
			scrollPosition=0;
			}
		}

	@Override
	public void mousePressed(MouseEvent mouseEvent)
		{
		// A left press starts a new selection and clears the old one, because setSelection with a
		// null end calls clearSelection.
		if(SwingUtilities.isLeftMouseButton(mouseEvent))
			{
			startSelection=mouseEvent;
			endSelection=null;
			setSelection(startSelection, null);
			isDragging=false;
			repaint();
			}
		else if(mouseEvent.isPopupTrigger())
			{
			// The popup trigger comes on press on some platforms and on release on others, so both
			// handlers check it.
			popupMenu.show(mouseEvent.getComponent(), mouseEvent.getX(), mouseEvent.getY());
			}
		// When the application has turned on mouse reporting, every press is also sent to the pty,
		// even a left press that started a selection.
		if(terminalEmulator.isMouseEnabled())
			{
			int sX=(mouseEvent.getX())/characterWidth;
			int sY=(mouseEvent.getY())/characterHeight-scrollPosition;
			sendMouseEvent(sX, sY, mouseEvent.getButton(),true);
			}
		}

	@Override
	public void mouseReleased(MouseEvent mouseEvent)
		{
		// Only a release that ends a drag fixes the selection, and it copies the text to the
		// clipboard right away.
		if(SwingUtilities.isLeftMouseButton(mouseEvent)&&isDragging)
			{
			endSelection=mouseEvent;
			setSelection(startSelection, endSelection);
			copyToClipboard(terminalEmulator.getSelectedText());
			isDragging=false;
			repaint();
			}
		else if(mouseEvent.isPopupTrigger())
			{
			popupMenu.show(mouseEvent.getComponent(), mouseEvent.getX(), mouseEvent.getY());
			}
		if(terminalEmulator.isMouseEnabled())
			{
			int sX=(mouseEvent.getX())/characterWidth;
			int sY=(mouseEvent.getY())/characterHeight-scrollPosition;
			sendMouseEvent(sX, sY, mouseEvent.getButton(), false);
			}
		}

	@Override
	public void mouseEntered(MouseEvent mouseEvent)
		{
		}

	@Override
	public void mouseExited(MouseEvent mouseEvent)
		{
		}

	@Override
	public void mouseDragged(MouseEvent mouseEvent)
		{
		// Each drag step moves the selection end and repaints, so the highlight follows the
		// pointer.
		if(SwingUtilities.isLeftMouseButton(mouseEvent))
			{
			isDragging=true;
			endSelection=mouseEvent;
			setSelection(startSelection, endSelection);
			repaint();
			}
		}

	@Override
	public void mouseMoved(MouseEvent e)
		{
		}

	/**
	 * Both events become cell-boundary offsets and are put in order, whichever way the drag went.
	 * Equal offsets mean nothing lies between them, so the selection is cleared.
	 */
	private void setSelection(MouseEvent startMouseEvent, MouseEvent endMouseEvent)
		{
		if(startMouseEvent!=null && endMouseEvent!=null)
			{
			int startOffset=getCursorCoordinates(startMouseEvent);
			int endOffset=getCursorCoordinates(endMouseEvent);

			if(startOffset==endOffset)
				{
				terminalEmulator.clearSelection();
				return;
				}
			else
				{
				if (startOffset > endOffset)
					{
					int tempOffset=startOffset;
					startOffset =endOffset;
					endOffset =tempOffset;
					}

				// The emulator and the paint loop treat the end as inclusive, so the later
				// boundary becomes the last selected cell. Dragging from boundary 3 to 7 selects
				// cells 3 to 6.
				endOffset--;
				terminalEmulator.setSelection(startOffset,endOffset);
				return;
				}
			}

		terminalEmulator.clearSelection();
	    }

	/**
	 * Returns a cell boundary, not a cell: the column is rounded at half a cell, and the row is
	 * offset by scrollPosition as in drawComponent.
	 */
	private int getCursorCoordinates(MouseEvent mouseEvent)//based on end of character grid -> [0..width-1]
		{
		int drift=MiviViaTerminal.isWindows?2:0;//pixel offset applied on Windows
		// With 9-pixel cells and no drift, x=13 gives (13+4)/9 = 1 and x=14 gives 18/9 = 2. On
		// Windows the 2-pixel drift moves the switch point 2 pixels to the left.
		int sX=(mouseEvent.getX()+drift+characterWidth/2)/characterWidth;//select char only when we pass half
		int sY=mouseEvent.getY()/characterHeight-scrollPosition;
		return((sX+sY*terminalWidth));
		}
	}
