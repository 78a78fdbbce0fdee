/*
 * Animates one filled triangle of the backdrop: its two base corners stay fixed and its apex
 * swings back and forth along a circular arc. The constructor fixes the colour by layer and sets
 * the arc centre, radius, start angle and swing size. setTriangle then sets the base and restarts
 * the swing, and setDecoration can attach a sprite that follows the apex. Each update moves the
 * apex one tick, and paint draws the result. Until setTriangle runs, direction is zero, so updates
 * leave the apex still.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class BackgroundElement {
	private int orientation;
	private int layer;
	private int centerX;
	private int centerY;
	private int x1;
	private int y1;
	private int x2;
	private int y2;
	private int screenX;
	private int screenY;
	private int spriteX;
	private int spriteY;
	private int radius;
	private int angle;
	private int baseAngle;
	private int angleStep;
	private Sprite decoration;
	private int decoWidth;
	private int decoHeight;
	private boolean decorated;
	private int period;
	private int stepAccum;
	private int phaseCount;
	private int direction;
	private int color;

	/**
	 * Throws IllegalArgumentException unless orientation is 1..4 and layer is 1 or 2. period
	 * counts update ticks per half-swing and must be positive, because update divides by it.
	 */
	public BackgroundElement(int orientation, int layer, int centerX,
			int centerY, int radius, int angleEnd, int angleStart, int period) {
		if ((orientation <= 0) || (orientation >= 5)) {
			throw new IllegalArgumentException(
					"BgElem: Orientation not supported");
		}
		this.orientation = orientation;
		if (layer == 1) {
			this.color = 0xFF5AB9B1;
		} else {
			if (layer == 2) {
				this.color = 0xFF60F2F2;
			} else {
				throw new IllegalArgumentException("BgElem: Layer not supported");
			}
		}
		this.layer = layer;
		this.centerX = centerX;
		this.centerY = centerY;
		this.radius = radius;
		this.baseAngle = angleStart;
		this.period = period;
		this.decorated = false;
		// The whole swing in degrees; for 260 and 245 this gives 15, spread over period ticks.
		this.angleStep = Math.abs(angleStart - angleEnd);
	}

	public final void setTriangle(int x1, int y1, int x2, int y2) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
		this.angle = baseAngle;
		this.direction = -1;
		this.stepAccum = 0;
		this.phaseCount = 0;
		update();
	}

	public final void setDecoration(int decorationType) {
		this.decoration = GameScreen.createSprite(this.layer == 1 ? 15 : 24);
		if ((decorationType == 1) || (decorationType == 2)) {
			this.decoration.setFrame(decorationType - 1);
			this.decoWidth = this.decoration.getWidth();
			this.decoHeight = this.decoration.getHeight();
			this.decorated = true;
			update();
		} else {
			throw new IllegalArgumentException("BgElem: Decoration not supported");
		}
	}

	/**
	 * Every period ticks the direction flips, so the apex moves one way and then back. stepAccum
	 * spreads angleStep degrees over period ticks: with 15 and 35 the accumulator runs 15, 30, 45,
	 * so the third tick moves one degree and keeps 10.
	 */
	public final void update() {
		this.phaseCount += 1;
		if (this.phaseCount >= this.period) {
			this.phaseCount = 0;
			this.direction *= -1;
		}
		this.stepAccum += this.angleStep;
		if (this.stepAccum >= this.period) {
			int delta = this.stepAccum / this.period;
			this.stepAccum %= this.period;
			this.angle += this.direction * delta;
		}
		// sin and cos are 16.16 fixed point, so the product is shifted right 16 to get pixels. y
		// is subtracted because screen y grows downward: radius 20 at 270 degrees puts the apex 20
		// pixels below the centre.
		this.screenX = (this.centerX + (this.radius * Geometry.cos(this.angle) >> 16));
		this.screenY = (this.centerY - (this.radius * Geometry.sin(this.angle) >> 16));

		if (this.decorated) {
			switch (this.orientation) {
			case 1:
			case 2:
				this.spriteX = this.screenX;
				this.spriteY = this.screenY + this.decoHeight / 2 - this.decoHeight
						/ 2;
				break;
			case 3:
			case 4:
				this.spriteX = this.screenX + this.decoWidth / 2 - this.decoWidth / 2;
				this.spriteY = this.screenY;
			}
			// Offsets by half the sprite size so the sprite is centred on the apex.
			this.decoration.setPosition(this.spriteX - this.decoWidth / 2,
					this.spriteY - this.decoHeight / 2);
		}
	}

	/**
	 * The triangle joins the base corners to the apex, and the sprite is painted afterwards so it
	 * lies on top.
	 */
	public final void paint(Graphics g) {
		g.setColor(this.color);
		g.fillTriangle(this.x1, this.y1, this.x2, this.y2, this.screenX,
				this.screenY);
		if (this.decorated) {
			this.decoration.paint(g);
		}
	}
}
