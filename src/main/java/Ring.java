/*
 * Draws a ring in one of eight sizes as an upper and a lower sprite, plus two side sprites that
 * play a short animation. The size picks the sprite pair and a vertical offset, and setPosition
 * arranges everything around (x, y), the line where the halves meet. paint and paintUpper are
 * separate calls, so callers can draw other things between the halves. The side sprites are
 * static, so each new Ring replaces them for every ring.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Ring {
	private Sprite upperSprite;
	private Sprite lowerSprite;
	public int x;
	public int y;
	private static Sprite leftSprite;
	private static Sprite rightSprite;
	private boolean animating;
	private int frameTicks;
	private int frameIndex;
	public int height;
	public int width;
	public int size;
	public int offset;

	public static final int[] offsets = { 5, 4, 5, 5, 5, 4, 4, 5 };

	/**
	 * Throws IllegalArgumentException unless size is 1..8.
	 */
	public Ring(int size) {
		this.size = size;
		initSprites();
	}

	private void initSprites() {
		switch (size) {
		case 1:
			this.upperSprite = GameScreen.createSprite(32);
			this.lowerSprite = GameScreen.createSprite(28);
			break;
		case 2:
			this.upperSprite = GameScreen.createSprite(31);
			this.lowerSprite = GameScreen.createSprite(21);
			break;
		case 3:
			this.upperSprite = GameScreen.createSprite(29);
			this.lowerSprite = GameScreen.createSprite(18);
			break;
		case 4:
			this.upperSprite = GameScreen.createSprite(22);
			this.lowerSprite = GameScreen.createSprite(16);
			break;
		case 5:
			this.upperSprite = GameScreen.createSprite(17);
			this.lowerSprite = GameScreen.createSprite(12);
			break;
		case 6:
			this.upperSprite = GameScreen.createSprite(13);
			this.lowerSprite = GameScreen.createSprite(9);
			break;
		case 7:
			this.upperSprite = GameScreen.createSprite(11);
			this.lowerSprite = GameScreen.createSprite(7);
			break;
		case 8:
			this.upperSprite = GameScreen.createSprite(10);
			this.lowerSprite = GameScreen.createSprite(5);
			break;
		default:
			throw new IllegalArgumentException("Ring: Wrong ring size");
		}
		// Indexed by size minus one, so the eight entries cover sizes 1 to 8.
		offset = offsets[this.size - 1];

		rightSprite = GameScreen.createSprite(6);
		leftSprite = GameScreen.createSprite(6);
		// The left sprite is the right one flipped horizontally.
		leftSprite.setTransform(Sprite.TRANS_MIRROR);

		width = lowerSprite.getWidth();
		height = upperSprite.getHeight();
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;

		// The upper half ends at y and the lower half starts there. The side sprites flank the
		// lower half, with their bottoms offset pixels below y.
		upperSprite.setPosition(x - width / 2, y - height);
		lowerSprite.setPosition(x - width / 2, y);
		rightSprite
				.setPosition(x + width / 2, y - rightSprite.getHeight() + offset);
		leftSprite.setPosition(x - width / 2 - leftSprite.getWidth(), y
				- leftSprite.getHeight() + offset);
	}

	public final void startAnimation() {
		animating = true;
		frameTicks = 0;
		frameIndex = 0;
		rightSprite.setFrame(0);
		leftSprite.setFrame(0);
	}

	/**
	 * Moves one frame every second call. After the fourth frame, two more calls end the animation,
	 * so a full run takes ten calls and shows frames 0 to 4.
	 */
	public final void advanceAnimation() {
		if (animating) {
			frameTicks++;
			if (frameTicks >= 2) {
				if (frameIndex >= 4) {
					animating = false;
				} else {
					frameTicks = 0;
					frameIndex++;
					rightSprite.nextFrame();
					leftSprite.nextFrame();
				}
			}
		}
	}

	/**
	 * The side sprites are drawn only while the animation runs.
	 */
	public final void paint(Graphics g) {
		lowerSprite.paint(g);
		if (animating) {
			rightSprite.paint(g);
			leftSprite.paint(g);
		}
	}

	public final void paintUpper(Graphics g) {
		upperSprite.paint(g);
	}
}
