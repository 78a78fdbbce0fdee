import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * The puzzle: three posts, rings of sizes 1 to 8, a smaller ring only on a larger one. Mode 0 is
 * the tutorial, modes 1 (moves count) and 2 (time counts) have six levels each; level L has L + 2
 * rings to be moved from the left post to the right one.
 */
public final class Game
{
	/** Pixels a flying ring moves per update. */
	private static final int		FLIGHT_STEP = 6;

	/** Mode of the running level: 0 tutorial, 1 moves, 2 time. */
	public int						mode;
	/** Set when the level is over and GameScreen may go on. */
	public boolean					levelDone;
	/** Set while a ring flies. */
	public boolean					busy;
	/** 0 playing, 1 a ring is lifted, 7 level result, 8 name entry. */
	public int						playState;
	/** Clock mark of the last update. */
	public long						lastActionTime;

	private int						width;
	private int						height;
	private Sprite					background;
	private BackgroundElement[]		back;
	private EntityStack[]			posts;
	private int						cursor;
	private Ring					lifted;
	/** Post the lifted ring came from. */
	private int						source;
	private int						flightTarget;
	private int						flightLeft;
	/** Updates until the blinking cursor post is raised again. */
	private int						blinkTicks;
	private int						level;
	private int						rings;
	private int						moves;
	private long					elapsed;
	private int						score;
	/** Mode, last solved level and score total of the current run. */
	private int						runMode = -1;
	private int						solvedLevel;
	private int						runTotal;
	private char[]					name;
	private int						namePos;
	private Sprite					fromArrow;
	private Sprite					toArrow;
	private Sprite					nameArrow;
	/** Per mode (index 1 and 2): unlocked levels, level records, score table. */
	private int[]					unlocked = new int[3];
	private int[][]					records = new int[3][6];
	private String[][]				scoreNames = new String[3][6];
	private int[][]					scoreValues = new int[3][6];

	public Game(int width, int height)
	{
		this.width = width;
		this.height = height;
		// The bases sit above the soft key icons, low enough for the rings' lower halves.
		int base = height - GameScreen.iconSprite.getHeight() - 10;
		posts = new EntityStack[3];
		for (int i = 0; i < 3; i++)
		{
			// Posts stand at the centres of the screen's thirds, so a width of 240 gives x = 40,
			// 120 and 200.
			posts[i] = new EntityStack(i, width * (2 * i + 1) / 6, base);
		}
		back = Geometry.secondaryElements();
		fromArrow = GameScreen.createSprite(23);
		toArrow = GameScreen.createSprite(27);
		nameArrow = GameScreen.createSprite(19);
	}

	public void setBackground(Sprite background)
	{
		this.background = background;
	}

	public void setLevel(int unlockedLevels, int mode)
	{
		unlocked[mode] = unlockedLevels;
	}

	public String getLevel(int mode)
	{
		return String.valueOf(unlocked[mode]);
	}

	public int getUnlockedLevels(int mode)
	{
		return unlocked[mode];
	}

	/**
	 * @param record
	 *            the six levels' best scores, "a|b|c|d|e|f"
	 */
	public void setRecord(String record, int mode)
	{
		Vector values = GameScreen.split(record, "|");
		for (int i = 0; i < 6; i++)
		{
			records[mode][i] = Integer.parseInt((String) values.elementAt(i));
		}
	}

