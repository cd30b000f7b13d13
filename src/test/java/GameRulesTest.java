/*
 * Checks the rules the game is built on, directly against SharkGameCanvas's static maths and the
 * HeadingSprite and AnimationPlayer classes. Other checks call private canvas methods through
 * GameHost's reflection helpers. All tests share one emulator, because sprites and images need its
 * device. Any test that depends on the high-score table or the sound choice restarts the MIDlet
 * first, since JUnit does not fix the order of tests.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** The rules that play rests on. Sprites need MicroEmulator's device, so one emulator runs. */
public class GameRulesTest {

    /**
     * A single emulator for the whole class, started once and stopped once.
     */
    static GameHost game;

    @BeforeClass
    public static void startEmulator() {
        game = GameHost.start();
    }

    @AfterClass
    public static void stopEmulator() {
        game.stop();
    }

    /**
     * Converts a value to the game's fixed point, which has 13 fractional bits (8192 = 2^13). The
     * cast truncates, so fixed(0.1) is 819 and not 819.2.
     */
    static int fixed(double value) {
        return (int) (value * 8192);
    }

    @Test
    public void fixedPointKeepsSignsRoundsTowardZeroAndSaturatesDivisionByZero() {
        assertEquals(fixed(3), SharkGameCanvas.toFixed(3));
        assertEquals(fixed(-3), SharkGameCanvas.toFixed(-3));
        // fromFixed rounds toward zero for both signs, so 1.9 gives 1 and -1.9 gives -1.
        assertEquals(1, SharkGameCanvas.fromFixed(fixed(1.9)));
        assertEquals(-1, SharkGameCanvas.fromFixed(fixed(-1.9)));
        assertEquals(fixed(3), SharkGameCanvas.fixedMultiply(fixed(-1.5), fixed(-2)));
        assertEquals(fixed(-3), SharkGameCanvas.fixedMultiply(fixed(1.5), fixed(-2)));
        assertEquals(0, SharkGameCanvas.fixedMultiply(0, fixed(-2)));
        assertEquals(fixed(3.5), SharkGameCanvas.fixedDivide(fixed(7), fixed(2)));
        assertEquals(fixed(-3.5), SharkGameCanvas.fixedDivide(fixed(7), fixed(-2)));
        // -8192 * 8192 / 24576 is -2730.67, and the result shows fixedDivide truncates it toward
        // zero to -2730.
        assertEquals(-2730, SharkGameCanvas.fixedDivide(fixed(-1), fixed(3)));
        // Division by zero saturates to the largest magnitude with the dividend's sign, and 0 / 0
        // gives 0.
        assertEquals(Integer.MAX_VALUE, SharkGameCanvas.fixedDivide(fixed(7), 0));
        assertEquals(-Integer.MAX_VALUE, SharkGameCanvas.fixedDivide(fixed(-7), 0));
        assertEquals(0, SharkGameCanvas.fixedDivide(0, 0));
    }

    @Test
    public void headingSpriteHoldsVerticalSpeedCarriesSubPixelsAndStopsWhenDisabled() {
        HeadingSprite fast = new HeadingSprite(Image.createImage(8, 8), 8, 8);
        fast.setMaxSpeed(175);
        fast.setHeading(500);
        // A heading of 500 applied for one second would push the vertical speed past the limit, so
        // it is clamped to 175. A heading of -5000 is clamped to -175 the same way.
        fast.advance(fixed(1));
        assertEquals(175, fast.getVelocityY());
        fast.setHeading(-5000);
        fast.advance(fixed(1));
        assertEquals(-175, fast.getVelocityY());
        fast.setMaxSpeed(0);
        fast.advance(fixed(1));
        // With the limit removed, a full second at heading -5000 takes the speed from -175 to
        // -5175.
        assertEquals("no limit at 0", -5175, fast.getVelocityY());

        HeadingSprite slow = new HeadingSprite(Image.createImage(8, 8), 8, 8);
        slow.setVelocityY(10);
        for (int i = 0; i < 10; i++) {
            slow.advance(fixed(0.1));
        }
        // Ten steps of fixed(0.1) = 819 add up to 8190, just short of a full second, so the sprite
        // moves 9.99 pixels and lands on y 9. The fraction carried between steps keeps the total
        // close to 10 instead of losing it on every step.
        assertEquals("10 px/s for about a second", 9, slow.getY());

        slow.setEnabled(false);
        slow.setHeading(500);
        slow.advance(fixed(1));
        // While disabled, both the position and the velocity stay unchanged.
        assertEquals(9, slow.getY());
        assertEquals(10, slow.getVelocityY());
    }

    @Test
    public void animationPlayerStepsOneFrameEachDelayKeepsItsFrameOnStartAndRunsAtLeastOneFps() {
        // A 32 by 8 image cut into 8 by 8 frames gives four frames, 0 to 3.
        Sprite sprite = new Sprite(Image.createImage(32, 8), 8, 8);
        AnimationPlayer animation = new AnimationPlayer(sprite, null, 0, 3);
        animation.start();
        // One twentieth of a second in fixed point: 8192 * 8192 / 163840 truncates to 409.
        int delay = SharkGameCanvas.fixedDivide(SharkGameCanvas.toFixed(1), SharkGameCanvas.toFixed(20));
        animation.update(delay - 1);
        assertEquals(0, sprite.getFrame());
        animation.update(1);
        assertEquals(1, sprite.getFrame());
        // Three delays' worth of time in one call still moves the animation on by only one frame.
        animation.update(3 * delay);
        assertEquals("one frame a call at most", 2, sprite.getFrame());
        // start() keeps the current frame instead of rewinding to frame 0.
        animation.start();
        assertEquals(2, sprite.getFrame());
        animation.update(delay);
        // Frame 2 steps to 3, then wraps to 0.
        animation.update(delay);
        assertEquals("restarts after the last frame", 0, sprite.getFrame());

        animation.setSpeed(0);
        // A speed of 0 is raised to 1, so a frame takes one full second.
        assertEquals(1, animation.getSpeed());
        animation.update(SharkGameCanvas.toFixed(1) - 1);
        assertEquals(0, sprite.getFrame());
        animation.update(1);
        assertEquals(1, sprite.getFrame());
    }

