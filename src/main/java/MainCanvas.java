/*
 * Runs the game loop on its own thread at a target of 62 ms per frame. Each frame updates
 * GameScreen, repaints and waits for the paint to finish, then sleeps out the rest of the frame.
 * After that it delivers any buffered key press and release. System key callbacks only store codes
 * in pressedKey and releasedKey, and the loop reads them later. Setting finished ends the loop,
 * stops the music and exits the MIDlet.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class MainCanvas
        extends GameCanvas
        implements Runnable, CommandListener {
    public static boolean finished = false;
    public Thread gameThread;
    public GameScreen screen;

    // -123123999 marks "no key pending"
    public int pressedKey;
    public int releasedKey;

    /**
     * Measured frame length in ms, reported as 62 whenever the loop slept; a 20 ms frame sleeps 42
     * ms and records 62.
     */
    public static int frameTime;
    public static boolean showPending = false;
    public static boolean hidePending = false;

    public MainCanvas() {
        super(false);
        pressedKey = -123123999;
        releasedKey = -123123999;
        setFullScreenMode(true);

        GameScreen.screenWidth = getWidth();
        // The height is fixed at 116 instead of being read from getHeight(), so the frame clear
        // and centreY both use 116.
        GameScreen.screenHeight = 116;
        GameScreen.centreX = GameScreen.screenWidth / 2;
        GameScreen.centreY = GameScreen.screenHeight / 2;

        screen = new GameScreen();
        gameThread = new Thread(this);
        gameThread.start();
        // The game thread is already running when GS_NONE is requested, so its first update may
        // still see the state from before this call.
        GameScreen.requestState(GameScreen.GS_NONE);
    }

    public void run() {
        while (!finished) {
            long frameStart = System.currentTimeMillis();

            try {
                screen.update();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (showPending) {
                showPending = false;
            }
            if (hidePending) {
                // A hide event is turned into screen.showMessage() on the game thread rather than
                // in the callback.
                screen.showMessage();
                hidePending = false;
            }
            GameScreen.frameCount++;
            repaint();
            // serviceRepaints blocks until paint runs, so update and paint never overlap within
            // the loop.
            serviceRepaints();
            long frameEnd = System.currentTimeMillis();
            frameTime = (int) (frameEnd - frameStart);
            // A frame over 500 ms is treated as exactly on time, so no sleep follows; frames of
            // 62..500 ms keep their measured value and skip the sleep.
            if (frameTime > 500) {
                frameTime = 62;
            }
            long sleepTime = 62 - frameTime;
            if (sleepTime > 0) {
                frameTime = 62;
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Only the last press seen since the previous frame is handled; an earlier press in
            // the same frame is overwritten.
            if (pressedKey != -123123999) {
                handleKey(pressedKey, true);
                pressedKey = -123123999;
            }
            if (releasedKey != -123123999) {
                handleKey(releasedKey, false);
                releasedKey = -123123999;
            }
        }
        GameScreen.stopMusic(true);
        Main.main.exitMidlet();
    }

    public void paint(Graphics g) {
        renderFrame(g);
    }

    public final void renderFrame(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        try {
            screen.paint(g);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    public void keyPressed(int keyCode) {
        // The first key press after ready is set starts audio with playTrack(-1), clears ready so
        // this happens once, and appends a marker to settings.
        if (GameScreen.ready) {
            GameScreen.playTrack(-1);
            GameScreen.ready = false;
            GameScreen.settings = GameScreen.settings + "audioOnKey_";
        }
        this.pressedKey = keyCode;
    }

    public void keyReleased(int keyCode) {
        releasedKey = keyCode;
        // In GS_GAME a release is handled right away on the event thread instead of waiting for
        // the next frame.
        if (GameScreen.state == GameScreen.GS_GAME && this.releasedKey != -123123999) {
            handleKey(this.releasedKey, false);
            this.releasedKey = -123123999;
        }
    }

    public void showNotify() {
        showPending = true;
    }

    public void hideNotify() {
        hidePending = true;
    }

    public void commandAction(Command c, Displayable d) {
    }

    private void handleKey(int keyCode, boolean pressed) {
        int gameAction = keyCode;

        // Codes are matched by absolute value, so -1 and 1 both become 15, and 20 and 23 both
        // become 21; other codes pass through unchanged.
        switch (Math.abs(gameAction)) {
            case 1:
                gameAction = 15;
                break;
            case 5:
                gameAction = 16;
                break;
            case 6:
                gameAction = 17;
                break;
            case 2:
                gameAction = 18;
                break;
            case 21:
                gameAction = 19;
                break;
            case 22:
                gameAction = 20;
                break;
            case 23:
            case 20:
                gameAction = 21;
                break;
        }

        // Releases are mapped but only presses reach the screen, always as a non-negative code.
        if (pressed) {
            screen.keyPressed(Math.abs(gameAction));
        }
    }
}
