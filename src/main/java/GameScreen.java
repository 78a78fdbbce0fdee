import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen implements Runnable, PlayerListener
{
	/** Text mode Sprite. */
	public static final int			TEXTMODE_SPRITE = 2;
	/** Text mode Custom Font. */
	public static final int			TEXTMODE_FONT = 1;

	/** Sound on/off question. */
	private static final int		GS_SOUND_QUERY	= 0;
	/** Splash screen with flashing hint. */
	private static final int		GS_SPLASH		= 1;
	/** Menu screens. */
	private static final int		GS_MENU			= 2;
	/** Game in progress. */
	static final int				GS_GAME			= 3;
	/** Loader screen while the worker thread runs. */
	private static final int		GS_LOADING		= 4;
	/** Language selection on first run. */
	private static final int		GS_LANGUAGE		= 5;
	/** Initial state, resources are not loaded yet. */
	static final int				GS_NONE			= 7;

	public static boolean			ready = false;
	public static int				language;
	/** Application settings: sounds. */
	public static String			settings = "";
	/** State from which the current loading was started. */
	public static int				previousState = -1;
	/** Current application state. */
	public static int				state = 0;
	/** State to be set after loading. */
	public int						nextState;
	/** Identifier of the currently shown menu screen. */
	public int						screenId;
	public static volatile int		imageLoads = 0;
	/** Width of screen. */
	public static int				screenWidth;
	/** Height of screen. */
	public static int				screenHeight;
	/** Centre of screen X. */
	public static int				centreX;
	/** Centre of screen Y. */
	public static int				centreY;
	/** Font to be used. */
	public static Font				font;
	public static boolean			musicEnabled = true;
	public static int				volume = 100;
	/**
	 * Current active menu.
	 */
	private Menu					menu;
	/** Secondary menu showing the score column of the records screens. */
	private Menu					scoreMenu;
	/** Wrapped text lines of the exit and reset confirmation screens. */
	private String[]				questionLines;
	public static String[]			languageNames = { "English", "Italiano", "Fran\u00e7ais", "Espa\u00f1ol", "Deutsch", "\u010cesky" };
	public static String			languageLabel;
	/** Top of the in-game menu. */
	private static int				pauseMenuTop;
	/** Height of the in-game menu. */
	private static int				pauseMenuHeight;
	/**
	 * Margin in x axis.
	 */
	private static int				marginX;
	/**
	 * Margin in y axis.
	 */
	private static int				marginY;
	/**
	 * Bottom margin of game screens.
	 */
	private static int				bottom;
	/**
	 * Height of menu.
	 */
	private static int				menuHeight;
	/**
	 * Game object
	 */
	private Game					game;
	/**
	 * Sprite game loader.
	 */
	private Sprite					loaderSprite;
	/**
	 * Length of round game progress indicator.
	 */
	private final int				progressStep;
	public static volatile int		loaderProgress;
	/** If loader is drawn. */
	private boolean					loaderVisible;
	/**
	 * hint y position.
	 */
	private int						hintY;
	/**
	 * hint x position.
	 */
	private int						hintX;
	/** Title labels of the current menu. */
	private static String[]			menuLabels;
	/** Language strings. */
	public static String[]			strings;
	/** Text mode currently used. */
	public static int				textMode;
	public static long				frameCount;
	public static boolean			gamePaused;
	/** Level to be played. */
	private int						playLevel;
	/** Game mode to be played. */
	private int						playMode;
	/**
	 * Set when the player opened the in-game menu.
	 */
	private boolean					pauseMenuOpen;
	/**
	 * Last key passed to the game.
	 */
	public static int				pendingKey;
	private Sprite					splashSprite;
	private Sprite					bgSprite;
	public static Sprite			iconSprite;
	/** Used sprite for drawing chars for font. */
	public static Sprite			fontSprite;
	/** Alternative sprite for font showing digits. */
	public static Sprite			altFontSprite;
	/** Flashing state. */
	private int						flashing;
	private boolean					hintHighlighted;
	/** Singleton instance. */
	private static GameScreen		instance;
	private BackgroundElement[]		backElements;
	/** Number of background elements. */
	public int						backCount;
	/** The message lines. */
	public static String[]			messageStrings;
	/** Start drawing once message screen. */
	public static boolean			showMessage;
	/** Message is waiting for key. */
	public static boolean			drawMessage;
	private boolean					changeState;
	/** Height of the bottom icon area. */
	private int						bottomMargin;
	private static boolean			restartPending;
	private static int				requestedState;
	/** Thread used to preparing data. */
	public Thread					worker;
	/** Set when the loader should be shown as full. */
	private boolean					loaderFull;
	public static Player			player;
	public static int				currTrack;
	public static boolean			stopEvents;
	public static Player[]			players;
	public static final String[]	MIDS;
	public static String[]			spriteNames;
	public static int[][]			spriteSizes;

	static
	{
		languageLabel = "Language";
		menuLabels = new String[1];
		textMode = TEXTMODE_FONT;
		gamePaused = false;
		drawMessage = false;
		restartPending = false;
		requestedState = 0;
		currTrack = 0;
		stopEvents = false;
		MIDS = new String[] { "menu.mid", "g1.mid" };
		spriteNames = new String[] { "s_splash_128x116", "gm_tlo_128x116", "gm_tlo_128x116", "g_fontgraf_5x6", "g_loader_108x14",
				"g_kraz1d_115x13", "g_puff_16x18", "g_kraz2d_103x12", "g_icons_16x17", "g_kraz3d_91x11",
				"g_kraz1g_115x8", "g_kraz2g_103x8", "g_kraz4d_79x9", "g_kraz3g_91x7", "g_strzsel_15x13",
				"g_kolka_17x17", "g_kraz5d_69x8", "g_kraz4g_79x6", "g_kraz6d_59x8", "g_strznick_13x15",
				"g_selector_9x41", "g_kraz7d_45x8", "g_kraz5g_69x5", "g_strztutor_13x13", "g_koleczka_13x13",
				"g_kij_7x39", "g_kijsel_7x39", "g_strztut_10x13", "g_kraz8d_35x7", "g_kraz6g_59x4", "g_strz_9x7",
				"g_kraz7g_45x3", "g_kraz8g_35x3" };
		spriteSizes = new int[][] { { 128, 116 }, { 128, 116 }, { 128, 116 }, { 5, 6 }, { 108, 14 }, { 115, 13 }, { 16, 18 }, { 103, 12 },
				{ 16, 17 }, { 91, 11 }, { 115, 8 }, { 103, 8 }, { 79, 9 }, { 91, 7 }, { 15, 13 }, { 17, 17 }, { 69, 8 }, { 79, 6 }, { 59, 8 },
				{ 13, 15 }, { 9, 41 }, { 45, 8 }, { 69, 5 }, { 13, 13 }, { 13, 13 }, { 7, 39 }, { 7, 39 }, { 10, 13 }, { 35, 7 }, { 59, 4 },
				{ 9, 7 }, { 45, 3 }, { 35, 3 } };
	}

	/**
	 * Instantiates a new game viewer.
	 */
	public GameScreen()
	{
		nextState = -1;
		screenId = -1;
		// Pixels of loader revealed per unit of loaderProgress: 108 / 25 = 4.
		progressStep = spriteSizes[4][0] / 25;
		changeState = false;
		worker = null;
		showMessage = false;
		marginX = screenWidth / 12;
		marginY = screenHeight / 12;
		bottom = screenHeight - screenHeight / 12;
		pauseMenuTop = screenHeight / 2 - screenHeight / 4;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// align position of displayed hint at bottom
		hintY = screenHeight * 37 / 40;
		hintX = screenWidth / 2;
		iconSprite = createSprite(8);
		screenId = 20;
		pauseMenuOpen = false;
		pendingKey = -1;
		instance = this;
		requestState(GS_NONE);
		startWorker();
	}

	/**
	 * Writes defaults to the game.
	 */
	private void writeDefaults()
	{
		// Mirrors the defaults saved by saveAll() into the Game object, so the in-memory values
		// match the store without reading it back.
		game.setRecord("0|0|0|0|0|0", 1);
		// Each step advances the loader; records and scores count 2, levels 1, giving 10 in total
		// before pauseLoad() jumps to 25.
		loaderProgress += 2;
		game.setRecord("0|0|0|0|0|0", 2);
		loaderProgress += 2;
		game.setScores("AAA|10000|BBB|8000|CCC|6000|DDD|5000|EEE|4000|FFF|3000", 1);
		loaderProgress += 2;
		game.setScores("AAA|10000|BBB|8000|CCC|6000|DDD|5000|EEE|4000|FFF|3000", 2);
		loaderProgress += 2;
		game.setLevel(1, 1);
		loaderProgress++;
		game.setLevel(1, 2);
		loaderProgress++;
	}

	/**
	 * Reads the game rms data.
	 */
	private void loadRecords()
	{
		game.setRecord(loadRecord(5), 1);
		loaderProgress += 2;
		game.setRecord(loadRecord(6), 2);
		loaderProgress += 2;
		game.setScores(loadRecord(3), 1);
		loaderProgress += 2;
		game.setScores(loadRecord(4), 2);
		loaderProgress += 2;
		game.setLevel(loadIntRecord(0), 1);
		loaderProgress++;
		game.setLevel(loadIntRecord(1), 2);
		loaderProgress++;
	}

	/**
	 * Draws text into canvas, either with the system font or with the bitmap font.
	 * @param g
	 *            the graphics where text will be painted
	 * @param text
	 *            text to draw
	 * @param x
	 *            the x coordinate
	 * @param y
	 *            the y coordinate
	 * @param digit
	 *            flag about using digit sprite for display
	 * @param anchor
	 *            the anchor
	 */
	public static void drawText(Graphics g, String text, int x, int y, boolean digit, int anchor)
	{
		// The sprite path wraps the text to the screen width and draws each line below the last;
		// the font path draws one unwrapped line.
		if (textMode == TEXTMODE_SPRITE && text.length() > 0)
		{
			String[] wLines = Menu.wrapText(text, screenWidth, TEXTMODE_SPRITE, font, fontSprite);
			for (int i = 0; i < wLines.length; i++)
			{
				drawSpriteText(g, wLines[i], x, y + i * fontSprite.getHeight() + 3, digit, anchor);
			}
			return;
		}
		if (textMode == TEXTMODE_FONT)
		{
			g.setFont(font);
			g.drawString(text, x, y, anchor);
		}
	}

	/**
	 * Draws text with the bitmap font sprites.
	 * @param g
	 *            the graphics where text will be painted
	 * @param text
	 *            text to draw
	 * @param x
	 *            the x coordinate
	 * @param y
	 *            the y coordinate
	 * @param digit
	 *            flag about using digit sprite for display
	 * @param anchor
	 *            the anchor
	 */
	private static void drawSpriteText(Graphics g, String text, int x, int y, boolean digit, int anchor)
	{
		// check if font was loaded
		if (fontSprite == null && !digit)
		{
			return;
		}
		if (altFontSprite == null && digit)
		{
			return;
		}
		Sprite charSprite = digit ? altFontSprite : fontSprite;
		// Each glyph is the sprite width plus 1 px spacing, minus the trailing space. Example: 4
		// chars of 5 px give 4 * 5 + 3 = 23.
		int textWidth = text.length() * charSprite.getWidth() + text.length() - 1;
		int stringX = x;
		int stringY = y;
		// Only these exact anchor combinations are handled; any other anchor draws as top-left.
		if (anchor == (Graphics.TOP | Graphics.RIGHT))
		{
			stringX -= textWidth;
		}
		if (anchor == (Graphics.TOP | Graphics.HCENTER))
		{
			stringX -= textWidth / 2;
		}
		if (anchor == (Graphics.BASELINE | Graphics.HCENTER))
		{
			stringX -= textWidth / 2;
			stringY -= charSprite.getHeight() / 2;
		}
		if (anchor == (Graphics.BOTTOM | Graphics.LEFT))
		{
			stringY -= charSprite.getHeight();
		}
		if (anchor == (Graphics.BOTTOM | Graphics.RIGHT))
		{
			stringX -= textWidth;
			stringY -= charSprite.getHeight();
		}
		for (int i = 0; i < text.length(); i++)
		{
			int frame = text.charAt(i);
			if (digit)
			{
				// Digit frames 0 to 9 are indexed by the character minus '0'; other characters are
				// skipped.
				frame = frame - '0';
				// in case of character not digit definition
				if (frame < 0 || frame > 9)
				{
					continue;
				}
			}
			else
			{
				// lowercase
				if (frame >= 'a' && frame <= 'z')
				{
					// Lowercase ASCII is folded to uppercase because the font has only uppercase
					// frames.
					frame -= 'a' - 'A';
				}
				int mapped;
				if ((mapped = mapCharIndex(frame)) == -1)
				{
					// Frames start at the space character, so ASCII 32 is frame 0; mapped national
					// letters use their own frames instead.
					frame -= ' ';
				}
				else
				{
					frame = mapped;
				}
				// Anything outside the 67 font frames is skipped, so unmapped characters leave a
				// gap rather than failing setFrame.
				if (frame < 0 || frame > 66)
				{
					continue;
				}
			}
			charSprite.setPosition(stringX, stringY);
			charSprite.setFrame(frame);
			charSprite.paint(g);
			// this char width is width of sprite image plus 1 px.
			stringX += charSprite.getWidth() + 1;
		}
	}

	/**
	 * Maps national characters to font frames.
	 * @param ch
	 * @return index in font or -1
	 */
	private static int mapCharIndex(int ch)
	{
		switch (ch)
		{
			case '\u00c4':
			case '\u00e4':
				return 64;
			case '\u00dc':
			case '\u00fc':
				return 65;
			default:
				return -1;
		}
	}

	public static void fillGradient(Graphics g, int x, int y, int w, int h, int colTop, int colBottom, int steps, int iterations, boolean vertical)
	{
		int rTop = (colTop & 0x00FF0000) >> 16;
		int gTop = (colTop & 0x0000FF00) >> 8;
		int bTop = colTop & 0x000000FF;
		int rBottom = (colBottom & 0x00FF0000) >> 16;
		int gBottom = (colBottom & 0x0000FF00) >> 8;
		int bBottom = colBottom & 0x000000FF;
		// Colours are interpolated in 22.10 fixed point: fixedSteps is steps << 10, so each channel
		// is top + i * (bottom - top) / steps.
		int fixedSteps = steps << 10;
		int bandTop = (vertical ? y : x) << 10;
		// Band size in fixed point, so fractional bands do not add up to a visible error. Example:
		// h 50, steps 10 gives 5 px per band; each rect is one pixel taller to avoid gaps from
		// rounding.
		int bandSize = ((vertical ? h : w) << 10) / steps;
		// Only iterations bands are drawn; with iterations equal to steps the last band is one
		// step short of colBottom.
		for (int i = 0; i < iterations; i++)
		{
			g.setColor(rTop + (i * (rBottom - rTop) << 10) / fixedSteps, gTop + (i * (gBottom - gTop) << 10) / fixedSteps, bTop + (i * (bBottom - bTop) << 10) / fixedSteps);
			if (vertical)
			{
				g.fillRect(x, bandTop >> 10, w, (bandSize >> 10) + 1);
			}
			else
			{
				g.fillRect(bandTop >> 10, y, (bandSize >> 10) + 1, h);
			}
			bandTop += bandSize;
		}
	}

	/**
	 * Shows special message and mutes the music.
	 */
	public final void showMessage()
	{
		showMessage = true;
		if (strings != null)
		{
			messageStrings = Menu.wrapText(strings[82], screenWidth - 10, TEXTMODE_FONT, font, fontSprite);
		}
		else
		{
			messageStrings = Menu.wrapText("Continue Hanoi Deluxe", screenWidth - 10, TEXTMODE_FONT, font, null);
		}
		settings += "hide_";
		stopMusic(true);
		settings += "audioOff_";
		drawMessage = true;
	}

	/**
	 * Add version name.
	 */
	private static void insertVersion()
	{
		// strings must be loaded before this; string 46 is the about text shown on screen 24.
		strings[46] = replace(strings[46], "[Ver]", Main.VERSION);
	}

	private void loadStrings()
	{
		try
		{
			String strFile;
			// Language 0 (nothing loaded yet or a missing record) keeps the previous strings, so
			// insertVersion then throws and is caught here if strings is still null.
			switch (language)
			{
				case 1:
					strFile = "/strings_en.mas";
					strings = Main.readLanguage(strFile);
					break;
				case 2:
					strFile = "/strings_it.mas";
					strings = Main.readLanguage(strFile);
					break;
				case 3:
					strFile = "/strings_fr.mas";
					strings = Main.readLanguage(strFile);
					break;
				case 4:
					strFile = "/strings_es.mas";
					strings = Main.readLanguage(strFile);
					break;
				case 5:
					strFile = "/strings_de.mas";
					strings = Main.readLanguage(strFile);
					break;
				case 6:
					strFile = "/strings_cz.mas";
					strings = Main.readLanguage(strFile);
					break;
				default:
					break;
			}
			insertVersion();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Runs the current state.
	 */
	public final void update()
	{
		try
		{
			if (!showMessage)
			{
				switch (state)
				{
					case GS_SPLASH:
						flashing++;
						// The hint colour toggles every sixth update.
						if (flashing > 5)
						{
							flashing = 0;
							hintHighlighted = !hintHighlighted;
						}
						break;
					case GS_MENU:
						for (int i = 0; i < backCount; i++)
						{
							backElements[i].update();
						}
						break;
					case GS_GAME:
						if (!gamePaused)
						{
							game.update();
							// Mode 0 returns to the play menu; modes 1 and 2 are the two play modes,
							// whose level counter advances until 6 levels are done.
							if (game.levelDone)
							{
								switch (game.mode)
								{
									case 0:
										configureScreen(21);
										menu.setCursor(1);
										this.screenId = 21;
										requestState(GS_MENU);
										break;
									case 1:
									case 2:
										playLevel++;
										// After level 6 the scores and records are saved and the
										// records screen of the mode is shown instead of another level.
										if (playLevel > 6)
										{
											// all levels done, show the records
											if (game.mode == 1)
											{
												configureScreen(28);
												this.screenId = 28;
											}
											else
											{
												configureScreen(29);
												this.screenId = 29;
											}
											saveScores();
											saveRecords();
											requestState(GS_MENU);
											break;
										}
										// The next level is started by requesting GS_GAME
										// again, which runs startLevel with the incremented
										// counter.
										saveLevel();
										saveRecords();
										requestState(GS_GAME);
										break;
									default:
										break;
								}
							}
							// The key is consumed once the game has updated, so one press is acted
							// on only once.
							pendingKey = -1;
						}
						break;
					case GS_NONE:
						if (isFirstRun())
						{
							configureScreen(36);
							menu.setSize(screenWidth - 2 * marginX, bottom - marginY);
							requestState(GS_LANGUAGE);
							break;
						}
						// restore language string
						language = loadIntRecord(2);
						loadStrings();
						requestState(GS_SOUND_QUERY);
						break;
					default:
						break;
				}
				if (restartPending)
				{
					startWorker();
					restartPending = false;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Save all default game resources to RMS.
	 */
	public static void saveAll()
	{
		// Record layout: 0 and 1 levels of mode 1 and 2, 2 language, 3 and 4 score tables, 5 and 6
		// records. Writes go in offset order so each addRecord lands on id offset + 1.
		saveRecord("1", 0);
		loaderProgress++;
		saveRecord("1", 1);
		loaderProgress++;
		saveRecord(String.valueOf(language), 2);
		loaderProgress++;
		saveRecord("AAA|10000|BBB|8000|CCC|6000|DDD|5000|EEE|4000|FFF|3000", 3);
		loaderProgress += 2;
		saveRecord("AAA|10000|BBB|8000|CCC|6000|DDD|5000|EEE|4000|FFF|3000", 4);
		loaderProgress += 2;
		saveRecord("0|0|0|0|0|0", 5);
		loaderProgress += 2;
		saveRecord("0|0|0|0|0|0", 6);
		loaderProgress += 2;
	}

	private static void saveLanguage()
	{
		saveRecord(String.valueOf(language), 2);
		loaderProgress++;
	}

	private void saveRecords()
	{
		String record = game.getRecord(game.mode);
		switch (game.mode)
		{
			case 1:
				saveRecord(record, 5);
				break;
			case 2:
				saveRecord(record, 6);
				break;
			default:
				return;
		}
	}

	private void saveScores()
	{
		String scores = game.getScores(game.mode);
		switch (game.mode)
		{
			case 1:
				saveRecord(scores, 3);
				break;
			case 2:
				saveRecord(scores, 4);
				break;
			default:
				return;
		}
	}

	private void saveLevel()
	{
		String level = game.getLevel(game.mode);
		switch (game.mode)
		{
			case 1:
				saveRecord(level, 0);
				break;
			case 2:
				saveRecord(level, 1);
				break;
			default:
				return;
		}
	}

	/**
	 * Renders current state.
	 */
	public final void paint(Graphics g)
	{
		try
		{
			// draw message
			if (showMessage)
			{
				textMode = TEXTMODE_FONT;
				g.setFont(font);
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setColor(0x000000);
				for (int i = 0; i < messageStrings.length; i++)
				{
					g.drawString(messageStrings[i], centreX - (font.stringWidth(messageStrings[i]) >> 1), i * font.getHeight() + (centreY << 1) / 3, 0);
				}
				iconSprite.setFrame(0);
				iconSprite.setPosition(1, screenHeight - iconSprite.getHeight() - 1);
				iconSprite.paint(g);
				return;
			}
			switch (state)
			{
				case GS_SOUND_QUERY:
				{
					textMode = TEXTMODE_FONT;
					g.setFont(font);
					g.setColor(0xFFFFFF);
					g.fillRect(0, 0, screenWidth, screenHeight);
					g.setColor(0x000000);
					g.drawString(strings[0], centreX - (font.stringWidth(strings[0]) >> 1), (centreY << 1) / 3, 0);
					iconSprite.setFrame(0);
					iconSprite.setPosition(0, screenHeight - iconSprite.getHeight());
					iconSprite.paint(g);
					iconSprite.setFrame(1);
					iconSprite.setPosition(screenWidth - iconSprite.getWidth(), screenHeight - iconSprite.getHeight());
					iconSprite.paint(g);
					return;
				}
				case GS_SPLASH:
				{
					splashSprite.paint(g);
					if (hintHighlighted)
					{
						g.setColor(0xFFFF00);
					}
					else
					{
						g.setColor(0x000000);
					}
					g.setFont(font);
					drawText(g, strings[59], hintX, hintY, false, Graphics.BOTTOM | Graphics.HCENTER);
					return;
				}
				case GS_MENU:
				{
					bgSprite.paint(g);
					for (int i = 0; i < backCount; i++)
					{
						backElements[i].paint(g);
					}
					int lineHeight = font.getHeight();
					textMode = TEXTMODE_FONT;
					if (screenId != 34 && screenId != 35)
					{
						g.setColor(0xF5E51C);
						g.fillRect(marginX, marginY, screenWidth - 2 * marginX, menu.cellHeight * menu.titles.length);
						menu.paint(g, marginX, marginY);
						if (screenId == 28 || screenId == 29)
						{
							scoreMenu.paint(g, marginX, marginY);
						}
					}
					else
					{
						g.setColor(menu.textColor);
						for (int i = 0; i < questionLines.length; i++)
						{
							drawText(g, questionLines[i], screenWidth / 2, screenHeight / 3 + i * lineHeight, false, Graphics.BOTTOM | Graphics.HCENTER);
						}
					}
					if (screenId != 27 && screenId != 25 && screenId != 26 && screenId != 24 && screenId != 28 && screenId != 29)
					{
						iconSprite.setPosition(0, screenHeight - iconSprite.getHeight());
						iconSprite.setFrame(0);
						iconSprite.paint(g);
					}
					if (screenId != 34 && screenId != 35)
					{
						if (screenId != 20)
						{
							iconSprite.setPosition(screenWidth - iconSprite.getWidth(), screenHeight - iconSprite.getHeight());
							iconSprite.setFrame(2);
							iconSprite.paint(g);
							return;
						}
						break;
					}
					iconSprite.setPosition(screenWidth - iconSprite.getWidth(), screenHeight - iconSprite.getHeight());
					iconSprite.setFrame(1);
					iconSprite.paint(g);
					return;
				}
				case GS_GAME:
				{
					game.paint(g);
					if (pauseMenuOpen)
					{
						int x = screenWidth / 2 - menu.width / 2;
						int y = pauseMenuTop;
						g.setColor(0x6FDC02);
						g.fillRect(x - 1, y - 1, screenWidth - 2 * x + 1, menu.cellHeight * menu.titles.length + 2);
						g.setColor(0x015C25);
						g.drawRect(x - 1, y - 1, screenWidth - 2 * x + 1, menu.cellHeight * menu.titles.length + 2);
						int y2 = y + menu.cellHeight * menu.titles.length + menu.gap + 2;
						fillGradient(g, x - 1, y2, screenWidth - 2 * x + 1, menu.getVisibleItemsCount() * menu.cellHeight + 1, 0x60CB01, 0x349A00, 10, 10, true);
						g.setColor(0x015C25);
						g.drawRect(x - 1, y2, screenWidth - 2 * x + 1, menu.getVisibleItemsCount() * menu.cellHeight + 1);
						menu.paint(g, screenWidth / 2 - menu.width / 2, y);
					}
					if (!game.busy && game.playState != 8)
					{
						iconSprite.setPosition(0, screenHeight - iconSprite.getHeight());
						iconSprite.setFrame(0);
						iconSprite.paint(g);
					}
					if (!pauseMenuOpen && !game.busy)
					{
						if (game.playState == 1)
						{
							iconSprite.setPosition(screenWidth - iconSprite.getWidth(), screenHeight - iconSprite.getHeight());
							iconSprite.setFrame(1);
							iconSprite.paint(g);
							return;
						}
						if (game.playState != 7 && game.playState != 8)
						{
							iconSprite.setPosition(screenWidth - iconSprite.getWidth(), screenHeight - iconSprite.getHeight());
							iconSprite.setFrame(3);
							iconSprite.paint(g);
						}
					}
					break;
				}
				case GS_LOADING:
					g.setColor(0xFFFFFF);
					g.fillRect(0, 0, screenWidth, screenHeight);
					if (loaderVisible)
					{
						int loadX = screenWidth / 2 - loaderSprite.getWidth() / 2;
						int loadY = screenHeight / 2 - loaderSprite.getHeight() / 2;
						loaderSprite.setPosition(loadX, loadY);
						loaderSprite.paint(g);
						g.setColor(0x000000);
						g.drawRect(loadX - 1, loadY - 1, loaderSprite.getWidth() + 1, loaderSprite.getHeight() + 1);
						// Example: loaderProgress 10 with progressStep 4 reveals 40 px; the rest
						// is overpainted white below.
						int progress = loaderProgress * progressStep;
						if (loaderFull)
						{
							progress = loaderSprite.getWidth();
						}
						// hide the not yet loaded part of the loader
						g.setColor(0xFFFFFF);
						g.fillRect(loadX + progress, loadY, loaderSprite.getWidth() - progress, loaderSprite.getHeight());
						textMode = TEXTMODE_SPRITE;
						drawText(g, strings[78], screenWidth / 2, loadY + 1, false, Graphics.TOP | Graphics.HCENTER);
						return;
					}
					break;
				case GS_LANGUAGE:
					g.setColor(0xFFFFFF);
					g.fillRect(0, 0, screenWidth, screenHeight);
					menu.textColor = 0xFF000000;
					menu.paint(g, marginX, marginY);
					menu.textColor = -1;
					return;
				default:
					break;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Handles the key pressed event.
	 * @param key
	 *            The pressed key.
	 */
	public final void keyPressed(int key)
	{
		try
		{
			// close the message overlay
			if (showMessage && key == 19 && drawMessage)
			{
				if (musicEnabled && (state == GS_MENU || state == GS_GAME))
				{
					playTrack(-1);
					settings += "audioOn_";
				}
				drawMessage = false;
				showMessage = false;
				messageStrings = null;
				return;
			}
			// exit from flashing title
			if (state == GS_SPLASH && key != 0)
			{
				configureScreen(20);
				requestState(GS_MENU);
			}
			switch (key)
			{
				case 15:
				case Canvas.KEY_NUM2:
					switch (state)
					{
						case GS_SOUND_QUERY:
							break;
						case GS_MENU:
							this.menu.keyPressed(15);
							if (screenId != 28 && screenId != 29)
							{
								return;
							}
							scoreMenu.keyPressed(15);
							break;
						case GS_GAME:
							if (pauseMenuOpen)
							{
								this.menu.keyPressed(15);
								break;
							}
							pendingKey = key;
							return;
						case GS_LANGUAGE:
							this.menu.keyPressed(15);
							break;
						default:
							return;
					}
					break;
				case 16:
				case 18:
				case Canvas.KEY_NUM4:
				case Canvas.KEY_NUM6:
					return;
				case 17:
				case Canvas.KEY_NUM8:
					switch (state)
					{
						case GS_SOUND_QUERY:
							break;
						case GS_MENU:
							this.menu.keyPressed(17);
							if (screenId != 28 && screenId != 29)
							{
								return;
							}
							scoreMenu.keyPressed(17);
							break;
						case GS_GAME:
							if (pauseMenuOpen)
							{
								this.menu.keyPressed(17);
								break;
							}
							pendingKey = key;
							return;
						case GS_LANGUAGE:
							this.menu.keyPressed(17);
							break;
						default:
							return;
					}
					break;
				case 19:
				case 21:
				case Canvas.KEY_NUM5:
					switch (state)
					{
						case GS_SOUND_QUERY:
							musicEnabled = true;
							requestState(GS_SPLASH);
							break;
						case GS_SPLASH:
							configureScreen(20);
							requestState(GS_MENU);
							break;
						case GS_MENU:
							switch (screenId)
							{
								case 20:
									switch (this.menu.selected)
									{
										case 0:
											configureScreen(21);
											screenId = 21;
											this.menu.setCursor(1);
											return;
										case 1:
											configureScreen(22);
											screenId = 22;
											return;
										case 2:
											configureScreen(33);
											screenId = 33;
											return;
										case 3:
											configureScreen(23);
											screenId = 23;
											return;
										case 4:
											configureScreen(24);
											screenId = 24;
											return;
										case 5:
											configureScreen(34);
											screenId = 34;
											return;
										default:
											return;
									}
								case 21:
									switch (this.menu.selected)
									{
										case 0:
											playLevel = 1;
											playMode = 0;
											requestState(GS_GAME);
											return;
										case 1:
											configureScreen(30);
											screenId = 30;
											return;
										case 2:
											configureScreen(31);
											screenId = 31;
											return;
										default:
											return;
									}
								case 22:
									if (this.menu.selected == 0)
									{
										configureScreen(28);
										screenId = 28;
										return;
									}
									if (this.menu.selected == 1)
									{
										configureScreen(29);
										screenId = 29;
										return;
									}
									break;
								case 23:
									switch (this.menu.selected)
									{
										case 0:
											configureScreen(27);
											screenId = 27;
											return;
										case 1:
											configureScreen(25);
											screenId = 25;
											return;
										case 2:
											configureScreen(26);
											screenId = 26;
											return;
										default:
											return;
									}
								case 30:
								case 31:
									if (this.menu.enabled[this.menu.selected])
									{
										playLevel = this.menu.selected + 1;
										playMode = screenId == 30 ? 1 : 2;
										requestState(GS_GAME);
									}
									break;
								case 33:
									switch (this.menu.selected)
									{
										case 0:
											configureScreen(35);
											screenId = 35;
											return;
										case 1:
											musicEnabled = !musicEnabled;
											if (musicEnabled)
											{
												playTrack(0);
											}
											else
											{
												stopMusic(true);
											}
											this.menu.setText(strings[6] + (musicEnabled ? " " + strings[63] : " " + strings[64]), 1);
											return;
										case 2:
											configureScreen(36);
											screenId = 36;
											return;
										default:
											return;
									}
								case 34:
									MainCanvas.finished = true;
									return;
								case 35:
									// reset all saved data in background
									loaderVisible = true;
									loaderFull = false;
									loaderProgress = 0;
									state = GS_LOADING;
									new Thread(new Runnable()
									{
										public final void run()
										{
											saveAll();
											writeDefaults();
											pauseLoad();
											state = GS_MENU;
										}
									}).start();
									configureScreen(33);
									screenId = 33;
									this.menu.setCursor(0);
									return;
								case 36:
									// Every language name is tested in turn, so the last match
									// wins.
									if (this.menu.getSelectedLabel().indexOf(languageNames[0]) != -1)
									{
										language = 1;
									}
									if (this.menu.getSelectedLabel().indexOf(languageNames[1]) != -1)
									{
										language = 2;
									}
									if (this.menu.getSelectedLabel().indexOf(languageNames[2]) != -1)
									{
										language = 3;
									}
									if (this.menu.getSelectedLabel().indexOf(languageNames[3]) != -1)
									{
										language = 4;
									}
									if (this.menu.getSelectedLabel().indexOf(languageNames[4]) != -1)
									{
										language = 5;
									}
									if (this.menu.getSelectedLabel().indexOf(languageNames[5]) != -1)
									{
										language = 6;
									}
									loadStrings();
									saveLanguage();
									configureScreen(33);
									this.menu.setCursor(2);
									screenId = 33;
									return;
								default:
									break;
							}
							break;
						case GS_GAME:
							if (pauseMenuOpen)
							{
								switch (this.menu.selected)
								{
									case 0:
										game.lastActionTime = System.currentTimeMillis();
										pauseMenuOpen = false;
										gamePaused = false;
										pendingKey = -1;
										return;
									case 1:
										// Restarts the current level with the stored mode and
										// level counter.
										game.startLevel(playMode, playLevel);
										game.lastActionTime = System.currentTimeMillis();
										pauseMenuOpen = false;
										gamePaused = false;
										pendingKey = -1;
										this.menu.setCursor(0);
										return;
									case 2:
										musicEnabled = !musicEnabled;
										if (musicEnabled)
										{
											playTrack(1);
										}
										else
										{
											stopMusic(true);
										}
										this.menu.setText(strings[6] + (musicEnabled ? " " + strings[63] : " " + strings[64]), 2);
										if (musicEnabled)
										{
											return;
										}
										break;
									case 3:
										configureScreen(20);
										requestState(GS_MENU);
										pauseMenuOpen = false;
										this.screenId = 20;
										break;
									default:
										break;
								}
								break;
							}
							// open the in-game menu
							if (key == 19 && !game.busy && game.playState != 7 && game.playState != 8 && !pauseMenuOpen)
							{
								pauseMenuOpen = true;
								gamePaused = true;
							}
							pendingKey = key;
							return;
						case GS_LANGUAGE:
							if (this.menu.getSelectedLabel().indexOf(languageNames[0]) != -1)
							{
								language = 1;
							}
							if (this.menu.getSelectedLabel().indexOf(languageNames[1]) != -1)
							{
								language = 2;
							}
							if (this.menu.getSelectedLabel().indexOf(languageNames[2]) != -1)
							{
								language = 3;
							}
							if (this.menu.getSelectedLabel().indexOf(languageNames[3]) != -1)
							{
								language = 4;
							}
							if (this.menu.getSelectedLabel().indexOf(languageNames[4]) != -1)
							{
								language = 5;
							}
							if (this.menu.getSelectedLabel().indexOf(languageNames[5]) != -1)
							{
								language = 6;
							}
							loadStrings();
							requestState(GS_SOUND_QUERY);
							break;
						default:
							return;
					}
					break;
				case 20:
					switch (state)
					{
						case GS_SOUND_QUERY:
							musicEnabled = false;
							requestState(GS_SPLASH);
							break;
						case GS_SPLASH:
							configureScreen(20);
							requestState(GS_MENU);
							break;
						case GS_MENU:
							// go back to the parent menu
							switch (this.screenId)
							{
								case 20:
									return;
								case 21:
									configureScreen(20);
									this.screenId = 20;
									break;
								case 22:
									configureScreen(20);
									this.menu.setCursor(1);
									this.screenId = 20;
									break;
								case 23:
									configureScreen(20);
									this.menu.setCursor(3);
									this.screenId = 20;
									break;
								case 24:
									configureScreen(20);
									this.menu.setCursor(4);
									this.screenId = 20;
									break;
								case 25:
									configureScreen(23);
									this.menu.setCursor(1);
									this.screenId = 23;
									break;
								case 26:
									configureScreen(23);
									this.menu.setCursor(2);
									this.screenId = 23;
									break;
								case 27:
									configureScreen(23);
									this.screenId = 23;
									break;
								case 28:
									configureScreen(22);
									this.screenId = 22;
									break;
								case 29:
									configureScreen(22);
									this.menu.setCursor(1);
									this.screenId = 22;
									break;
								case 30:
									configureScreen(21);
									this.menu.setCursor(1);
									this.screenId = 21;
									break;
								case 31:
									configureScreen(21);
									this.menu.setCursor(2);
									this.screenId = 21;
									break;
								case 33:
									configureScreen(20);
									this.menu.setCursor(2);
									this.screenId = 20;
									break;
								case 34:
									configureScreen(20);
									this.menu.setCursor(5);
									this.screenId = 20;
									break;
								case 35:
									configureScreen(33);
									this.menu.setCursor(0);
									this.screenId = 33;
									break;
								case 36:
									configureScreen(33);
									this.menu.setCursor(2);
									this.screenId = 33;
									break;
								default:
									break;
							}
							break;
						case GS_GAME:
							pendingKey = key;
							return;
						default:
							return;
					}
					break;
				case Canvas.KEY_NUM1:
					pendingKey = key;
					break;
				default:
					break;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException();
		}
	}

	/**
	 * Computes height and top of a menu so that it fits the screen.
	 * @return menu height and menu top
	 */
	private static int[] layoutMenu(int top, int charHeight, int gap, int align, int bottomGap, int minTop)
	{
		int menuHeight;
		int menuTopLocal;
		switch (align)
		{
			case 0:
			{
				// Align 0 needs room for 7 text rows plus the gap. If the space from top to the
				// bottom gap is too small, the menu is moved up while minTop allows, otherwise it
				// shrinks to the space between minTop and the bottom gap.
				int required = 7 * charHeight + gap;
				menuHeight = screenHeight - bottomGap - top;
				menuTopLocal = top;
				if (required > menuHeight)
				{
					if (screenHeight - bottomGap - minTop >= required)
					{
						menuTopLocal = screenHeight - bottomGap - required;
						break;
					}
					menuHeight = screenHeight - bottomGap - minTop;
					menuTopLocal = screenHeight - bottomGap - menuHeight;
				}
				break;
			}
			case 1:
			{
				int required;
				// Align 1 is a centred menu of 5 rows plus gap. Example: rows 12 px, gap 4 gives
				// 64 px; on a 160 px screen the top is 80 - 32 = 48.
				menuHeight = required = 5 * charHeight + gap;
				// start from middle of screen
				menuTopLocal = screenHeight / 2 - menuHeight / 2;
				// When centring leaves less than twice the bottom gap, the menu is moved above the
				// bottom gap, or cut to whole rows: (space - gap - row) / row full rows plus one
				// row and the gap.
				if (screenHeight - required < 2 * bottomGap)
				{
					if (screenHeight - bottomGap - minTop >= required)
					{
						menuTopLocal = screenHeight - bottomGap - required;
						break;
					}
					int fullRows = (screenHeight - bottomGap - minTop - gap - charHeight) / charHeight;
					menuHeight = fullRows * charHeight + gap + charHeight;
					menuTopLocal = screenHeight - bottomGap - menuHeight;
				}
				break;
			}
			default:
				throw new IllegalArgumentException("adjustMenu: wrong position");
		}
		return new int[] { menuHeight, menuTopLocal };
	}

	/**
	 * Loads data needed by the next state.
	 */
	private void load()
	{
		try
		{
			// previousState is the state the load started from, so cleanup depends on what is being
			// left; leaving the splash creates the Game and reads or initialises the store.
			switch (previousState)
			{
				case GS_SPLASH:
					loaderVisible = true;
					game = new Game(screenWidth, screenHeight);
					game.setBackground(bgSprite);
					loaderProgress++;
					backElements = Geometry.primaryElements();
					backCount = backElements.length;
					// On first run the store is filled with defaults first, so later loadRecord
					// calls find every offset.
					if (isFirstRun())
					{
						saveAll();
						writeDefaults();
					}
					else
					{
						loadRecords();
					}
					pauseLoad();
					break;
				case GS_MENU:
					stopMusic(true);
					break;
				case GS_GAME:
					stopMusic(true);
					break;
				default:
					break;
			}
			// Frees the previous state's objects before the next state allocates its resources.
			Runtime.getRuntime().gc();
			switch (nextState)
			{
				case GS_SPLASH:
					if (musicEnabled)
					{
						playTrack(0);
					}
					break;
				case GS_MENU:
					menu.setSize(screenWidth - 2 * marginX, bottom - marginY);
					configureScreen(screenId);
					menu.highlightColor = 0xFF9900;
					scoreMenu.highlightColor = 0xFF9900;
					if (musicEnabled && currTrack != 0)
					{
						playTrack(0);
					}
					break;
				case GS_GAME:
					loaderVisible = true;
					loaderProgress++;
					game.startLevel(playMode, this.playLevel);
					loaderProgress += 5;
					// setup menu for game mode
					menu.setSize(screenWidth - 2 * marginX, pauseMenuHeight);
					configureScreen(40);
					menu.highlightColor = 0xFF9900;
					loaderProgress += 2;
					gamePaused = false;
					pendingKey = -1;
					if (musicEnabled)
					{
						playTrack(1);
					}
					pauseLoad();
					break;
				// GS_NONE as target only occurs from the constructor's first request: it builds
				// sprites and menus that every later state uses, so configureScreen and paint must
				// not run before this finishes.
				case GS_NONE:
				{
					splashSprite = createSprite(0);
					splashSprite.setPosition(0, 0);
					bgSprite = createSprite(2);
					bgSprite.setPosition(0, 0);
					fontSprite = createSprite(3);
					loaderSprite = createSprite(4);
					// The bottom margin leaves one and a half icon heights for the soft key icons.
					bottomMargin = iconSprite.getHeight() + iconSprite.getHeight() / 2;
					int gap = font.getHeight() / 3;
					marginX = screenWidth / 12;
					marginY = screenHeight / 10;
					bottom = screenHeight - bottomMargin;
					int[] layout = layoutMenu(marginY, font.getHeight(), gap, 0, bottomMargin, 5);
					menuHeight = layout[0];
					// marginY is replaced by the computed menu top so the menu fits above the
					// icons.
					marginY = layout[1];
					menu = new Menu(screenWidth - 2 * marginX, menuHeight, 1, 2, null, true, Graphics.HCENTER, Graphics.HCENTER | Graphics.VCENTER);
					menu.setItemGap(gap, Graphics.TOP);
					int[] layout2 = layoutMenu(screenHeight / 2, font.getHeight(), gap, 1, bottomMargin, 5);
					pauseMenuHeight = layout2[0];
					pauseMenuTop = layout2[1];
					// The score column is narrower by two arrow widths so it lies inside the
					// arrows of the main menu.
					scoreMenu = new Menu(screenWidth - 2 * marginX - 2 * menu.arrowSprite.getWidth(), menuHeight, 1, 2, null, true, Graphics.HCENTER, Graphics.HCENTER | Graphics.VCENTER);
					scoreMenu.setItemGap(gap, Graphics.TOP);
					break;
				}
				default:
					break;
			}
			// set new state
			state = nextState;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Pause for loading.
	 */
	private void pauseLoad()
	{
		// 25 is the full loader: progressStep is the loader width divided by 25, so 25 *
		// progressStep covers the sprite (108 / 25 = 4, 25 * 4 = 100 of 108 px), and loaderFull
		// makes paint() draw the full width for the remaining pixels.
		loaderProgress = 25;
		loaderFull = true;
		try
		{
			// Holds the full loader on screen for a moment before the state switches.
			Thread.sleep(750L);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Requests a state change, done by the next update.
	 * @param number
	 *            next state
	 */
	public static void requestState(int number)
	{
		// A state change is deferred: update() sees restartPending on its next call and starts the
		// worker, which sets state to GS_LOADING and later to requestedState. Calling this twice
		// before update() runs keeps only the last number.
		restartPending = true;
		requestedState = number;
	}

	/**
	 * Starts the thread loading the data of the requested state.
	 */
	private void startWorker()
	{
		imageLoads = 0;
		loaderProgress = 0;
		loaderFull = false;
		// previousState keeps the state the load started from, so load() knows what to prepare on
		// leaving it; nextState is what load() switches to at its end.
		previousState = state;
		state = GS_LOADING;
		nextState = requestedState;
		// A new worker thread is started on every request; the previous one is not joined, so two
		// requests in quick succession can run load() concurrently.
		worker = new Thread(this);
		worker.start();
	}

	/**
	 * Entry point for data preparing thread.
	 */
	public final void run()
	{
		// load() sets state to nextState as its last step, so paint() keeps drawing the loader
		// until all data for the next state is ready.
		load();
		worker = null;
		loaderVisible = false;
	}

	/**
	 * Splits <code>s</code> to <code>Vector</code> separated by "splitCh".
	 * @param s
	 * @param splitCh
	 * @return result
	 */
	public static Vector split(String s, String splitCh)
	{
		Vector result = new Vector();
		int startIndex = 0;
		int endIndex = s.indexOf(splitCh);
		// A string without the separator returns an empty Vector, and text after the last
		// separator is taken as a final element because endIndex is set to the end. startIndex
		// advances by one, so only single-character separators split correctly.
		while (endIndex >= 0 && startIndex < s.length())
		{
			// add the substring to the vector
			result.addElement(s.substring(startIndex, endIndex));
			startIndex = endIndex + 1;
			endIndex = s.indexOf(splitCh, startIndex);
			if (endIndex == -1)
			{
				endIndex = s.length();
			}
		}
		return result;
	}

	/**
	 * Replaces the first occurrence of <code>toReplace</code> with <code>replaceString</code> in <code>strings</code>.
	 * @param strings
	 *            where toReplace is sought
	 * @param toReplace
	 *            string to be replaced
	 * @param replaceString
	 *            replacement string
	 * @return strings with replaced part
	 */
	private static String replace(String strings, String toReplace, String replaceString)
	{
		// Only the first occurrence is replaced; without a match the text is returned unchanged.
		int idx = strings.indexOf(toReplace);
		StringBuffer result = new StringBuffer(strings);
		if (idx != -1)
		{
			result.delete(idx, idx + toReplace.length());
			result.insert(idx, replaceString);
		}
		return result.toString();
	}

	/**
	 * Saves string value at the given record. Record index is offset + 1.
	 * @param what
	 *            data to save
	 * @param offset
	 *            record offset
	 */
	private static void saveRecord(String what, int offset)
	{
		RecordStore store = null;
		try
		{
			// open RMS
			store = RecordStore.openRecordStore("hanoi_data", true);
			// Records are addressed as offset + 1 because RMS record ids start at 1. When the
			// store has fewer records, addRecord appends one at the next id, which only matches
			// offset + 1 if offsets are written in order from 0 without gaps, as saveAll() does.
			int assigned = store.getNumRecords();
			byte[] data = what.getBytes();
			if (offset + 1 > assigned)
			{
				store.addRecord(data, 0, data.length);
			}
			else
			{
				store.setRecord(offset + 1, data, 0, data.length);
			}
			store.closeRecordStore();
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
			if (store != null)
			{
				try
				{
					// close RMS
					store.closeRecordStore();
				}
				catch (RecordStoreException e1)
				{
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * Loads string data from the given record.
	 * @param offset
	 *            record offset
	 * @return string from requested record or null if data is not found
	 */
	private static String loadRecord(int offset)
	{
		String what = null;
		try
		{
			// open RMS
			RecordStore store = RecordStore.openRecordStore("hanoi_data", true);
			// Missing records yield null rather than an exception; callers such as isFirstRun rely
			// on this.
			if (offset + 1 <= store.getNumRecords())
			{
				byte[] data = store.getRecord(offset + 1);
				if (data != null)
				{
					what = new String(data);
				}
			}
			// close RMS
			store.closeRecordStore();
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
		}
		return what;
	}

	/**
	 * Loads int value from the given record.
	 * @return data from requested record or 0 if data is not found
	 */
	private static int loadIntRecord(int offset)
	{
		String what = loadRecord(offset);
		if (what == null)
		{
			// not found
			return 0;
		}
		try
		{
			// Any non-numeric or null content reads as 0, so a damaged level or language record
			// falls back to 0 instead of failing the load.
			return Integer.parseInt(what);
		}
		catch (NumberFormatException e)
		{
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Checks whether is first run.
	 * @return result
	 */
	private static boolean isFirstRun()
	{
		// check if no records
		return loadRecord(0) == null;
	}

	/**
	 * Builds the absolute resource path.
	 * @return resource path
	 */
	public static String resourcePath(String res)
	{
		return "/" + res;
	}

	/**
	 * Plays the given music track.
	 * @param track
	 *            track index, -1 for the current one
	 */
	public static void playTrack(int track)
	{
		if (track == -1)
		{
			track = currTrack;
		}
		// currTrack is stored even when music is off, so enabling music later with -1 resumes the
		// right track.
		currTrack = track;
		if (musicEnabled)
		{
			// stop previous
			stopMusic(true);
			try
			{
				// MIDS is a String array, so its class is used only to reach getResourceAsStream
				// with an absolute path.
				InputStream in = MIDS.getClass().getResourceAsStream("/" + MIDS[track]);
				player = Manager.createPlayer(in, "audio/midi");
				player.realize();
				player.prefetch();
				player.addPlayerListener(instance);
				VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
				vc.setLevel(volume);
				player.start();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Callback from player on state change. Restarts the track at its end.
	 * @param player
	 * @param event
	 * @param data
	 */
	public final void playerUpdate(Player player, String event, Object data)
	{
		try
		{
			// A STOPPED event neither restarts the track nor clears stopEvents.
			if (event == PlayerListener.STOPPED)
			{
				return;
			}
			// At the end of a track it is replayed, unless stopMusic(true) marked the stop as
			// intended; the flag is cleared after one event.
			if (event == PlayerListener.END_OF_MEDIA && !stopEvents)
			{
				stopMusic(false);
				// Short pause so the closed player is released before a new one is created.
				Thread.sleep(50L);
				playTrack(-1);
			}
			stopEvents = false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Stops the music.
	 * @param event
	 *            if set, the end of media of the stopped player does not restart the track
	 */
	public static void stopMusic(boolean event)
	{
		// The flag is read by playerUpdate on the next event, so it must be set before the player
		// is stopped.
		stopEvents = event;
		try
		{
			if (player != null)
			{
				player.stop();
				player.close();
				player = null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Creates sprite of the given index with the reference pixel in its centre.
	 */
	public static Sprite createSprite(int index)
	{
		Sprite sprite = new Sprite(ImageCache.getImage(spriteNames[index]), spriteSizes[index][0], spriteSizes[index][1]);
		sprite.setRefPixelPosition(sprite.getWidth() / 2, sprite.getHeight() / 2);
		return sprite;
	}

	/**
	 * Fills the menu with the content of the given screen.
	 */
	private void configureScreen(int screenIdentification)
	{
		switch (screenIdentification)
		{
			case 20:
				menu.setOptions(new String[] { strings[3], strings[4], strings[54], strings[8], strings[9], strings[10] }, Graphics.HCENTER);
				menuLabels[0] = strings[19];
				break;
			case 21:
				menu.setOptions(new String[] { strings[11], strings[12], strings[13] }, Graphics.HCENTER);
				menuLabels[0] = strings[3];
				break;
			case 22:
				menu.setOptions(new String[] { strings[12], strings[13] }, Graphics.HCENTER);
				menuLabels[0] = strings[4];
				break;
			case 23:
				menu.setOptions(new String[] { strings[14], strings[12], strings[13] }, Graphics.HCENTER);
				menuLabels[0] = strings[8];
				break;
			case 24:
				menu.setLines(new String[] { strings[46] }, Graphics.LEFT);
				menuLabels[0] = strings[9];
				break;
			case 25:
				menu.setLines(new String[] { strings[47] }, Graphics.LEFT);
				menuLabels[0] = strings[8];
				break;
			case 26:
				menu.setLines(new String[] { strings[49] }, Graphics.LEFT);
				menuLabels[0] = strings[8];
				break;
			case 27:
				menu.setLines(new String[] { strings[48] }, Graphics.LEFT);
				menuLabels[0] = strings[14];
				break;
			case 28:
			case 29:
			{
				// records table: names with dot leaders in the menu, values in the second menu
				StringBuffer values = new StringBuffer();
				StringBuffer names = new StringBuffer();
				int mode = screenIdentification == 28 ? 1 : 2;
				for (int i = 0; i < 6; i++)
				{
					String name = game.getScoreName(mode, i);
					String value = String.valueOf(game.getScoreValue(mode, i));
					// A table of fewer visible rows than 6 scrolls, so the arrow width is taken
					// off the line.
					boolean scrolls = menu.getVisibleItemsCount() < 6;
					int lineWidth = menu.width;
					if (scrolls)
					{
						lineWidth -= menu.arrowSprite.getWidth();
					}
					String dots = "";
					int nameWidth = font.stringWidth(name);
					int valueWidth = font.stringWidth(value);
					int dotWidth = font.stringWidth(".");
					// Dots fill the space between rank, name and value, less 2 as slack; a
					// negative count adds no dots.
					int dotCount = (lineWidth - font.stringWidth(String.valueOf(i + 1) + ". \n") - nameWidth - valueWidth) / dotWidth;
					dotCount -= 2;
					for (int j = 0; j < dotCount; j++)
					{
						dots = dots + ".";
					}
					names.append(i + 1).append(". ").append(name).append(dots).append("\n");
					values.append(value).append("\n");
				}
				menu.setLines(new String[] { names.toString() }, Graphics.LEFT);
				menu.setSize(screenWidth - 2 * marginX, bottom - marginY);
				menuLabels[0] = strings[4];
				menu.titles = menuLabels;
				scoreMenu.titles = menuLabels;
				scoreMenu.setLines(new String[] { values.toString() }, Graphics.RIGHT);
				scoreMenu.setSize(screenWidth - 2 * marginX, bottom - marginY);
				scoreMenu.setLines(new String[] { values.toString() }, Graphics.RIGHT);
				return;
			}
			case 30:
			case 31:
			{
				String[] items = new String[6];
				for (int i = 0; i < 6; i++)
				{
					items[i] = strings[15] + (i + 1);
				}
				menu.setOptions(items, Graphics.HCENTER);
				// disable levels not reached yet
				for (int level = game.getUnlockedLevels(screenIdentification == 30 ? 1 : 2); level < 6; level++)
				{
					menu.disableItem(level);
				}
				menuLabels[0] = screenIdentification == 30 ? strings[12] : strings[13];
				break;
			}
			case 33:
				menu.setOptions(new String[] { strings[5], strings[6], strings[83] }, Graphics.HCENTER);
				menu.setText(strings[6] + (musicEnabled ? " " + strings[63] : " " + strings[64]), 1);
				menuLabels[0] = strings[54];
				break;
			case 34:
				questionLines = Menu.wrapText(strings[60], screenWidth - 2 * marginX, TEXTMODE_FONT, font, null);
				return;
			case 35:
				questionLines = Menu.wrapText(strings[61], screenWidth - 2 * marginX, TEXTMODE_FONT, font, null);
				return;
			case 36:
				menu.setOptions(new String[] { languageNames[0], languageNames[2] }, Graphics.HCENTER);
				menuLabels[0] = languageLabel;
				break;
			case 40:
				menu.setOptions(new String[] { strings[16], strings[18], strings[6], strings[19] }, Graphics.HCENTER);
				menu.setText(strings[6] + (musicEnabled ? " " + strings[63] : " " + strings[64]), 2);
				menuLabels[0] = strings[58];
				break;
			default:
				return;
		}
		// Menus that return early keep their previous title labels.
		menu.titles = menuLabels;
	}
}
