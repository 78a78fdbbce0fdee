import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the MIDlet in MicroEmulator without a window, presses the device's keys and
 * reads the game's state from the MIDlet's own classes, which the host loads in its own loader.
 */
public class Phone {
    public static final int UP = -1, DOWN = -6, FIRE = -20, SOFT1 = -21, SOFT2 = -22;

    /** Starts Main in the host; extra arguments go before the device, e.g. "--rms", "file". */
    public static void start(String... extra) {
        // This must be set before the host starts so that AWT needs no display.
        System.setProperty("java.awt.headless", "true");
        List<String> args = new ArrayList<>(List.of(extra));
        args.addAll(List.of("--device", "stubs/phone/device.xml", "Main"));
        Headless.main(args.toArray(new String[0]));
        // Start-up is over once the game shows a menu with rows in state 5, or has loaded its
        // strings in state 0.
        waitFor(() -> idle() && (state() == 5 && ((String[]) get(menu(), "rows")).length > 0
                || state() == 0 && get("GameScreen", "strings") != null));
    }

    /** Ends the MIDlet as the exit confirmation does; after each test too. */
    @After
    public void end() {
        stop();
    }

    public static void stop() {
        // Setting finished on MainCanvas ends the MIDlet. The wait ends once Main is no longer the
        // current MIDlet.
        if (gameRunning()) {
            set("MainCanvas", "finished", true);
            waitFor(() -> !gameRunning());
        }
    }

    /** No current MIDlet, as between the game's end and the launcher's start, means ended. */
    private static boolean gameRunning() {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        // The comparison is by name because Main is loaded by the MIDlet's loader, so a test-side
        // class would not match.
        return midlet != null && midlet.getClass().getName().equals("Main");
    }

    /** First run: English, sound on, past the title screen to the main menu. */
    public static void toMainMenu() {
        start();
        press(FIRE);
        press(SOFT1);
        press(FIRE);
    }

    /** From the main menu: Play, then the tutorial (mode 0) or the given level of mode 1 or 2. */
    public static Object play(int mode, int level) {
        press(FIRE);
        if (mode == 0) {
            press(UP);
        } else {
            for (int i = 1; i < mode; i++) {
                press(DOWN);
            }
            press(FIRE);
            for (int i = 1; i < level; i++) {
                press(DOWN);
            }
        }
        press(FIRE);
        return game();
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a device key and waits until the game has acted on it. */
    public static void press(int code) {
        Object canvas = get("Main", "mc");
        display().keyPressed(code);
        display().keyReleased(code);
        // pressedKey returning to -123123999 is taken as the key having been handled.
        waitFor(() -> (Integer) get(canvas, "pressedKey") == -123123999);
        // This gives a state change started by the key time to show, so waitIdle does not find the
        // game idle too early.
        sleep(150);
        waitIdle();
    }

    /** Waits until no state change is pending or loading. */
    public static void waitIdle() {
        waitFor(Phone::idle);
    }

    /** Start-up runs two loads at once and each clears worker, so idle means no GameScreen.run alive. */
    private static boolean idle() {
        // State 4 counts as busy as well.
        return !(Boolean) get("GameScreen", "restartPending") && state() != 4
                && Thread.getAllStackTraces().values().stream().noneMatch(trace -> Arrays.stream(trace)
                        .anyMatch(f -> f.getClassName().equals("GameScreen") && f.getMethodName().equals("run")));
    }

    public static Object screen() {
        return get(get("Main", "mc"), "screen");
    }

    public static Object game() {
        return get(screen(), "game");
    }

    public static Object menu() {
        return get(screen(), "menu");
    }

    public static int state() {
        return (Integer) get("GameScreen", "state");
    }

    public static int screenId() {
        return (Integer) get(screen(), "screenId");
    }

    public static String[] strings() {
        return (String[]) get("GameScreen", "strings");
    }

    /** Moves the top ring of one post onto another with the keys and waits for its flight. */
    public static void move(int from, int to) {
        cursorTo(from);
        press(FIRE);
        cursorTo(to);
        press(FIRE);
        waitFor(() -> !(Boolean) get(game(), "busy"));
    }

    public static void cursorTo(int post) {
        // Adding 3 keeps the count non-negative, because Java's % keeps the sign. For example,
        // cursor 2 and post 0 give (0 - 2 + 3) % 3 = 1 press.
        for (int i = ((post - (Integer) get(game(), "cursor")) + 3) % 3; i > 0; i--) {
            press(DOWN);
        }
    }

    /** Puts every ring but the smallest on the right post, so that one move from the left solves. */
    public static void nearlySolve() {
        // Example: post 0 holds 4,3,2,1 from the bottom. 1 is set aside, the list becomes 2,3,4,
        // and 4,3,2 are pushed onto post 2 so the order holds. This needs post 2 to be empty.
        Object smallest = call(posts(0), "pop");
        List<Object> rings = new ArrayList<>();
        while ((Boolean) call(posts(0), "isNotEmpty")) {
            rings.add(call(posts(0), "pop"));
        }
        for (int i = rings.size() - 1; i >= 0; i--) {
            call(posts(2), "push", rings.get(i));
        }
        call(posts(0), "push", smallest);
    }

    public static Object posts(int i) {
        return ((Object[]) get(game(), "posts"))[i];
    }

    public static int size(int post) {
        return (Integer) call(posts(post), "size");
    }

    public static Class<?> cls(String name) {
        try {
            // Classes are loaded by the current MIDlet's loader, so this works only while a MIDlet
            // runs.
            return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** A field of an object, or a static field when the target is a class name. */
    public static Object get(Object target, String field) {
        try {
            // A String target always means a class name, so the fields of a String object cannot
            // be read this way.
            return field(target, field).get(target instanceof String ? null : target);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public static void set(Object target, String field, Object value) {
        try {
            field(target, field).set(target instanceof String ? null : target, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Object target, String name) {
        try {
            // getDeclaredField searches only the class itself and not its superclasses, unlike
            // call.
            Field f = (target instanceof String ? cls((String) target) : target.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a method by name and argument count; a class name as target calls a static one. */
    public static Object call(Object target, String name, Object... args) {
        // This walks up the superclasses. The first method matching the name and the argument
        // count wins, so overloads with the same count cannot be told apart.
        for (Class<?> c = target instanceof String ? cls((String) target) : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target instanceof String ? null : target, args);
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    public static void waitFor(BooleanSupplier condition) {
        // The wait times out after ten seconds, polling every 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(20);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
