/*
 * Drives the game end to end through GameHost, the way a user would. Each test gets a fresh
 * emulator and MIDlet, gets past the sound prompt, then presses keys or taps screen points and
 * checks the canvas's state number and private fields after each step. The states seen here are -2
 * for the sound prompt, -1 for a splash, 0 for the main menu, 20 for a run, 1 for the pause menu,
 * 2 for the sound menu, 10 for help, 11 for about, 12 for name entry, 13 for the high-score table,
 * 22 and 23 for the quit and exit questions, and 30 for the screen held after the canvas is
 * hidden. The high-score record store is read and written directly, to check what the game saves
 * and loads.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** One test for each thing a player does, driving the MIDlet with the keys and taps a user gives. */
public class GamePlayTest {

    /**
     * Key codes as the emulator delivers them for the soft keys, select, the arrows and clear;
     * SWIM is the plain '5' key.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int SELECT = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int CLEAR = -8;
    static final int SWIM = '5';
    /**
     * This comes to 71, so the tests tap main-menu item n at y = 71 + 20n + 8, inside that item's
     * row.
     */
    static final int MENU_Y = 5 + 50 + 16;     // title.png is 50 high; menu items are 20 apart

    GameHost game;

    /**
     * Each test gets its own emulator, so every test begins at the sound prompt with an empty
     * record store.
     */
    @Before
    public void startMIDlet() {
        game = GameHost.start();
    }

    @After
    public void stopMIDlet() {
        // Waits up to five seconds for the game thread to end before the next test starts its
        // emulator.
        game.stop();
    }

    int cursor() {
        return (Integer) game.get("menuCursor");
    }

    /**
     * Counts DOWN presses from the current cursor, so it only lands on the intended item when the
     * cursor starts at 0. Each press returns only once the game thread has taken the key, so no
     * press is lost or merged.
     */
    void selectMenuItem(int item) {
        for (int i = 0; i < item; i++) {
            game.press(DOWN);
        }
        game.press(SELECT);
    }

    /** Plays a run without touching a key: the player sinks onto the terrain. */
    void loseRun() {
        // Item 0 starts a run; with no key held the player sinks, and the test allows ten seconds
        // for the crash.
        selectMenuItem(0);
        assertEquals(20, game.state());
        GameHost.waitFor("crash", () -> (Boolean) game.get("gameOver"), 10000);
    }

