/*
 * Runs as the MIDlet entry point: it reads the version and sound-volume application properties and
 * shows a single canvas. startApp() stops any playing music and builds the display and MainCanvas
 * only on the first call. Pausing stops music and sets the on-screen message flag, and
 * exitMidlet() sets the pause flags before destroying the app.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    public static String VERSION = "1.0.0";
    public static Main main;
    public static Display display;
    public static MainCanvas mc;

    private boolean initialized = false;

    public void startApp() {
        if (GameScreen.player != null || GameScreen.players != null) {
            GameScreen.stopMusic(true);
        }
        String version = getAppProperty("MIDlet-Version");
        if (version != null) {
            VERSION = version;
        }
        String volumeProperty = getAppProperty("Sound-Volume-Percentage");
        if (volumeProperty != null) {
            try {
                int volume = Integer.parseInt(volumeProperty);
                // The volume is clamped to 10..90, so 5 becomes 10 and 95 becomes 90; a
                // non-numeric value sets 50, and a missing property leaves the volume unchanged.
                if (volume <= 10) {
                    volume = 10;
                } else if (volume >= 90) {
                    volume = 90;
                }

                GameScreen.volume = volume;
            } catch (Exception e) {
                GameScreen.volume = 50;
                e.printStackTrace();
            }
        }
        // startApp() runs again after each pause, and this guard makes the resumed app reuse the
        // same canvas and its running thread.
        if (!initialized) {
            main = this;

            display = Display.getDisplay(this);
            mc = new MainCanvas();
            initialized = true;
        }
        display.setCurrent(mc);
    }

    public void pauseApp() {
        if (GameScreen.player != null || GameScreen.players != null) {
            GameScreen.stopMusic(true);
            GameScreen.drawMessage = true;
        }
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public void exitMidlet() {
        GameScreen.drawMessage = true;
        GameScreen.gamePaused = true;

        destroyApp(true);
    }

    public static String[] readLanguage(String res) throws Exception {
        // The resource is read as an int count followed by that many UTF strings. Because
        // res.getClass() is String, a name without a leading slash resolves inside the java.lang
        // package.
        DataInputStream input = new DataInputStream(res.getClass().getResourceAsStream(res));
        int length = input.readInt();
        String[] mapping = new String[length];
        
        for (int i = 0; i < length; i++){
            mapping[i] = input.readUTF();
        }
        
        input.close();
        return mapping;
    }
}
