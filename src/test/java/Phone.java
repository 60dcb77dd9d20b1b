import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Runs the MIDlet main in MicroEmulator's headless mode inside this JVM, so that the game's classes
 * come through MicroEmulator's MIDlet class loader. Keys go in as the phone's key codes; what the
 * game did is read from its own fields, through the class that loader loaded.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int STAR = 42, POUND = 35;
    /** The fill of the game's text panels. */
    static final int PANEL = 16173175;
    /** MicroEmulator keeps the file record stores here, below user.home (set by the build). */
    static final File SAVES = new File(System.getProperty("user.home"), ".microemulator");

    private static Phone running;
    private static final AtomicInteger painted = new AtomicInteger();
    private static volatile int[] snapshot;
    final Class<?> canvas;
    final Object midlet;
    final Object game;

    private Phone(Object midlet) {
        this.midlet = midlet;
        this.game = field(midlet.getClass(), "m_game", null);
        this.canvas = game.getClass();
        // Ten times the game's frame rate keeps the loading screens short.
        set("frameDelayMs", 8);
    }

    private Phone(Class<?> canvas) {
        this.midlet = null;
        this.game = null;
        this.canvas = canvas;
    }

    /**
     * The game's classes as the test class path loads them, for tests of single classes and rules
     * with no resource call in the way. They need MicroEmulator's device for fonts and images.
     */
    static Phone direct() {
        if (DeviceFactory.getDevice() == null) {
            Headless.main(new String[] { "--resizableDevice", "320", "240" });
        }
        return new Phone(GameCanvas.class);
    }

    /** Starts the game with an empty record store. */
    static Phone fresh(String... args) throws Exception {
        stopRunning();
        delete(SAVES);
        return start(args);
    }

    /** Starts the game again on what the last run saved. */
    static Phone start(String... args) throws Exception {
        stopRunning();
        String[] all = new String[args.length + 8];
        String[] head = { "--rms", "file", "--resizableDevice", "320", "240", "--appclasspath",
                new File("target/classes").getAbsolutePath() };
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(args, 0, all, head.length, args.length);
        all[all.length - 1] = "main";
        Headless.main(all);
        final Object[] found = new Object[1];
        waitFor(() -> {
            Object m = MIDletBridge.getCurrentMIDlet();
            if (m != null && m.getClass().getName().equals("main") && field(m.getClass(), "m_game", null) != null) {
                found[0] = m;
                return true;
            }
            return false;
        }, 10000);
        running = new Phone(found[0]);
        EmulatorContext context = (EmulatorContext) field(Common.class, "emulatorContext", MIDletBridge.getMicroEmulator());
        context.getDisplayComponent().addDisplayRepaintListener(image -> {
            if (snapshot == null) {
                int[] pixels = new int[320 * 240];
                image.getRGB(pixels, 0, 320, 0, 0, 320, 240);
                snapshot = pixels;
            }
            painted.incrementAndGet();
        });
        return running;
    }

    /** From a fresh start to the main menu. */
    static Phone atMainMenu(String... args) throws Exception {
        return fresh(args).toMainMenu();
    }

    /** Music prompt answered off with '#', any key on the title screen, then the main menu. */
    Phone toMainMenu() throws Exception {
        until(1);
        press(POUND);
        until(2);
        waitFor(() -> timer() > 21);
        press(FIRE);
        until(3);
        menuReady();
        return this;
    }

    /** From the main menu into level mode's stage map. */
    Phone toLevelMap() throws Exception {
        press(FIRE);
        until(8);
        menuReady();
        press(FIRE);
        until(14);
        return this;
    }

    /** From the stage map into the open cell under the cursor, through its tutorial or intro, to play. */
    Phone playCell() throws Exception {
        press(FIRE);
        waitFor(() -> state() == 120 || state() == 113);
        if (state() == 120) {
            press(LEFT_SOFT);
        }
        until(113);
        settled();
        press(FIRE);
        until(111);
        return this;
    }

    /** The key order #, #, *, * that the game takes in play to end the stage as finished. */
    void finishByKeys() throws Exception {
        press(POUND);
        press(POUND);
        press(STAR);
        press(STAR);
    }

    /** Ends the running game the way its exit item does, and waits until main.QuitApp is through. */
    private static void stopRunning() throws Exception {
        if (running != null) {
            Phone old = running;
            running = null;
            old.set("exitRequested", true);
            old.waitFor(() -> field(old.midlet.getClass(), "instance", null) == null);
            Thread.sleep(100);
        }
    }

    static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    int state() {
        return getInt("gameState");
    }

    int timer() {
        return getInt("stateTimer");
    }

    Object get(String name) {
        return field(canvas, name, null);
    }

    int getInt(String name) {
        return (Integer) get(name);
    }

    void set(String name, Object value) {
        try {
            declared(canvas, name).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls one of the game's static methods. */
    Object call(String name, Object... args) throws Exception {
        for (Method m : canvas.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A field of stageGrid: 0 x, 1 y, 2 kind, 3 state, 5 stage id, 6 best, 7 record count. */
    int[] cell(int row, int col) {
        return ((int[][][]) get("stageGrid"))[row][col];
    }

    static Object field(Class<?> c, String name, Object target) {
        try {
            return declared(c, name).get(target);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field declared(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * One press and release, as the phone sends them. Each returns once the game has taken it from
     * its key queue and finished that frame.
     */
    void press(int keyCode) throws Exception {
        int mask = (Integer) call("keyCodeToMask", keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        waitFor(() -> (getInt("prevKeys") & mask) != 0);
        frames(1);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        waitFor(() -> (getInt("prevKeys") & mask) == 0);
        frames(1);
    }

    /** The next whole frame the game paints. */
    int[] screen() throws Exception {
        snapshot = null;
        waitFor(() -> snapshot != null);
        return snapshot;
    }

    /**
     * Whether the screen shows text as the game's small font wraps it at (x, y) in a box of the
     * given width and height, on the panel colour of the records screen: the pixels where that
     * text draws must match the screen's.
     */
    boolean showsText(String text, int x, int y, int width, int height) throws Exception {
        Image expected = Image.createImage(320, 240);
        Graphics g = expected.getGraphics();
        g.setColor(PANEL);
        g.fillRect(0, 0, 320, 240);
        Object font = get("fontSmall");
        font.getClass().getMethod("wrapText", Graphics.class, String.class, int.class, int.class, int.class,
                int.class, int.class).invoke(font, g, text, x, y, width, height, 20);
        int[] want = new int[320 * 240];
        expected.getRGB(want, 0, 320, 0, 0, 320, 240);
        int[] got = screen();
        boolean inked = false;
        for (int i = 0; i < want.length; i++) {
            if ((want[i] & 0xffffff) != PANEL) {
                inked = true;
                if (got[i] != want[i]) {
                    return false;
                }
            }
        }
        return inked;
    }

    /** Whether the screen at the box holds only the panel colour. */
    boolean blank(int x, int y, int width, int height) throws Exception {
        int[] got = screen();
        for (int row = y; row < y + height; row++) {
            for (int col = x; col < x + width; col++) {
                if ((got[row * 320 + col] & 0xffffff) != PANEL) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Waits until the screen has been painted at least n more times. */
    void frames(int n) throws Exception {
        int target = painted.get() + n;
        waitFor(() -> painted.get() >= target, 5000);
    }

    void until(int state) throws Exception {
        waitFor(() -> state() == state);
    }

    /** Waits until no switch or panel fade is pending in the current state. */
    void settled() throws Exception {
        waitFor(() -> getInt("pendingState") == -1);
    }

    /** Waits for the current menu's animation to end and no switch to be pending. */
    void menuReady() throws Exception {
        waitFor(() -> (Boolean) get("menuReady") && getInt("pendingState") == -1);
        frames(2);
    }

    static void waitFor(BooleanSupplier condition, long timeoutMs) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(5);
        }
    }

    void waitFor(BooleanSupplier condition) throws Exception {
        waitFor(condition, 15000);
    }
}