    /**
     * The array is sized by getNumRecords, and names must have at least that many slots. Records
     * come back in enumeration order, which need not match the table's order. Each record is an
     * int score followed by a UTF name.
     */
    static int[] scores(RecordStore store, String[] names) throws Exception {
        int[] scores = new int[store.getNumRecords()];
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        for (int i = 0; records.hasNextElement(); i++) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
            scores[i] = in.readInt();
            names[i] = in.readUTF();
        }
        return scores;
    }

    @Test
    public void soundPromptYesTurnsSoundOnThenTwoSplashesLeadToTheMainMenu() {
        // -2 is the sound prompt the MIDlet opens with.
        assertEquals(-2, game.state());
        long start = System.currentTimeMillis();
        game.press(LEFT_SOFT);
        assertEquals(-1, game.state());
        // YES leaves the sound level at 1.
        assertEquals(1, game.get("savedCursor"));
        game.waitState(0, 8000);
        // The two splash screens together take at least 3.9 seconds before the menu appears.
        assertTrue(System.currentTimeMillis() - start >= 3900);
        assertEquals(6, game.get("menuItemCount"));
        GameHost.waitFor("menu music", () -> game.soundState(0) == Player.STARTED);
    }

    @Test
    public void mainMenuCursorWrapsAndOpensTheItemUnderIt() {
        game.toMainMenu(false);
        // UP from item 0 wraps to the last item, 5, which shows the menu has six items; DOWN from
        // 5 wraps back to 0.
        game.press(UP);
        assertEquals(5, cursor());
        game.press(DOWN);
        assertEquals(0, cursor());
        game.press(DOWN);
        // Item 1 opens the high-score table.
        game.press(SELECT);
        assertEquals(13, game.state());
        game.press(RIGHT_SOFT);
        assertEquals(0, game.state());
        // After BACK from the table the cursor is back at 0, so three DOWNs reach item 3, help,
        // and the left soft key opens it just as SELECT does.
        game.press(DOWN);
        game.press(DOWN);
        game.press(DOWN);
        game.press(LEFT_SOFT);
        assertEquals(10, game.state());
    }

    @Test
    public void runScrollsGeneratesTerrainSpawnsSharksAndEndsOnACrash() {
        game.toMainMenu(false);
        selectMenuItem(0);
        assertEquals(20, game.state());
        // Holding the key keeps the player up long enough for several terrain chunks to be built
        // ahead of it.
        game.hold(SWIM);
        GameHost.waitFor("a shark in a chunk generated ahead", () -> {
            for (Sprite shark : (Sprite[]) game.get("sharks")) {
                if (shark.isVisible()) {
                    return true;
                }
            }
            return (Boolean) game.get("gameOver");
        }, 20000);
        assertFalse("crashed before any shark came", (Boolean) game.get("gameOver"));
        // At least three chunks have been generated by the time a shark shows.
        assertTrue((Integer) game.get("chunkCount") >= 3);
        int score = (Integer) game.get("score");
        // The score tracks the player's x position divided by 6, to within one. A score above 53
        // (320 / 6) means the player has moved more than a 320-pixel screen width.
        assertTrue(score > 320 / 6);
        assertEquals(((Sprite) game.get("player")).getRefPixelX() / 6, score, 1);
        game.release(SWIM);
        GameHost.waitFor("crash", () -> (Boolean) game.get("gameOver"), 10000);
        // The table is empty, so any score is a high score: CONTINUE goes to name entry.
        game.press(LEFT_SOFT);
        assertEquals(12, game.state());
    }

    @Test
    public void nameEntrySavesScoreAndNameInPlaceOfTheLowest() throws Exception {
        game.toMainMenu(false);
        loseRun();
        int score = (Integer) game.get("score");
        game.press(LEFT_SOFT);
        assertEquals(12, game.state());
        game.press(RIGHT_SOFT);
        // An empty name cannot be submitted, so the state stays at 12.
        assertEquals("NEXT with no letter does nothing", 12, game.state());
        for (char c : "SHARK2Z".toCharArray()) {
            game.press(c);
        }
        // The name holds six characters, so the seventh letter, Z, is dropped; the 2 shows that
        // digit keys type as well.
        assertEquals("a digit key types too", "SHARK2", new String((char[]) game.get("nameChars")));
        // CLEAR removes the 2, and the saved name then reads "SHARK " with a trailing space.
        game.press(CLEAR);
        game.press(RIGHT_SOFT);
        assertEquals(13, game.state());

        RecordStore store = RecordStore.openRecordStore("SharkHighScore", false);
        String[] names = new String[5];
        int[] scores = scores(store, names);
        store.closeRecordStore();
        // The table always holds five records, even though only one real score has been played.
        assertEquals(5, scores.length);
        int saved = -1;
        for (int i = 0; i < 5; i++) {
            if ("SHARK ".equals(names[i])) {
                saved = scores[i];
            }
        }
        assertEquals(score, saved);
        // The new score heads the in-memory table, which is sorted highest first.
        assertEquals(score, ((int[]) game.get("highScores"))[0]);
        game.press(RIGHT_SOFT);
        assertEquals(0, game.state());
    }

    /**
     * Deletes the game's store and writes the given rows in order, each as an int followed by a
     * UTF name. The game only reads the new rows after a restart.
     */
    static void writeTable(int[] scores, String[] names) throws Exception {
        RecordStore.deleteRecordStore("SharkHighScore");
        RecordStore store = RecordStore.openRecordStore("SharkHighScore", true);
        for (int i = 0; i < scores.length; i++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(scores[i]);
            out.writeUTF(names[i]);
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
        }
        store.closeRecordStore();
    }

    @Test
    public void highScoreTableIsReadBackSortedAfterARestart() throws Exception {
        writeTable(new int[] {70, 0, 300, 150, 0}, new String[] {"AMY", "XXX", "BOB", "CY", "XXX"});
        game.restart();
        game.toMainMenu(false);
        selectMenuItem(1);
        assertEquals(13, game.state());
        // The rows were written unsorted; after loading, both arrays are in descending score
        // order, and each name stays with its score.
        assertEquals("[300, 150, 70, 0, 0]", Arrays.toString((int[]) game.get("highScores")));
        assertEquals("[BOB, CY, AMY, XXX, XXX]", Arrays.toString((String[]) game.get("highScoreNames")));
        game.press(RIGHT_SOFT);
        assertEquals(0, game.state());
    }

    @Test
    public void soundMenuSetsTheLevelAtOnceAndOffStopsTheMusic() {
        game.toMainMenu(true);
        GameHost.waitFor("menu music", () -> game.soundState(0) == Player.STARTED);
        selectMenuItem(2);
        assertEquals(2, game.state());
        // With sound chosen at the prompt, the sound menu opens with its cursor on level 1.
        assertEquals(1, cursor());
        game.press(DOWN);
        // Moving the cursor sets the level at once, with no SELECT needed.
        assertEquals(2, game.get("soundLevel"));
        game.press(DOWN);
        assertEquals(3, game.get("soundLevel"));
        game.press(UP);
        game.press(UP);
        game.press(UP);
        // UP stops at 0 rather than wrapping: three UPs from level 3 reach level 0, which stops
        // the menu music.
        assertEquals(0, game.get("savedCursor"));
        GameHost.waitFor("music stopped", () -> game.soundState(0) != Player.STARTED);
        game.press(RIGHT_SOFT);
        assertEquals(0, game.state());
    }

    @Test
    public void helpScrollsWithinItsBoundsAndAboutOpens() {
        game.toMainMenu(false);
        selectMenuItem(3);
        assertEquals(10, game.state());
        game.press(UP);
        // UP at the top of the text leaves the scroll at 0.
        assertEquals(0, game.get("textScroll"));
        int lines = (Integer) game.get("textLineCount");
        int visible = (Integer) game.get("visibleLineCount");
        assertTrue(lines > visible && visible > 0);
        // Pressing DOWN once per text line overshoots on purpose. The scroll stops at lines -
        // visible, so the last line ends up at the bottom of the view.
        for (int i = 0; i < lines; i++) {
            game.press(DOWN);
        }
        assertEquals(lines - visible, game.get("textScroll"));
        game.press(RIGHT_SOFT);
        assertEquals(0, game.state());
        selectMenuItem(4);
        assertEquals(11, game.state());
        game.press(RIGHT_SOFT);
        assertEquals(0, game.state());
    }

    @Test
    public void pauseResumesTheSameRunAndQuitAsksFirst() {
        game.toMainMenu(false);
        selectMenuItem(0);
        game.hold(SWIM);
        // Kept so the test can check that resuming continues the same run instead of starting a
        // new one.
        Object player = game.get("player");
        game.press(RIGHT_SOFT);
        assertEquals(1, game.state());
        // The pause menu has three items: resume, sound and quit.
        assertEquals(3, game.get("menuItemCount"));
        game.press(SELECT);
        assertEquals(20, game.state());
        assertSame(player, game.get("player"));
        assertFalse((Boolean) game.get("gameOver"));
        game.press(RIGHT_SOFT);
        selectMenuItem(1);
        assertEquals(2, game.state());
        game.press(RIGHT_SOFT);
        // Sound is item 1 of the pause menu.
        assertEquals("sound menu BACK returns to the pause menu", 1, game.state());
        selectMenuItem(2);
        // Quit, item 2, asks first (state 22). NO returns to the pause menu; YES goes to the main
        // menu.
        assertEquals(22, game.state());
        game.press(RIGHT_SOFT);
        assertEquals(1, game.state());
        selectMenuItem(2);
        game.press(LEFT_SOFT);
        assertEquals(0, game.state());
        // Releases the key that has been held since the run began, so it does not stay held after
        // the test.
        game.release(SWIM);
    }

    @Test
    public void exitAsksThenEndsTheGameThreadAndTheMIDlet() {
        game.toMainMenu(false);
        // UP wraps to item 5, exit, which asks first (state 23).
        game.press(UP);
        game.press(SELECT);
        assertEquals(23, game.state());
        game.press(RIGHT_SOFT);
        assertEquals(0, game.state());
        game.press(UP);
        game.press(SELECT);
        game.press(LEFT_SOFT);
        Thread thread = (Thread) game.get("gameThread");
        GameHost.waitFor("game thread ended", () -> !thread.isAlive());
        GameHost.waitFor("MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != game.midlet);
        // Once the MIDlet is destroyed, its canvas field is null.
        assertNull(game.midlet.canvas);
    }

    @Test
    public void tapsActAsSoftKeysMenuItemsAndHelpArrows() {
        // A tap near the bottom-left corner counts as the left soft key, so here it answers YES at
        // the sound prompt.
        game.tap(20, 225);
        assertEquals(-1, game.state());
        game.waitState(0, 8000);
        // This is 71 + 40 + 8 = 119, within item 2's row, which opens the sound menu.
        game.tap(160, MENU_Y + 2 * 20 + 8);
        assertEquals(2, game.state());
        // Sound items are drawn 16 apart and 12 high, below the SOUNDS title.
        game.tap(160, MENU_Y + 16 + 5 + 3 * 16 + 6);
        assertEquals(3, game.get("savedCursor"));
        // A tap near the bottom-right corner counts as the right soft key, BACK.
        game.tap(300, 225);
        assertEquals(0, game.state());
        game.tap(160, MENU_Y + 3 * 20 + 8);
        assertEquals(10, game.state());
        // Below the help text, a tap right of the centre line x = 160 scrolls down one line, and a
        // tap left of it scrolls up one line.
        game.tap(175, 230);
        assertEquals(1, game.get("textScroll"));
        game.tap(145, 230);
        assertEquals(0, game.get("textScroll"));
        game.tap(300, 225);
        game.tap(160, MENU_Y + 8);
        assertEquals(20, game.state());
        game.tap(300, 225);
        // On a run, the right soft key area pauses, and a tap on the first pause item resumes the
        // run.
        assertEquals(1, game.state());
        game.tap(160, MENU_Y + 8);
        assertEquals(20, game.state());
    }

    @Test
    public void hidingTheCanvasPausesARunOrHoldsTheScreenUntilSelect() throws Exception {
        game.toMainMenu(false);
        game.press(DOWN);
        game.interrupt();
        // Hiding the canvas on the main menu holds the screen in state 30. SELECT then returns to
        // the menu with the cursor still at 1.
        assertEquals(30, game.state());
        game.press(SELECT);
        assertEquals(0, game.state());
        assertEquals(1, cursor());
        game.press(UP);
        game.press(SELECT);
        assertEquals(20, game.state());
        game.interrupt();
        // Hiding the canvas during a run opens the pause menu instead.
        assertEquals(1, game.state());
        assertEquals(3, game.get("menuItemCount"));

        Thread thread = (Thread) game.get("gameThread");
        MIDletAccess host = MIDletBridge.getMIDletAccess(game.midlet);
        // The game thread must survive this pair of calls without being replaced.
        host.pauseApp();
        host.startApp();
        assertSame("one game thread after pauseApp and startApp", thread, game.get("gameThread"));
    }
}
