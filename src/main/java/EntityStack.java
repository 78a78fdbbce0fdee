/*
 * Keeps a column of Ring objects in an eight-slot array, where each new ring must be strictly
 * smaller than the current top and is placed above the rings below it using their offsets. A
 * separate display state picks which peg sprites to draw: 1 draws the idle sprite, 2 draws the
 * shadow and active sprites, and any other value draws neither. Raise and lower timers, and a
 * four-step blink animation, change that state. update() advances each ring's animation and then
 * the timers; render() draws the ring upper parts, then the peg, then the ring bodies, so the
 * rings appear threaded on the peg.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class EntityStack {
    public int index;
    public int x;
    public int y;
    /**
     * Top of the peg sprites, 39 pixels above the base y.
     */
    public int topY;

    private Ring[] items;
    /**
     * Index of the top ring; -1 means empty, so size() is topIndex + 1.
     */
    private int topIndex;
    private boolean animating;
    private int step;
    private long animTicks;
    private boolean raising;
    private long raiseTicks;
    private boolean lowering;
    private long lowerTicks;
    /**
     * Shared by raising and lowering, so starting one timer changes the length of the other if it
     * is still running.
     */
    private int duration;
    private int state;

    private Sprite idleSprite;
    private Sprite activeSprite;
    private Sprite shadowSprite;

    public EntityStack(int index, int x, int y) {
        this.index = index;
        this.x = x;
        this.y = y;
        this.topY = y - 39;
        this.items = new Ring[8];

        idleSprite = GameScreen.createSprite(25);
        idleSprite.setPosition(x - 3,
                topY);

        activeSprite = GameScreen.createSprite(26);
        activeSprite.setPosition(x - 3,
                topY);

        shadowSprite = GameScreen.createSprite(20);
        // The shadow sits one pixel up and left of the active sprite so it shows as an outline
        // behind it.
        shadowSprite.setPosition(x - 3 - 1,
                topY - 1);

        topIndex = -1;
        animating = raising = lowering = false;
        clear();
        startLower(0);
    }

    /**
     * Starts 3 pixels above the base and subtracts each ring's offset; for example, y=100 with
     * rings of offset 6 and 5 gives 97 - 11 = 86.
     */
    public final int nextRingY() {
        int h = y - 3;
        for (int i = 0; i < size(); i++) {
            h -= items[i].offset;
        }
        return h;
    }

    public final void clear() {
        for (int i = 0; i < items.length; i++) {
            items[i] = null;
        }
        topIndex = -1;
        startLower(0);
    }

    public final boolean push(Ring ring) {
        if (!canPush(ring)) {
            return false;
        }
        // The position is set before topIndex grows, so nextRingY still counts only the rings
        // already below.
        ring.setPosition(x, nextRingY());
        topIndex++;
        items[topIndex] = ring;
        return true;
    }

    public final boolean canPush(Ring ring) {
        if (isEmpty()) {
            return true;
        }
        Ring top = items[topIndex];
        // Equal sizes are rejected, as well as larger ones.
        return top.size > ring.size;
    }

    public final Ring pop() {
        if (!isNotEmpty()) {
            return null;
        }
        Ring top = items[topIndex];
        items[topIndex] = null;
        topIndex--;
        return top;
    }

    public final boolean isNotEmpty() {
        return !isEmpty();
    }

    public final Ring peek() {
        return isEmpty() ? null : items[topIndex];
    }

    private boolean isEmpty() {
        return topIndex == -1;
    }

    public final boolean containsSize(int ringSize) {
        for (int i = 0; i < size(); i++) {
            if (ringSize == items[i].size) {
                return true;
            }
        }
        return false;
    }

    public final int size() {
        return topIndex + 1;
    }

    /**
     * With 0 the active look shows at once and any pending lower is cancelled; otherwise state 2
     * arrives after that many update() calls.
     */
    public final void setRaising(int steps) {
        if (steps == 0) {
            state = 2;
            if (lowering) {
                lowering = false;
            }
        } else {
            duration = steps;
            raising = true;
            raiseTicks = 0;
        }
    }

    public final void startLower(int steps) {
        if (steps == 0) {
            state = 1;
        } else {
            duration = steps;
            lowering = true;
            lowerTicks = 0;
        }
    }

    public final void startAnimation(int steps) {
        // The steps argument is not read; the blink always runs as active, idle, active, idle,
        // each change after three updates.
        step = 1;
        animating = true;
        animTicks = 0;
        startLower(0);
    }

    private void updateTimers() {
        if (raising) {
            raiseTicks++;
            if (raiseTicks >= duration) {
                state = 2;
                raising = false;
            }
        }
        if (lowering) {
            lowerTicks++;
            // When both timers finish on the same tick, this check runs last, so the idle state
            // wins.
            if (lowerTicks >= duration) {
                state = 1;
                lowering = false;
            }
        }
        if (animating) {
            animTicks++;
            // animTicks must reach 3, so each step lasts three updates and the whole blink takes
            // twelve.
            if (animTicks > 2) {
                switch (step) {
                    case 1:
                        step += 1;
                        setRaising(0);
                        animTicks = 0;
                        break;
                    case 2:
                        step += 1;
                        startLower(0);
                        animTicks = 0;
                        break;
                    case 3:
                        step += 1;
                        setRaising(0);
                        animTicks = 0;
                        break;
                    case 4:
                        // animTicks is not reset here because animating is turned off.
                        startLower(0);
                        animating = false;
                        break;
                }
            }
        }
    }

    public final void update() {
        for (int i = 0; i < size(); i++) {
            items[i].advanceAnimation();
        }
        updateTimers();
    }

    public final void render(Graphics g) {
        for (int i = 0; i < size(); i++) {
            items[i].paintUpper(g);
        }
        switch (state) {
            case 1:
                idleSprite.paint(g);
                break;
            case 2:
                shadowSprite.paint(g);
                activeSprite.paint(g);
                break;
        }
        for (int i = 0; i < size(); i++) {
            items[i].paint(g);
        }
    }

}