	public String getRecord(int mode)
	{
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < 6; i++)
		{
			buf.append(i == 0 ? "" : "|").append(records[mode][i]);
		}
		return buf.toString();
	}

	/**
	 * @param scores
	 *            six name|score pairs, best first
	 */
	public void setScores(String scores, int mode)
	{
		Vector values = GameScreen.split(scores, "|");
		for (int i = 0; i < 6; i++)
		{
			scoreNames[mode][i] = (String) values.elementAt(2 * i);
			scoreValues[mode][i] = Integer.parseInt((String) values.elementAt(2 * i + 1));
		}
	}

	public String getScores(int mode)
	{
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < 6; i++)
		{
			buf.append(i == 0 ? "" : "|").append(scoreNames[mode][i]).append('|').append(scoreValues[mode][i]);
		}
		return buf.toString();
	}

	public String getScoreName(int mode, int i)
	{
		return scoreNames[mode][i];
	}

	public int getScoreValue(int mode, int i)
	{
		return scoreValues[mode][i];
	}

	/**
	 * Starts or restarts a level; mode 0, the tutorial, plays level 1. The level after the one just
	 * solved in the same mode goes on with the run, any other starts a new run.
	 */
	public void startLevel(int mode, int level)
	{
		if (mode == 0)
		{
			level = 1;
		}
		// A new run begins unless this is the level after the last one solved in the same mode. A
		// new run sets solvedLevel to level - 1, so restarting an unsolved level keeps the run
		// total.
		if (mode != runMode || level != solvedLevel + 1)
		{
			runMode = mode;
			solvedLevel = level - 1;
			runTotal = 0;
		}
		this.mode = mode;
		this.level = level;
		// Levels 1 to 6 give 3 to 8 rings.
		rings = level + 2;
		for (int i = 0; i < 3; i++)
		{
			posts[i].clear();
		}
		// The largest ring goes in first, so the smallest ends on top of post 0.
		for (int size = rings; size > 0; size--)
		{
			posts[0].push(new Ring(size));
		}
		lifted = null;
		moves = 0;
		elapsed = 0;
		score = 0;
		blinkTicks = 0;
		levelDone = false;
		busy = false;
		playState = 0;
		cursor = 0;
		posts[0].setRaising(0);
		// Resetting the clock mark keeps the time before the level out of elapsed.
		lastActionTime = System.currentTimeMillis();
	}

	public void update()
	{
		long now = System.currentTimeMillis();
		// The clock stops on the result and during name entry. From then on the shown time and the
		// mode 2 score no longer change.
		if (playState < 7)
		{
			elapsed += now - lastActionTime;
		}
		lastActionTime = now;
		for (int i = 0; i < back.length; i++)
		{
			back[i].update();
		}
		for (int i = 0; i < 3; i++)
		{
			posts[i].update();
		}
		if (blinkTicks > 0 && --blinkTicks == 0)
		{
			posts[cursor].setRaising(0);
		}
		// Once the level is over, keys are left to GameScreen and no ring moves.
		if (levelDone)
		{
			return;
		}
		// Keys are ignored while a ring flies, so a flight cannot be interrupted.
		if (busy)
		{
			fly();
			return;
		}
		int key = GameScreen.pendingKey;
		// Each action has two keys: a code from GameScreen and the matching number key.
		boolean fire = key == 21 || key == Canvas.KEY_NUM5;
		boolean up = key == 15 || key == Canvas.KEY_NUM2;
		boolean down = key == 17 || key == Canvas.KEY_NUM8;
		switch (playState)
		{
			case 7:
				if (fire || key == 19)
				{
					// Name entry only follows the last level of modes 1 and 2, and only when the
					// run total beats the lowest table entry; a tie does not. This also keeps the
					// search in enterScore within the table.
					if (mode != 0 && level == 6 && runTotal > scoreValues[mode][5])
					{
						name = new char[] { 'A', 'A', 'A' };
						namePos = 0;
						playState = 8;
						break;
					}
					levelDone = true;
				}
				break;
			case 8:
				if (up || down)
				{
					// Adding 25 is one step back modulo 26, so down on 'A' gives 'Z' and up on 'Z'
					// gives 'A'.
					name[namePos] = (char) ('A' + (name[namePos] - 'A' + (up ? 1 : 25)) % 26);
				}
				else if (fire && ++namePos == 3)
				{
					enterScore();
					levelDone = true;
				}
				break;
			default:
				if (up || down)
				{
					// The old post is lowered before the new one is raised, so only the cursor
					// post stands raised.
					posts[cursor].startLower(0);
					// Up adds 2 and down adds 1, modulo 3. Up therefore moves left and down moves
					// right, wrapping, so up on post 0 goes to post 2.
					cursor = (cursor + (up ? 2 : 1)) % 3;
					posts[cursor].setRaising(0);
					if (lifted != null)
					{
						// The lifted ring follows the cursor, 4 px above the post's top.
						lifted.setPosition(posts[cursor].x, posts[cursor].topY - 4);
					}
				}
				else if (fire && lifted == null)
				{
					if (posts[cursor].isNotEmpty())
					{
						// The ring leaves the post at once and is counted on no post until it
						// lands.
						lifted = posts[cursor].pop();
						source = cursor;
						lifted.setPosition(posts[cursor].x, posts[cursor].topY - 4);
						playState = 1;
					}
					else
					{
						// Lifting from an empty post is refused with a blink.
						blink();
					}
				}
				else if (fire)
				{
					// canPush decides whether the lifted ring may go here; on refusal the ring
					// stays lifted.
					if (posts[cursor].canPush(lifted))
					{
						startFlight(cursor);
					}
					else
					{
						blink();
					}
				}
				else if (key == 20 && lifted != null)
				{
					// Key 20 sends the lifted ring back to the post it came from.
					startFlight(source);
				}
				break;
		}
	}

	private void blink()
	{
		posts[cursor].startAnimation(0);
		// the blink ends with the post lowered; the cursor post is raised again after it
		blinkTicks = 14;
	}

	private void startFlight(int target)
	{
		int x = posts[target].x;
		int y = posts[target].nextRingY();
		Geometry.setLine(lifted.x, lifted.y, x, y);
		// flightLeft is the larger of the two distances, so the ring moves at most 6 px along the
		// longer axis each update. 80 px across and 30 up take 14 updates.
		flightLeft = Math.max(Math.abs(x - lifted.x), Math.abs(y - lifted.y));
		flightTarget = target;
		busy = true;
	}

	private void fly()
	{
		// The last step takes only what is left, so the ring lands exactly on its place.
		int steps = Math.min(FLIGHT_STEP, flightLeft);
		int[] point = Geometry.stepLine(steps);
		lifted.setPosition(point[0], point[1]);
		flightLeft -= steps;
		if (flightLeft > 0)
		{
			return;
		}
		posts[flightTarget].push(lifted);
		lifted.startAnimation();
		// Putting a ring back where it was lifted, by key 20 or by fire on the same post, costs no
		// move.
		if (flightTarget != source)
		{
			moves++;
		}
		lifted = null;
		busy = false;
		playState = 0;
		// Only the right post wins; all rings on the middle post do not.
		if (posts[2].size() == rings)
		{
			solved();
		}
	}

	/**
	 * Shows the result; in modes 1 and 2 scores the level, keeps the record if beaten, unlocks the
	 * next level and adds to the run total.
	 */
	private void solved()
	{
		playState = 7;
		if (mode == 0)
		{
			return;
		}
		// The least number of moves for n rings is 2^n - 1: 7 for 3 rings, 255 for 8.
		int best = (1 << rings) - 1;
		int made = mode == 1 ? moves : (int) (elapsed / 1000);
		// Matching the least moves or seconds gives 1000 per level number, and more gives
		// proportionally less. Level 1 in 9 moves scores 7000 / 9 = 777. The divisor is at least
		// 7, so a time under one second cannot divide by zero. The largest product, 1000 * 6 * 255
		// = 1,530,000, fits an int.
		score = 1000 * level * best / Math.max(best, made);
		if (score > records[mode][level - 1])
		{
			records[mode][level - 1] = score;
		}
		// Solving unlocks the next level, never beyond 6, and never locks a level already open.
		unlocked[mode] = Math.max(unlocked[mode], Math.min(level + 1, 6));
		runTotal += score;
		solvedLevel = level;
	}

	/**
	 * Puts the run total and the entered name in the mode's table, in place of the first lower
	 * score; the last entry drops out.
	 */
	private void enterScore()
	{
		int place = 0;
		// The loop stops inside the table only because update comes here only when runTotal beats
		// the last entry. An equal total goes below the entries it ties.
		while (scoreValues[mode][place] >= runTotal)
		{
			place++;
		}
		// Copying from the bottom up moves each entry before it is overwritten; the old last entry
		// is lost.
		for (int i = 5; i > place; i--)
		{
			scoreNames[mode][i] = scoreNames[mode][i - 1];
			scoreValues[mode][i] = scoreValues[mode][i - 1];
		}
		scoreNames[mode][place] = new String(name);
		scoreValues[mode][place] = runTotal;
	}

	/**
	 * Next move {from, to} of the shortest way to bring rings 1..size onto the target post, or
	 * null when they are there. A lifted ring counts as still on its post.
	 */
	private int[] nextMove(int size, int target)
	{
		if (size == 0)
		{
			return null;
		}
		int post = 0;
		// Finds the post that holds the ring of this size. Only posts 0 and 1 are checked;
		// otherwise the ring is on post 2.
		while (post < 2 && !(lifted != null && lifted.size == size ? source == post : posts[post].containsSize(size)))
		{
			post++;
		}
		if (post == target)
		{
			// This ring is already in place, so only the smaller rings still have to reach the
			// target.
			return nextMove(size - 1, target);
		}
		// Otherwise the smaller rings must first gather on the third post, 3 - post - target since
		// 0 + 1 + 2 = 3. Once they are there, this ring moves. From post 0 to post 2, the third
		// post is 1.
		int[] move = nextMove(size - 1, 3 - post - target);
		return move != null ? move : new int[] { post, target };
	}

	public void paint(Graphics g)
	{
		Font font = GameScreen.font;
		int lineHeight = font.getHeight();
		background.paint(g);
		for (int i = 0; i < back.length; i++)
		{
			back[i].paint(g);
		}
		for (int i = 0; i < 3; i++)
		{
			posts[i].render(g);
		}
		if (lifted != null)
		{
			// The lifted ring is drawn after the posts so it shows over them.
			lifted.paintUpper(g);
			lifted.paint(g);
		}
		g.setFont(font);
		g.setColor(0xFFFFFF);
		String[] strings = GameScreen.strings;
		if (mode == 0)
		{
			if (playState < 7)
			{
				int[] move = nextMove(rings, 2);
				String[] hint = Menu.wrapText(strings[lifted == null ? 23 : 24], width - 4, GameScreen.TEXTMODE_FONT, font, null);
				for (int i = 0; i < hint.length; i++)
				{
					g.drawString(hint[i], width / 2, 1 + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
				}
				if (lifted == null)
				{
					paintArrow(g, fromArrow, move[0]);
					paintArrow(g, toArrow, move[1]);
				}
				else
				{
					// a ring that is not the one to move goes back where it came from
					paintArrow(g, toArrow, move[0] == source ? move[1] : source);
				}
			}
		}
		else
		{
			g.drawString(strings[15] + level, 1, 1, Graphics.TOP | Graphics.LEFT);
			g.drawString(strings[17] + ": " + records[mode][level - 1], width - 1, 1, Graphics.TOP | Graphics.RIGHT);
			g.drawString(mode == 1 ? strings[1] + ": " + moves : strings[2] + ": " + elapsed / 1000, 1, 1 + lineHeight, Graphics.TOP | Graphics.LEFT);
			g.drawString(strings[20] + ": " + runTotal, width - 1, 1 + lineHeight, Graphics.TOP | Graphics.RIGHT);
		}
		if (playState == 7)
		{
			String[] lines = { strings[21], strings[1] + ": " + moves, strings[2] + ": " + elapsed / 1000, strings[7] + ": " + score,
					strings[17] + ": " + records[mode][level - 1], strings[20] + ": " + runTotal };
			// the tutorial shows only its moves and time
			int count = mode == 0 ? 3 : lines.length;
			int top = paintBox(g, count * lineHeight);
			for (int i = 0; i < count; i++)
			{
				g.drawString(lines[i], width / 2, top + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
			}
		}
		else if (playState == 8)
		{
			int top = paintBox(g, 3 * lineHeight + 2 * nameArrow.getHeight());
			g.drawString(strings[22], width / 2, top, Graphics.TOP | Graphics.HCENTER);
			g.drawString(strings[20] + ": " + runTotal, width / 2, top + lineHeight, Graphics.TOP | Graphics.HCENTER);
			int letterY = top + 2 * lineHeight + nameArrow.getHeight();
			// Each letter gets a cell as wide as 'W' plus 4 px, and the three cells are centred.
			// The arrows above and below mark the letter being edited.
			int cell = font.charWidth('W') + 4;
			int left = width / 2 - 3 * cell / 2;
			for (int i = 0; i < 3; i++)
			{
				g.drawChar(name[i], left + i * cell + cell / 2, letterY, Graphics.TOP | Graphics.HCENTER);
			}
			int arrowX = left + namePos * cell + cell / 2 - nameArrow.getWidth() / 2;
			nameArrow.setFrame(0);
			nameArrow.setPosition(arrowX, letterY - nameArrow.getHeight());
			nameArrow.paint(g);
			nameArrow.setFrame(1);
			nameArrow.setPosition(arrowX, letterY + lineHeight);
			nameArrow.paint(g);
		}
	}

	private void paintArrow(Graphics g, Sprite arrow, int post)
	{
		arrow.setPosition(posts[post].x - arrow.getWidth() / 2, posts[post].topY - arrow.getHeight() - 2);
		arrow.paint(g);
	}

	/**
	 * Draws a box for content of the given height in the middle of the screen.
	 * @return top of the content
	 */
	private int paintBox(Graphics g, int contentHeight)
	{
		// Content is centred 8 px above the middle, with a 3 px border all round.
		int top = height / 2 - contentHeight / 2 - 8;
		g.setColor(0x015C25);
		g.fillRect(4, top - 3, width - 8, contentHeight + 6);
		g.setColor(0xF5E51C);
		// drawRect covers width + 1 and height + 1 pixels, so width - 9 and contentHeight + 5 put
		// the outline on the fill's edge.
		g.drawRect(4, top - 3, width - 9, contentHeight + 5);
		g.setColor(0xFFFFFF);
		return top;
	}
}
