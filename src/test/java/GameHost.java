import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Runs GameMIDlet in MicroEmulator's headless mode inside the test JVM and sends it keys and taps
 * the way the host does, through the display's event queue.
 */
final class GameHost {

    GameMIDlet midlet;
    SharkGameCanvas canvas;

    /** A new emulator, with an empty in-memory record store, running a new GameMIDlet. */
    static GameHost start() {
        // The system class loader makes the MIDlet classes the test's own classes, so the cast to
        // GameMIDlet and the reflection on SharkGameCanvas work. The 320 by 240 screen is what the
        // tap coordinates in the tests assume.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "320", "240", "GameMIDlet"});
        GameHost host = new GameHost();
        host.attach();
        return host;
    }

    private void attach() {
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
        // Keys and taps are only sent once the canvas is the current screen.
        waitFor("canvas shown", () -> canvas.isShown());
    }

    /** Ends the game thread the way EXIT does, then starts the MIDlet again in the same emulator. */
    void restart() {
        stop();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        attach();
    }

    /** Ends the game thread; the thread itself then destroys the MIDlet. */
    void stop() {
        // The thread is read before running is cleared, so the join waits on the thread that sees
        // the flag.
        Thread thread = (Thread) get("gameThread");
        set("running", Boolean.FALSE);
        try {
            // If the thread is still alive after 5 s, this returns anyway and does not fail.
            thread.join(5000);
        } catch (InterruptedException e) {
            // Keeps the interrupt visible to the caller instead of swallowing it.
            Thread.currentThread().interrupt();
        }
    }

    /** YES or NO on the sound prompt, then waits out both splash screens. */
    void toMainMenu(boolean sound) {
        press(sound ? -6 : -7);
        // 8 s covers both splash screens, which take close to 4 s together.
        waitState(0, 8000);
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses and releases a key, then waits until the game thread has taken it. */
    void press(int keyCode) {
        hold(keyCode);
        release(keyCode);
    }

    void hold(int keyCode) {
        display().keyPressed(keyCode);
        settle();
        // The game thread clears keyPending when it takes a key, so the next assertion sees the
        // key's effect.
        waitFor("key " + keyCode + " taken", () -> !(Boolean) get("keyPending"));
    }

    void release(int keyCode) {
        display().keyReleased(keyCode);
        settle();
    }

    void tap(int x, int y) {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        settle();
        waitFor("tap taken", () -> !(Boolean) get("keyPending"));
    }

    /** Hides the canvas behind another screen (hideNotify), then shows it again (showNotify). */
    void interrupt() {
        Display.getDisplay(midlet).setCurrent(new Form("Incoming call"));
        waitFor("canvas hidden", () -> !canvas.isShown());
        Display.getDisplay(midlet).setCurrent(canvas);
        waitFor("canvas shown", () -> canvas.isShown());
    }

    /** Waits until the event queue has handed on everything sent before. */
    private void settle() {
        // callSerially runs after the events already queued, so an empty call marks everything
        // sent earlier as handled.
        serially(() -> { });
    }

    /** Runs code on the event thread, between two paints, and waits for it. */
    void serially(Runnable code) {
        // An array, because the lambda can only capture a final local.
        final boolean[] done = new boolean[1];
        Display.getDisplay(midlet).callSerially(() -> {
            code.run();
            done[0] = true;
        });
        waitFor("events handled", () -> done[0]);
    }

    /** The state of one of the game's players: 400 (STARTED) while it plays. */
    int soundState(int sound) {
        return ((Player[]) get("sounds"))[sound].getState();
    }

    int state() {
        return (Integer) get("state");
    }

    void waitState(int state, long millis) {
        // The message holds the state as it was when the wait began.
        waitFor("state " + state + " (now " + state() + ")", () -> state() == state, millis);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, condition, 5000);
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked at least once, even with a limit of 0.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupted wait fails the test.
                throw new AssertionError(e);
            }
        }
    }

    Object get(String name) {
        try {
            return field(name).get(canvas);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    void set(String name, Object value) {
        try {
            field(name).set(canvas, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    Object call(String name, Class<?>[] types, Object... args) {
        try {
            // getDeclaredMethod finds only methods declared in SharkGameCanvas, and primitive
            // parameters need int.class in types.
            Method m = SharkGameCanvas.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(canvas, args);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(String name) {
        try {
            // A misnamed field fails the test with an AssertionError.
            Field f = SharkGameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }
}
