import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * List drawn in an area of a given size: title lines, a gap, then a body of rows. The body holds
 * either options, one a row with a highlighted selection, or wrapped text scrolled by rows.
 */
public final class Menu
{
	/** Title lines, one row each at the top. */
	public String[]			titles;
	public int				width;
	public int				height;
	public int				cellHeight;
	/** Pixels between the title and the body. */
	public int				gap;
	public int				selected;
	public boolean[]		enabled;
	public int				highlightColor = 0xFF9900;
	/** Colour of the body text; -1 is white. */
	public int				textColor = -1;
	/** Scroll arrow: frame 0 points up, frame 1 down. */
	public Sprite			arrowSprite;
	/** Rows of the body: options or wrapped text lines. */
	private String[]		rows = new String[0];
	/** Set when the rows are text lines rather than options. */
	private boolean			textRows;
	/** First visible row. */
	private int				top;
	private int				anchor;
	/** Vertical anchor of the text in its row: Graphics.TOP, or VCENTER to centre it. */
	private int				textAnchor;
	/** Whether up on the first option goes to the last and down on the last to the first. */
	private boolean			loop;

	public Menu(int width, int height, int titleLines, int gap, String[] titles, boolean loop, int anchor, int textAnchor)
	{
		// Without titles, titleLines empty rows are kept; their null entries are not drawn.
		this.titles = titles == null ? new String[titleLines] : titles;
		this.gap = gap;
		this.loop = loop;
		this.anchor = anchor;
		this.textAnchor = textAnchor;
		cellHeight = GameScreen.font.getHeight();
		arrowSprite = GameScreen.createSprite(30);
		setSize(width, height);
	}

	public void setItemGap(int gap, int textAnchor)
	{
		this.gap = gap;
		this.textAnchor = textAnchor;
	}

	/**
	 * Sets the size of the area; the place is given to paint.
	 */
	public void setSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	public int getVisibleItemsCount()
	{
		// Rows that fit under the titles and the gap: height 200, rows 20 high, two titles and a
		// gap of 10 leave (200 - 40 - 10) / 20 = 7.
		return (height - cellHeight * titles.length - gap) / cellHeight;
	}

	public void setOptions(String[] options, int anchor)
	{
		rows = options;
		// Every option starts enabled. setCursor(0) then selects the first option and scrolls it
		// into view.
		enabled = new boolean[options.length];
		for (int i = 0; i < options.length; i++)
		{
			enabled[i] = true;
		}
		textRows = false;
		this.anchor = anchor;
		setCursor(0);
	}

	/**
	 * Shows text, split at '\n' and wrapped to the width; while it does not fit, the scroll
	 * arrows take their width off the lines.
	 */
	public void setLines(String[] lines, int anchor)
	{
		rows = wrapLines(lines, width);
		// Only text that overflows is wrapped again, narrower, to leave a column for the arrows.
		if (rows.length > getVisibleItemsCount())
		{
			rows = wrapLines(lines, width - arrowSprite.getWidth());
		}
		textRows = true;
		this.anchor = anchor;
		// New text starts at its first line.
		top = 0;
	}

	private static String[] wrapLines(String[] lines, int lineWidth)
	{
		Vector all = new Vector();
		for (int i = 0; i < lines.length; i++)
		{
			String[] wrapped = wrapText(lines[i], lineWidth, GameScreen.TEXTMODE_FONT, GameScreen.font, null);
			for (int j = 0; j < wrapped.length; j++)
			{
				all.addElement(wrapped[j]);
			}
		}
		String[] result = new String[all.size()];
		all.copyInto(result);
		return result;
	}

	public void setText(String text, int index)
	{
		rows[index] = text;
	}

	public void disableItem(int index)
	{
		enabled[index] = false;
	}

	public void setCursor(int index)
	{
		selected = index;
		int visible = getVisibleItemsCount();
		// Scrolls just enough to keep the selection among the visible rows.
		if (selected < top)
		{
			top = selected;
		}
		else if (selected >= top + visible)
		{
			top = selected - visible + 1;
		}
	}

	public String getSelectedLabel()
	{
		return rows[selected];
	}

	/**
	 * Up (15) and down (17) move to the previous or next enabled option, or scroll the text by a
	 * row within its ends.
	 */
	public void keyPressed(int key)
	{
		int step = key == 15 ? -1 : key == 17 ? 1 : 0;
		if (step == 0)
		{
			return;
		}
		if (textRows)
		{
			int next = top + step;
			// Scrolling stops at either end. Text that fits, where the bound falls below 0, never
			// scrolls.
			if (next >= 0 && next <= rows.length - getVisibleItemsCount())
			{
				top = next;
			}
			return;
		}
		int next = selected;
		// At most one pass over the options; if no other option is enabled, the selection stays.
		for (int i = 0; i < rows.length; i++)
		{
			next += step;
			if (next < 0 || next >= rows.length)
			{
				// Without looping, the selection stays on the first or last enabled option.
				if (!loop)
				{
					return;
				}
				// Adding the length first keeps the index non-negative when stepping back from 0.
				next = (next + rows.length) % rows.length;
			}
			if (enabled[next])
			{
				setCursor(next);
				return;
			}
		}
	}