    /**
     * Builds a record in the store's own layout: an int score, then a UTF name.
     */
    static byte[] record(int score) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(score);
        out.writeUTF("N");
        return bytes.toByteArray();
    }

    @Test
    public void highScoreTableOrdersByScoreReplacesTheLowestAndCountsATieAsHigh() throws Exception {
        GamePlayTest.writeTable(new int[] {30, 10, 50, 20, 40}, new String[] {"C", "E", "A", "D", "B"});
        game.restart();
        // A lower score sorts before a higher one (-1), a higher one after (1), and equal scores
        // compare as 0.
        assertEquals(-1, game.canvas.compare(record(5), record(9)));
        assertEquals(1, game.canvas.compare(record(9), record(5)));
        assertEquals(0, game.canvas.compare(record(9), record(9)));

        Class<?>[] score = {int.class};
        // The lowest score in the table is 10. Matching it counts as a high score, while 9 does
        // not.
        assertEquals(Boolean.TRUE, game.call("isHighScore", score, 10));
        assertEquals(Boolean.FALSE, game.call("isHighScore", score, 9));

        // 35 replaces the lowest row, 10, and the in-memory table stays sorted highest first.
        game.call("submitHighScore", score, 35);
        assertArrayEquals(new int[] {50, 40, 35, 30, 20}, (int[]) game.get("highScores"));
        RecordStore store = RecordStore.openRecordStore("SharkHighScore", false);
        int[] stored = GamePlayTest.scores(store, new String[5]);
        store.closeRecordStore();
        // The store's enumeration order is not the table's order, so both are sorted before
        // comparing.
        Arrays.sort(stored);
        assertArrayEquals(new int[] {20, 30, 35, 40, 50}, stored);
    }

    @Test
    public void aRunBelowTheTableStartsANewRunOnContinue() throws Exception {
        // With every row at 90000, a crashed run cannot reach the table, so CONTINUE skips name
        // entry.
        GamePlayTest.writeTable(new int[] {90000, 90000, 90000, 90000, 90000},
                new String[] {"A", "B", "C", "D", "E"});
        game.restart();
        game.toMainMenu(false);
        game.press(GamePlayTest.SELECT);
        Object player = game.get("player");
        GameHost.waitFor("crash", () -> (Boolean) game.get("gameOver"), 10000);
        game.press(GamePlayTest.LEFT_SOFT);
        assertEquals(20, game.state());
        assertFalse((Boolean) game.get("gameOver"));
        // A new run builds a new player sprite.
        assertNotSame(player, game.get("player"));
    }

    @Test
    public void soundOffByNoKeepsTheMenuSilent() {
        game.restart();
        game.toMainMenu(false);
        assertEquals(0, game.get("savedCursor"));
        assertTrue(game.soundState(0) != Player.STARTED);
    }

    @Test
    public void musicStopsInARunAndACrashPlaysTheDieSound() {
        game.restart();
        game.toMainMenu(true);
        GameHost.waitFor("menu music", () -> game.soundState(0) == Player.STARTED);
        game.press(GamePlayTest.SELECT);
        assertTrue(game.soundState(0) != Player.STARTED);
        GameHost.waitFor("crash", () -> (Boolean) game.get("gameOver"), 10000);
        // Player 3 starts when the crash happens.
        assertEquals(Player.STARTED, game.soundState(3));
    }

    /**
     * Runs wrapText on the event thread between paints, with a width of 310, and takes the
     * returned line count. It then copies that many lines from the start of the wrappedLines
     * buffer.
     */
    String[] wrap(String text) {
        final Object[] count = new Object[1];
        game.serially(() -> count[0] = game.call("wrapText", new Class<?>[] {String.class, int.class, int.class},
                text, 310, 1));
        String[] lines = new String[(Integer) count[0]];
        System.arraycopy((String[]) game.get("wrappedLines"), 0, lines, 0, lines.length);
        return lines;
    }

    @Test
    public void textWrapsOnTildeAfterADelimiterOrWithinALongWord() {
        // Each ~ forces a line break, and ~~ produces no empty line.
        assertArrayEquals(new String[] {"AB", "CD", "EF"}, wrap("AB~CD~~EF"));
        // A line too long for the width breaks after the last space that fits, and that space
        // stays on the first line.
        assertArrayEquals(new String[] {"HELLO THERE WONDERFUL ", "WORLD OF SHARKS"},
                wrap("HELLO THERE WONDERFUL WORLD OF SHARKS"));
        // A single word wider than the line is cut inside the word: 25 letters, then the remaining
        // 5.
        assertArrayEquals(new String[] {"AAAAAAAAAAAAAAAAAAAAAAAAA", "AAAAA"},
                wrap("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAA"));
    }
}