	public void paint(Graphics g, int x, int y)
	{
		Font font = GameScreen.font;
		g.setFont(font);
		// VCENTER centres the font in taller rows; with cellHeight at the font height the offset
		// is 0.
		int textOffset = (textAnchor & Graphics.VCENTER) != 0 ? (cellHeight - font.getHeight()) / 2 : 0;
		g.setColor(0x000000);
		for (int i = 0; i < titles.length; i++)
		{
			if (titles[i] != null)
			{
				g.drawString(titles[i], x + width / 2, y + i * cellHeight + textOffset, Graphics.TOP | Graphics.HCENTER);
			}
		}
		int bodyY = y + cellHeight * titles.length + gap + 2;
		int visible = getVisibleItemsCount();
		boolean scrolls = rows.length > visible;
		// When the body scrolls, the arrows take a column to the right of the rows.
		int rowWidth = scrolls ? width - arrowSprite.getWidth() : width;
		// LEFT and RIGHT anchor at the row's edges; anything else anchors at its centre.
		int textX = anchor == Graphics.LEFT ? x : anchor == Graphics.RIGHT ? x + rowWidth : x + rowWidth / 2;
		for (int i = top; i < rows.length && i < top + visible; i++)
		{
			int rowY = bodyY + (i - top) * cellHeight;
			if (!textRows && i == selected)
			{
				g.setColor(highlightColor);
				g.fillRect(x, rowY, rowWidth, cellHeight);
			}
			// Disabled options are grey; text rows and enabled options use textColor.
			g.setColor(!textRows && !enabled[i] ? 0x808080 : textColor);
			g.drawString(rows[i], textX, rowY + textOffset, Graphics.TOP | anchor);
		}
		// The up arrow shows only when rows are hidden above, and the down arrow only when rows
		// are hidden below.
		if (top > 0)
		{
			arrowSprite.setFrame(0);
			arrowSprite.setPosition(x + rowWidth, bodyY);
			arrowSprite.paint(g);
		}
		if (top + visible < rows.length)
		{
			arrowSprite.setFrame(1);
			arrowSprite.setPosition(x + rowWidth, bodyY + visible * cellHeight - arrowSprite.getHeight());
			arrowSprite.paint(g);
		}
	}

	/**
	 * Breaks text into lines no wider than width: at each '\n' and between words; a word wider
	 * than the width is cut. Widths are measured with the font in TEXTMODE_FONT, and with the
	 * sprite font, each glyph its width plus 1 px, in TEXTMODE_SPRITE.
	 */
	public static String[] wrapText(String text, int width, int textMode, Font font, Sprite fontSprite)
	{
		Vector lines = new Vector();
		int start = 0;
		// Each pass handles one paragraph. A trailing '\n' adds no empty line, empty text gives no
		// lines, and "a\n\nb" gives "a", "" and "b".
		while (start < text.length())
		{
			int end = text.indexOf('\n', start);
			if (end == -1)
			{
				end = text.length();
			}
			String line = "";
			int pos = start;
			while (pos < end)
			{
				int wordEnd = text.indexOf(' ', pos);
				// A space after the paragraph's end belongs to the next paragraph.
				if (wordEnd == -1 || wordEnd > end)
				{
					wordEnd = end;
				}
				String word = text.substring(pos, wordEnd);
				// Skips the space; consecutive spaces give empty words.
				pos = wordEnd + 1;
				String joined = line.length() == 0 ? word : line + " " + word;
				if (textWidth(joined, textMode, font, fontSprite) <= width)
				{
					line = joined;
					continue;
				}
				// The line is flushed only when it holds something, so a first word that is too
				// wide leaves no blank line.
				if (line.length() > 0)
				{
					lines.addElement(line);
				}
				// a word wider than the line is cut where it overflows
				while (word.length() > 1 && textWidth(word, textMode, font, fontSprite) > width)
				{
					int cut = word.length() - 1;
					// cut never goes under 1, so each pass takes at least one character even if a
					// single glyph is wider than the line.
					while (cut > 1 && textWidth(word.substring(0, cut), textMode, font, fontSprite) > width)
					{
						cut--;
					}
					lines.addElement(word.substring(0, cut));
					word = word.substring(cut);
				}
				// The rest of the word starts the next line.
				line = word;
			}
			lines.addElement(line);
			start = end + 1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	private static int textWidth(String text, int textMode, Font font, Sprite fontSprite)
	{
		if (textMode == GameScreen.TEXTMODE_SPRITE)
		{
			// In sprite mode, glyphs 7 px wide take 8 px each, so "abc" measures 24.
			return text.length() * (fontSprite.getWidth() + 1);
		}
		return font.stringWidth(text);
	}
}
