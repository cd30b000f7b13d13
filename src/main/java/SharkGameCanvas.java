/*
 * Runs a full-screen MIDP game on a 320×240 canvas. Besides the play screen it has a sound prompt,
 * splash screens, menus, help and about text, a six-character name entry and a five-entry
 * high-score table kept in a record store. In play, the player sprite scrolls right through random
 * tile terrain while sharks, bubbles and seaweed are reused from fixed pools. One integer, state,
 * drives everything: keyPressed only records a key, and run, on its own thread, consumes it each
 * 40 ms frame, updates the current state, then calls repaint and serviceRepaints so paint draws
 * that state. Frame time is carried as fixed-point seconds with 13 fraction bits, built by the
 * static helpers at the end.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Runnable supplies the game loop in run, and RecordComparator lets compare order high-score
 * records by the int at the start of each record.
 */
public final class SharkGameCanvas extends GameCanvas implements Runnable, RecordComparator {

    private GameMIDlet midlet;
    private boolean running;
    private Thread gameThread;
    /**
     * Screen state read by run, paint and the key and pointer handlers: -2 sound prompt, -1
     * splash, 0 main menu, 1 pause menu, 2 sound menu, 10 help, 11 about, 12 name entry, 13
     * high-score table, 20 play, 21 game-over screen, 22 quit prompt, 23 exit prompt, 30 resume
     * prompt after the canvas was hidden, 50 expired screen. States 0 to 2 also pick the row of
     * the menu tables.
     */
    private int state;
    /**
     * Chooses the menu table: 0 picks menuTraditional, 1 picks menuSimplified and any other value
     * menuEnglish, so starting at 2 gives the English menus.
     */
    private int language = 2;
    /**
     * Each image index appears three times, so a sprite stepped once per frame shows each image
     * for three frames. Callers wrap at sequence position 14, so positions 0 to 13 cycle: images 0
     * to 3 for three frames each and image 4 for two; position 15 (image 5) is set only when the
     * player dies.
     */
    private int[] frameSequence = {0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5};
    /**
     * Soft-key label anchors set in the constructor: left labels are left-aligned at x 10, right
     * labels right-aligned at x 310, both at y 240 − 16 − 10 = 214 using the large line height.
     */
    private int softKeyLeftX;
    private int softKeyRightX;
    private int softKeyY;
    /**
     * Index into splashImages while state is -1; it advances every two seconds, and the splash
     * ends when it reaches 2.
     */
    private int splashTicks;
    private Image[] splashImages;
    /**
     * Time of the last splash step or of entering the game-over screen; both states wait until
     * more than 2000 ms have passed since it.
     */
    private long stateTimestamp;
    private boolean usePartnerLogo = true;
    /**
     * Only the latest key press is kept: keyPressed stores the code and sets keyPending, and run
     * handles it at most once per frame and clears the flag, so a second press before the next
     * frame replaces the first.
     */
    private int lastKeyCode;
    private boolean keyPending;
    /**
     * Number of wrapped lines that fit the text area. drawWrappedLines sets it during paint, and
     * the DOWN key and the down arrow compare textScroll + visibleLineCount with textLineCount, so
     * scrolling uses the value from the last paint.
     */
    private static int visibleLineCount;
    private static int textLineCount;
    /**
     * Output of wrapText; each call makes a new 150-slot array, so slots past the returned count
     * are null and drawWrappedLines skips them.
     */
    private static String[] wrappedLines;
    /**
     * Layout metrics set by setFontSize, 16×16 for option 0 and 12×12 for option 1. They only feed
     * position arithmetic; the Graphics font is never changed.
     */
    private static int charWidth;
    private static int lineHeight;
    /**
     * Index of the first wrapped line shown; reset to 0 whenever new text is wrapped.
     */
    private static int textScroll;
    /**
     * Rows follow menuEnglish's layout and are picked by the current state: row 0 for state 0, row
     * 1 for state 1, row 2 for state 2. Used when language is 0.
     */
    private String[][] menuTraditional = {{"\u958b\u59cb", "\u5206\u6578", "\u8072\u97f3", "\u5e6b\u52a9", "\u95dc\u65bc",
            "\u9000\u51fa"}, {"\u91cd\u65b0\u958b\u59cb", "\u8072\u97f3", "\u96e2\u958b"},
            {"\u95dc", "\u4f4e", "\u4e2d", "\u9ad8"},
            {"\u7e41\u9ad4\u4e2d\u6587", "\u7c21\u9ad4\u4e2d\u6587", "\u82f1\u6587"},
            {"\u7e7c\u7e8c", "\u65b0\u904a\u6232"}};
    /**
     * Same row layout as menuEnglish; used when language is 1.
     */
    private String[][] menuSimplified = {{"\u5f00\u59cb", "\u5206\u6570", "\u58f0\u97f3", "\u5e2e\u52a9", "\u5173\u4e8e",
            "\u9000\u51fa"}, {"\u91cd\u65b0\u5f00\u59cb", "\u58f0\u97f3", "\u79bb\u5f00"},
            {"\u5173", "\u4f4e", "\u4e2d", "\u9ad8"},
            {"\u7e41\u4f53\u4e2d\u6587", "\u7b80\u4f53\u4e2d\u6587", "\u82f1\u6587"},
            {"\u7ee7\u7eed", "\u65b0\u6e38\u620f"}};
    /**
     * Row 0 is the main menu, row 1 the pause menu, row 2 the sound levels, whose positions match
     * soundLevel values 0 to 3. pointerPressed measures item widths from this table whatever the
     * language.
     */
    private String[][] menuEnglish = {{"PLAY GAME", "HIGHSCORES", "SOUND", "HELP", "ABOUT", "EXIT"},
            {"RESUME", "SOUND", "QUIT"}, {"OFF", "LOW", "MEDIUM", "HIGH"},
            {"TRADITIONAL CHINESE", "SIMPLIFIED CHINESE", "ENGLISH"}, {"CONTINUE GAME", "NEW GAME"}};
    /**
     * In both texts '~' forces a line break in wrapText, and "~ ~" yields a blank line between
     * paragraphs because the lone space becomes a line of its own.
     */
    private String aboutText = "SHARK ATTACK VERSION 1.0~\u00a9 2011 ALL RIGHTS RESERVED.~ ~GAME DEVELOPED AND PUBLISHED BY ~BLUEFIN STUDIO~&~KELPWORKS";
    private String helpText = "Exploring the Great Barrier Reef of Australia can be a once in a lifetime experience.It could also be your last if you become lunch for a school of Great White sharks.This exciting arcade game will test every skill that you have and even that may not be enough to survive.~PRESS ANY KEY TO SWIM UP TOWARDS THE SURFACE.~PRESS RSK TO PAUSE THE GAME.";
    private String quitPrompt = "ARE YOU SURE YOU WANT TO QUIT THE GAME?";
    private String exitPrompt = "ARE YOU SURE YOU WANT TO EXIT THE GAME?";
    private String soundPrompt = "DO YOU WANT SOUND IN THE GAME?";
    /**
     * Row count of the current menu, set by setupMenu; UP and DOWN wrap the cursor within 0 to
     * menuItemCount − 1.
     */
    private int menuItemCount;
    /**
     * Y of the first menu row: a 5 px margin, the title height and one large line. Paint shifts it
     * for the sound menu and restores it before returning.
     */
    private int menuY;
    private int menuCursor;
    /**
     * After loadHighScores, index 0 holds the highest score and index 4 the lowest; names and
     * scores share indices.
     */
    private String[] highScoreNames;
    private int[] highScores;
    private RecordStore recordStore;
    private Image playerImage;
    private Image titleImage;
    private Image arrowsImage;
    /**
     * Acts as the sound switch: 0 means silent, 1 to 3 allow music and the death sound. The sound
     * prompt sets it to 1 on YES and 0 on NO, and the sound menu copies its cursor row into it.
     */
    private int savedCursor;
    private Player[] sounds;
    /**
     * Set to 1 when the sound menu is opened from the pause menu or the table follows a submitted
     * name. The sound menu's right soft key then returns to the pause menu, and the table labels
     * its right key NEXT instead of BACK.
     */
    private int returnFlag;
    private long lastFrameTime;
    /**
     * State that hideNotify left; selecting in state 30 restores it.
     */
    private int pausedState;
    private Sprite cursorSprite;
    private static int maxNameLength = 6;
    /**
     * While true, keyReleased edits nameChars; it turns false when key -5 is released with at
     * least one character entered.
     */
    private boolean nameEntryActive;
    private char[] nameChars = {' ', ' ', ' ', ' ', ' ', ' '};
    /**
     * Next write position in nameChars, 0 to 6; the right soft key submits only when it is above
     * 0.
     */
    private int nameIndex;
    /**
     * Repeats of the same key for multi-press cycling; lastKey and keyTime hold the key and time
     * of the previous edit.
     */
    private int repeatCount;
    private int lastKey = -1;
    private long keyTime;
    private static long startTime = 0L;
    /**
     * Set by a key press during play and cleared by any key release in play; run counts it as
     * holding swim in addition to getKeyStates.
     */
    private boolean swimRequested;
    private LayerManager layers;
    /**
     * Terrain chunks generated since resetGame; the two built at reset are numbers 0 and 1, and
     * ceilings appear only once it exceeds 3.
     */
    private int chunkCount;
    /**
     * Frame time in fixed-point seconds, 8192 per second; a 40 ms frame gives 327.
     */
    private int deltaTime;
    private Image playerSpriteImage;
    private HeadingSprite player;
    /**
     * Pixels the player moved right this frame; the camera and seafloor scroll by it, and it is 0
     * after death so the view stops.
     */
    private int playerDeltaX;
    private AnimationPlayer playerAnimator;
    private boolean gameOver;
    private boolean swimUp;
    private Image bubbleImage;
    private Sprite[] bubbles;
    private int bubbleIndex;
    private Image sharkImage;
    private HeadingSprite[] sharks;
    private AnimationPlayer[] sharkAnimators;
    /**
     * Per shark slot, whether that shark spawned low (true) or high; spawnNearFloor flips at every
     * spawn so sides alternate.
     */
    private boolean[] sharkNearFloor;
    private boolean spawnNearFloor;
    /**
     * World x of the last spawned shark, used to space the next spawn.
     */
    private int lastSharkX;
    private Image backgroundImage;
    /**
     * Two copies of the background, the second mirrored, placed side by side and leapfrogged;
     * seafloorCurrent is the one further left.
     */
    private Sprite seafloorA;
    private Sprite seafloorB;
    private Sprite seafloorCurrent;
    private Image tilesImage;
    /**
     * Two 20×15 tile chunks of 16 px cells, 320 px wide each, leapfrogged; groundLayerCurrent is
     * the one the view leaves first.
     */
    private TiledLayer groundLayerA;
    private TiledLayer groundLayerB;
    private TiledLayer groundLayerCurrent;
    /**
     * Last step of the ceiling and floor generators: 0 moved the edge down a row, 1 kept it, 2
     * moved it up. The next step may not reverse the previous one.
     */
    private int ceilingPrevState;
    private int floorPrevState;
    /**
     * Current tile rows of the ceiling and floor edges, carried across chunks so neighbouring
     * chunks join. The floor stays within rows 7 to 14; the ceiling can sit as high as -2, where
     * nothing is drawn.
     */
    private int ceilingRow;
    private int floorRow;
    /**
     * Set from the score each frame: 10 below 1000, 9 from 1000, 8 from 2000, 7 from 3000. The
     * ceiling may not descend to within maxGap rows of the floor, so a smaller value lets it reach
     * lower.
     */
    private int maxGap;
    /**
     * Per-column edge rows of the chunk generated last, read for shark and seaweed placement right
     * after generation.
     */
    private int[] floorRows;
    private int[] ceilingRows;
    private int score;
    private int bestScore;
    /**
     * World rectangle shown through the LayerManager. The world is 240 px tall and viewHeight is
     * 240, so viewTop stays at 0 unless the player rises above the top.
     */
    private int viewLeft;
    private int viewTop;
    private int viewWidth;
    private int viewHeight;
    private int frameCounter;
    private int screenWidth;
    private int screenHeight;
    private Image seaweedImage;
    private Sprite[] seaweedLeft;
    private Sprite[] seaweedRight;
    private long animationTime;
    /**
     * Resources for sounds 0 to 3; index 0 is the music and index 3 plays on death. Names ending
     * in "mid" load as MIDI, others as WAV.
     */
    private String[] soundFiles = {"/latrendy.mid", "fish_swim_up.mid", "fish_catch_fly.mid", "fish_die.mid"};
    private int currentSound;
    private VolumeControl volumeControl;
    /**
     * Volume step 1 to 3; setVolume sets the music player to soundLevel × 30.
     */
    private int soundLevel;
    /**
     * 24-bit generator state shared by nextRandom and the bubble drift, seeded from the clock in
     * the constructor.
     */
    private int randomSeed;
    /**
     * Fraction bits for the fixed-point helpers; 13 makes one equal 8192.
     */
    private static int defaultFracBits = 13;
    private static int fracBits;
    private static int fracMask;
    private static int decimalExp;
    private static int decimalPow;
    private static int oneFixed;
    private static int fixedConstant;
    /**
     * Each table is kept raw and as a copy that the static initializer shifts down to fracBits.
     */
    private static final int[] fixedTableA;
    private static int[] fixedTableAShifted;
    private static final int[] fixedTableB;
    private static int[] fixedTableBShifted;
    private static final int[] fixedTableC;
    private static int[] fixedTableCShifted;
    private static final int[] fixedTableD;
    private static int[] fixedTableDShifted;

    // Precompute the fixed-point constants for the default precision.
    static {
        // fracBits and fracMask stay 0 if the precision check below fails, which would make
        // toFixed and fromFixed plain integer copies.
        fracBits = 0;
        fracMask = 0;
        fixedTableA = new int[]{16342350, 356589659};
        fixedTableAShifted = new int[fixedTableA.length];
        fixedTableB = new int[]{-20110432, 79737141, 227756102, 1686557206};
        fixedTableBShifted = new int[fixedTableB.length];
        fixedTableC = new int[]{1431655765, 858993459, 613566760, 477218077, 390489238, 328862160, 317788895};
        fixedTableCShifted = new int[fixedTableC.length];
        fixedTableD = new int[]{357913941, -5965232, 142029, -3550, 88};
        fixedTableDShifted = new int[fixedTableD.length];
        int shift = defaultFracBits;
        // Only 0 to 30 fraction bits are accepted; at 13 bits fixedConstant is the raw constant
        // shifted right by 16.
        if (shift <= 30 && shift >= 0) {
            fracBits = shift;
            fixedConstant = shift <= 29 ? 1686629713 >> 29 - shift : 1686629713 << shift - 29;
            oneFixed = 1 << shift;
            for (int i = 0; i < fixedTableA.length; i++) {
                // Tables A, C and D are shifted right by 31 − fracBits (18 at 13 bits) and table B
                // by 30 − fracBits (17); the arithmetic right shift keeps negative entries
                // negative.
                fixedTableAShifted[i] = shift <= 31 ? fixedTableA[i] >> 31 - shift : fixedTableA[i] << shift - 31;
            }
            for (int i = 0; i < fixedTableB.length; i++) {
                fixedTableBShifted[i] = shift <= 30 ? fixedTableB[i] >> 30 - shift : fixedTableB[i] << shift - 30;
            }
            for (int i = 0; i < fixedTableC.length; i++) {
                fixedTableCShifted[i] = shift <= 31 ? fixedTableC[i] >> 31 - shift : fixedTableC[i] << shift - 31;
            }
            for (int i = 0; i < fixedTableD.length; i++) {
                fixedTableDShifted[i] = shift <= 31 ? fixedTableD[i] >> 31 - shift : fixedTableD[i] << shift - 31;
            }
            // The low fracBits bits, 8191 at 13 bits, used to split values into integer and
            // fraction parts in fixedMultiply.
            fracMask = oneFixed - 1;
            // decimalPow ends as the largest power of ten not above 2^(30 − fracBits). At 13 bits
            // the limit is 131072; the loop stops at 1000000 with exponent 6, and the step back
            // gives 100000 and 5.
            int sDivisor = 1 << 30 - shift;
            decimalPow = 1;
            decimalExp = 0;
            while (decimalPow <= sDivisor) {
                decimalPow *= 10;
                decimalExp++;
            }
            decimalPow /= 10;
            decimalExp--;
        }
    }

    /**
     * super(false) keeps key events flowing to keyPressed and keyReleased, while play still polls
     * getKeyStates. Order matters: images load before the cursor sprite uses them, the large font
     * is set before softKeyY, and the store opens before loadHighScores.
     */
    public SharkGameCanvas(GameMIDlet gameMidlet) {
        super(false);
        this.midlet = gameMidlet;
        // Seeds from the clock's low 32 bits; nextRandom masks the state to 24 bits on first use.
        this.randomSeed = (int) System.currentTimeMillis();

        setFullScreenMode(true);

        this.splashImages = new Image[2];
        loadImages(1);

        // The menu cursor reuses the player sheet with 67×40 frames and the shared frame sequence.
        this.cursorSprite = new Sprite(this.playerImage, 67, 40);
        this.cursorSprite.setFrame(0);
        this.cursorSprite.setFrameSequence(this.frameSequence);

        setFontSize(0);

        // With font option 0 set just above, lineHeight is 16, giving 214.
        this.softKeyY = 240 - lineHeight - 10;
        this.softKeyLeftX = 10;
        this.softKeyRightX = 310;

        this.highScoreNames = new String[5];
        this.highScores = new int[5];
        // loadHighScores runs in finally, so it runs even when opening throws; its own catch
        // absorbs errors from a store that did not open.
        try {
            this.recordStore = RecordStore.openRecordStore("SharkHighScore", true);
        } catch (RecordStoreNotFoundException rse) {
        } catch (RecordStoreException rse) {
            System.out.println(new StringBuffer().append("Record Store Exception ").append(rse).toString());
        } finally {
            loadHighScores();
        }

        // The first screen, state -2, shows this prompt with YES and NO; it is wrapped here
        // because paint only draws wrappedLines.
        textLineCount = wrapText(this.soundPrompt, 310, 1);
        textScroll = 0;

        this.state = -2;

        // loadSounds sets soundLevel to 1 and applies its volume before any music can play.
        loadSounds();
        loadTitleImage();
    }

    /**
     * running is set before start, otherwise run's loop would end at once.
     */
    public final void startGameThread() {
        // startApp runs again after pauseApp while the game thread still runs; it goes on alone.
        if (this.running) {
            return;
        }
        this.gameThread = new Thread(this);
        this.running = true;
        this.gameThread.start();
    }

    /**
     * Each iteration is one frame: handle at most one key, update the current state, paint
     * synchronously, adjust the music, then sleep toward a 40 ms period. All of it sits in one
     * try, so an exception from any frame leaves the loop and skips the shutdown calls after it.
     */
    public final void run() {
        try {
            while (this.running) {
                long now = System.currentTimeMillis();
                // On the first frame lastFrameTime is 0, so the difference is huge; the clamp
                // below keeps that first step to 100 ms.
                int elapsed = (int) (now - this.lastFrameTime);
                if (elapsed > 100) {
                    elapsed = 100;
                }
                // Elapsed time in seconds as a fixed-point value.
                this.deltaTime = fixedDivide(toFixed(elapsed), toFixed(1000));
                this.lastFrameTime = now;

                // -6 serves as the left soft key and -7 as the right one: paint draws their labels
                // in the bottom corners, and pointerPressed maps taps there to these codes.
                if (this.keyPending) {
                    if (this.lastKeyCode == -6) {
                        handleSelect();
                    } else if (this.lastKeyCode == -7) {
                        if (this.state == 10 || this.state == 11) {
                            this.state = 0;
                            setupMenu();
                        } else if (this.state == 20) {
                            if (!this.gameOver) {
                                this.state = 1;
                                setupMenu();
                            }
                        } else if (this.state == 12 && this.nameIndex > 0) {
                            this.returnFlag = 1;
                            submitHighScore(this.score);
                            this.state = 13;
                        } else if (this.state == 13) {
                            this.state = 0;
                            setupMenu();
                        } else if (this.state == 50) {
                            this.running = false;
                        } else if (this.state == 22) {
                            this.state = 1;
                            setupMenu();
                        } else if (this.state == 23) {
                            this.state = 0;
                            setupMenu();
                        } else if (this.state == -2) {
                            this.savedCursor = 0;
                            this.state = -1;
                            this.splashTicks = 0;
                            this.stateTimestamp = System.currentTimeMillis();
                        } else if (this.state == 2) {
                            if (this.returnFlag == 1) {
                                this.state = 1;
                                setupMenu();
                            } else {
                                this.state = 0;
                                setupMenu();
                            }
                        }
                    } else if (this.state != 20) {
                        switch (getGameAction(this.lastKeyCode)) {
                            case UP:
                                // Only menu states move the cursor, and it wraps: UP from row 0
                                // lands on the last row.
                                if (this.state >= 0 && this.state <= 3) {
                                    if (this.menuCursor <= 0) {
                                        this.menuCursor = this.menuItemCount - 1;
                                    } else {
                                        this.menuCursor--;
                                    }
                                    // In the sound menu moving the cursor applies the choice at
                                    // once: savedCursor takes the row, so row 0 silences music,
                                    // and rows 1 to 3 also set the volume.
                                    if (this.state == 2) {
                                        this.savedCursor = this.menuCursor;
                                        if (this.menuCursor >= 1) {
                                            this.soundLevel = this.menuCursor;
                                            setVolume(0);
                                        }
                                    }
                                }
                                // UP scrolls help or about text back until the first line shows.
                                if ((this.state == 10 || this.state == 11) && textScroll > 0) {
                                    textScroll--;
                                }
                                break;
                            case DOWN:
                                if (this.state >= 0 && this.state <= 3) {
                                    if (this.menuCursor >= this.menuItemCount - 1) {
                                        this.menuCursor = 0;
                                    } else {
                                        this.menuCursor++;
                                    }
                                    if (this.state == 2) {
                                        this.savedCursor = this.menuCursor;
                                        if (this.menuCursor >= 1) {
                                            this.soundLevel = this.menuCursor;
                                            setVolume(0);
                                        }
                                    }
                                }
                                // DOWN stops once the last line is visible: with 12 lines and 5
                                // visible, textScroll tops out at 7.
                                if ((this.state == 10 || this.state == 11) && textScroll + visibleLineCount < textLineCount) {
                                    textScroll++;
                                }
                                break;
                            case FIRE:
                                // FIRE selects, except on the name entry and the three YES/NO
                                // prompts, which answer only to the soft keys.
                                if (this.state != 20 && this.state != 12 && this.state != 22 && this.state != 23
                                        && this.state != -2) {
                                    handleSelect();
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        this.swimRequested = true;
                    }
                    this.keyPending = false;
                }

                switch (this.state) {
                    case -1:
                        // Every 2 s the next splash image shows; after the second, the main menu
                        // opens and the splash images are dropped. splashTicks reaches 2 only in
                        // the step that leaves state -1, so paint never indexes splashImages with
                        // 2.
                        if (System.currentTimeMillis() - this.stateTimestamp > 2000L) {
                            this.splashTicks++;
                            if (this.splashTicks >= 2) {
                                this.state = 0;
                                setupMenu();
                                unloadImages(1);
                            }
                            this.stateTimestamp = System.currentTimeMillis();
                        }
                        break;
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        // Animates the menu cursor, wrapping at sequence position 14 as the player
                        // does.
                        this.cursorSprite.nextFrame();
                        if (this.cursorSprite.getFrame() == 14) {
                            this.cursorSprite.setFrame(0);
                        }
                        break;
                    case 20: {
                        int keyState = getKeyStates();
                        if (!this.gameOver) {
                            // Swimming means any key held now or a press not yet released.
                            this.swimUp = (keyState != 0);
                            if (this.swimRequested) {
                                this.swimUp = true;
                            }
                            // The heading is reset to 500 each frame, then turned only while
                            // swimming and either the reference y is greater than 0 with a
                            // negative heading or it is greater than the 40 px sprite height; a
                            // positive heading turns by -2000, any other by -1000.
                            this.player.setHeading(500);
                            int playerHeading = this.player.getHeading();
                            int playerPixelY = this.player.getRefPixelY();
                            boolean closeToTop = (playerPixelY > 0) && (playerHeading < 0);
                            boolean closeToBottom = playerPixelY > this.player.getHeight();
                            if (this.swimUp && (closeToTop || closeToBottom)) {
                                if (playerHeading > 0) {
                                    this.player.turn(-2000);
                                } else {
                                    this.player.turn(-1000);
                                }
                            }
                            // The reference pixel's x change this frame becomes playerDeltaX for
                            // the camera.
                            int oldPlayerPixelX = this.player.getRefPixelX();
                            this.player.advance(this.deltaTime);
                            this.playerDeltaX = this.player.getRefPixelX() - oldPlayerPixelX;
                            // The animator speed is only written when it differs: 80 while
                            // swimming, 20 otherwise.
                            if (!this.swimUp) {
                                if (this.playerAnimator.getSpeed() != 20) {
                                    this.playerAnimator.setSpeed(20);
                                }
                            } else if (this.playerAnimator.getSpeed() != 80) {
                                this.playerAnimator.setSpeed(80);
                            }
                            this.player.nextFrame();
                            if (this.player.getFrame() == 14) {
                                this.player.setFrame(0);
                            }
                            // Bubbles come from a ring of 16. Each frame the player's top is below
                            // y 0, the next slot is reused even if still visible and placed 5 px
                            // below the reference point, shifted right by half the sprite width
                            // minus 5.
                            if (this.player.getY() > 0) {
                                Sprite bubble = this.bubbles[this.bubbleIndex];
                                this.bubbleIndex++;
                                if (this.bubbleIndex == 16) {
                                    this.bubbleIndex = 0;
                                }
                                bubble.setVisible(true);
                                bubble.setRefPixelPosition(this.player.getRefPixelX() + this.player.getWidth() / 2 - 5,
                                        this.player.getRefPixelY() + 5);
                            }
                        } else if (this.player.getY() > this.player.getHeight()) {
                            this.player.advance(this.deltaTime);
                        }

                        // Every bubble, shown or not, rises 3 px and shifts sideways: the 24-bit
                        // seed shifted right by 8 gives 0 to 65535, and % 6 − 3 maps that to
                        // −3..2. Bubbles hide at reference y 32 or above or on touching terrain.
                        for (int i = 0; i < 16; i++) {
                            Sprite bubble = this.bubbles[i];
                            this.randomSeed = this.randomSeed * -554899859 + 11 & 0xFFFFFF;
                            bubble.move((this.randomSeed >>> 8) % 6 - 3, -3);
                            if (bubble.getRefPixelY() <= 32 || bubble.collidesWith(this.groundLayerA, true)
                                    || bubble.collidesWith(this.groundLayerB, true)) {
                                bubble.setVisible(false);
                            }
                        }

                        // Seaweed sways at most every 100 ms. A plant whose right edge (x + 24)
                        // has passed viewLeft is hidden, which frees it for the next chunk.
                        boolean swaySeaweed = false;
                        if (System.currentTimeMillis() - this.animationTime > 100L) {
                            swaySeaweed = true;
                            this.animationTime = System.currentTimeMillis();
                        }
                        for (int i = 0; i < 15; i++) {
                            Sprite sw = this.seaweedLeft[i];
                            if (sw.getX() + 24 <= this.viewLeft) {
                                sw.setVisible(false);
                            } else if (swaySeaweed) {
                                sw.nextFrame();
                            }
                        }
                        for (int i = 0; i < 15; i++) {
                            Sprite sw = this.seaweedRight[i];
                            if (sw.getX() + 24 <= this.viewLeft) {
                                sw.setVisible(false);
                            } else if (swaySeaweed) {
                                sw.nextFrame();
                            }
                        }

                        // Shown sharks animate and advance every frame. One leaving the 0 to 240
                        // band or touching terrain by bounding box is disabled; once wholly left
                        // of the view it is hidden, freeing its slot.
                        for (int i = 0; i < 4; i++) {
                            HeadingSprite shark = this.sharks[i];
                            if (shark.isVisible()) {
                                this.sharkAnimators[i].update(this.deltaTime);
                                shark.advance(this.deltaTime);
                                if (shark.isEnabled() && (shark.getY() < 0
                                        || shark.getY() + shark.getHeight() >= 240
                                        || shark.collidesWith(this.groundLayerA, false)
                                        || shark.collidesWith(this.groundLayerB, false))) {
                                    shark.setEnabled(false);
                                }
                                if (shark.getX() + shark.getWidth() < this.viewLeft) {
                                    shark.setVisible(false);
                                }
                            }
                        }

                        // A shown shark touching the player pixel-wise, or the player touching
                        // terrain, ends the run: the death sound plays if sound is on, the frame
                        // goes to 15, heading and horizontal speed go to 0, and vertical speed to
                        // −20, half the 40 px height.
                        if (!this.gameOver) {
                            boolean collide = false;
                            for (int i = 0; i < 4; i++) {
                                Sprite shark = this.sharks[i];
                                if (shark.isVisible() && shark.collidesWith(this.player, true)) {
                                    collide = true;
                                    break;
                                }
                            }
                            if (collide || this.player.collidesWith(this.groundLayerA, true)
                                    || this.player.collidesWith(this.groundLayerB, true)) {
                                if (this.savedCursor >= 1) {
                                    playSound(3);
                                }
                                this.playerDeltaX = 0;
                                this.gameOver = true;
                                this.player.setFrame(15);
                                this.player.setHeading(0);
                                this.player.setVelocityX(0);
                                this.player.setVelocityY(-this.player.getHeight() / 2);
                            }
                        }

                        // Score is distance: a reference x of 6060 gives 1010, which sets maxGap
                        // 9.
                        this.score = this.player.getRefPixelX() / 6;
                        if (this.score >= 3000) {
                            this.maxGap = 7;
                        } else if (this.score >= 2000) {
                            this.maxGap = 8;
                        } else if (this.score >= 1000) {
                            this.maxGap = 9;
                        } else {
                            this.maxGap = 10;
                        }

                        // Vertical camera: the view follows a player above y 0, rises when the
                        // player is above the upper third and falls when below the lower third,
                        // then is clamped so its bottom never passes 240; with viewHeight 240 that
                        // clamp keeps viewTop at 0 or less.
                        int playerTop = this.player.getY();
                        int playerBottom = this.player.getY() + this.player.getHeight();
                        if (playerTop <= 0) {
                            this.viewTop = playerTop;
                        }
                        int topBand = this.viewTop + this.viewHeight / 3;
                        int bottomBand = this.viewTop + (this.viewHeight << 1) / 3;
                        if (this.viewTop > 0 && playerTop < topBand) {
                            this.viewTop -= topBand - playerTop;
                        } else if (playerBottom > bottomBand) {
                            this.viewTop += playerBottom - bottomBand;
                        }
                        if (this.viewTop + this.viewHeight > 240) {
                            this.viewTop = 240 - this.viewHeight;
                        }
                        // The view moves by exactly the player's step, so the player keeps its
                        // screen x.
                        this.viewLeft += this.playerDeltaX;
                        this.layers.setViewWindow(this.viewLeft, this.viewTop, this.viewWidth, this.viewHeight);

                        if (!this.gameOver) {
                            // Both copies move 2 px less than the view, so the backdrop drifts
                            // left 2 px per frame on screen. When the left copy's right edge
                            // passes viewLeft it jumps two widths ahead, just right of the other,
                            // which becomes the left copy.
                            this.seafloorA.move(this.playerDeltaX - 2, 0);
                            this.seafloorB.move(this.playerDeltaX - 2, 0);
                            if (this.seafloorCurrent.getX() + this.seafloorCurrent.getWidth() <= this.viewLeft) {
                                this.seafloorCurrent.move(this.seafloorCurrent.getWidth() << 1, 0);
                                this.seafloorCurrent = this.seafloorCurrent.equals(this.seafloorA) ? this.seafloorB
                                        : this.seafloorA;
                            }

                            // The terrain chunk left the view: move it ahead and regenerate it.
                            if (this.groundLayerCurrent.getX() + 320 <= this.viewLeft) {
                                // 640 px is two chunk widths, so the chunk lands directly right of
                                // the other; generateTerrain then refills it, continuing the floor
                                // and ceiling rows from the previous chunk.
                                this.groundLayerCurrent.move(640, 0);
                                generateTerrain(this.groundLayerCurrent);

                                // One spawn candidate per column. A column qualifies when its x is
                                // at least the player width (67) times 3, 4 or 5 past the last
                                // spawn, that is 201, 268 or 335 px, and either its ceilingRows
                                // entry is negative or floor minus ceiling exceeds maxGap. The
                                // first hidden slot is taken; with all four in use, spawning stops
                                // for this chunk.
                                for (int i = 0; i < 20; i++) {
                                    boolean hasCeiling = this.ceilingRows[i] >= 0;
                                    boolean narrowGap = this.floorRows[i] - this.ceilingRows[i] <= this.maxGap;
                                    boolean farEnough = this.groundLayerCurrent.getX() + (i << 4) - this.lastSharkX
                                            >= this.player.getWidth() * (3 + nextRandom(3));
                                    if (farEnough && (!hasCeiling || !narrowGap)) {
                                        HeadingSprite shark = null;
                                        int iShark;
                                        for (iShark = 0; iShark < 4; iShark++) {
                                            shark = this.sharks[iShark];
                                            if (!shark.isVisible()) {
                                                shark.setVisible(true);
                                                shark.setEnabled(true);
                                                break;
                                            }
                                        }
                                        if (iShark == 4) {
                                            break;
                                        }
                                        int sharkAbsX = this.groundLayerCurrent.getX() + (i << 4);
                                        this.lastSharkX = sharkAbsX;
                                        // Spawns alternate sides. A low shark starts at reference
                                        // y viewHeight − 70 = 170 with vertical speed −30 and is
                                        // nudged up 2 px at a time until clear of this chunk; a
                                        // high one starts at y 35 with speed 30 and is nudged
                                        // down. The continue skips the high-shark code.
                                        if (this.spawnNearFloor) {
                                            shark.setRefPixelPosition(sharkAbsX, this.viewHeight - 70);
                                            shark.setVelocityY(-30);
                                            while (shark.collidesWith(this.groundLayerCurrent, false)) {
                                                shark.move(0, -2);
                                            }
                                            this.sharkNearFloor[iShark] = this.spawnNearFloor;
                                            this.spawnNearFloor = false;
                                            continue;
                                        }
                                        shark.setRefPixelPosition(sharkAbsX, 35);
                                        shark.setVelocityY(30);
                                        while (shark.collidesWith(this.groundLayerCurrent, false)) {
                                            shark.move(0, 2);
                                        }
                                        this.sharkNearFloor[iShark] = this.spawnNearFloor;
                                        this.spawnNearFloor = true;
                                    }
                                }

                                // Seaweed for the first 15 columns. About one column in five gets
                                // a plant from seaweedLeft, drawn in front of the ground; its row
                                // is floorRows[i] − 1 plus 0 to 17 − floorRows[i], times 16: a
                                // floor at row 10 gives rows 9 to 16, y 144 to 256.
                                for (int i = 0; i < 15; i++) {
                                    if (nextRandom(5) == 0) {
                                        Sprite sw = null;
                                        for (int iSeaWeed = 0; iSeaWeed < 15; iSeaWeed++) {
                                            sw = this.seaweedLeft[iSeaWeed];
                                            if (!sw.isVisible()) {
                                                sw.setVisible(true);
                                                sw.setFrame(nextRandom(sw.getFrameSequenceLength()));
                                                break;
                                            }
                                        }
                                        if (sw != null) {
                                            sw.setPosition(this.groundLayerCurrent.getX() + 8 + (i << 4),
                                                    this.floorRows[i] - 1 + nextRandom(18 - this.floorRows[i]) << 4);
                                        }
                                    }
                                    // About one column in ten also gets a plant from seaweedRight,
                                    // drawn behind the ground, with its top on the floor row.
                                    if (nextRandom(10) == 0) {
                                        Sprite sw = null;
                                        for (int iSeaWeed = 0; iSeaWeed < 15; iSeaWeed++) {
                                            sw = this.seaweedRight[iSeaWeed];
                                            if (!sw.isVisible()) {
                                                sw.setVisible(true);
                                                sw.setFrame(nextRandom(sw.getFrameSequenceLength()));
                                                break;
                                            }
                                        }
                                        if (sw != null) {
                                            sw.setPosition(this.groundLayerCurrent.getX() + 8 + (i << 4),
                                                    this.floorRows[i] << 4);
                                        }
                                    }
                                }
                                // The other chunk is now the one the view leaves next.
                                this.groundLayerCurrent = this.groundLayerCurrent.equals(this.groundLayerA)
                                        ? this.groundLayerB : this.groundLayerA;
                            }
                        }
                        break;
                    }
                    // The game-over screen waits 2 s, then opens name entry when isHighScore(0)
                    // holds, that is when the lowest stored score is 0 or less, and otherwise
                    // shows the table.
                    case 21:
                        if (System.currentTimeMillis() - this.stateTimestamp > 2000L) {
                            if (isHighScore(0)) {
                                this.state = 12;
                                for (int j = maxNameLength - 1; j >= 0; j--) {
                                    this.nameChars[j] = ' ';
                                }
                                this.nameIndex = 0;
                                this.nameEntryActive = true;
                                break;
                            }
                            this.state = 13;
                        }
                        break;
                    default:
                        break;
                }

                // serviceRepaints returns only after paint has run, so this frame is drawn before
                // the music logic and the sleep.
                repaint();
                serviceRepaints();

                // While shown with sound on, the music in sounds[0] is restarted whenever it is
                // not playing, which repeats it, in every state except the sound prompt, pause
                // menu, resume prompt and play; in those it is stopped.
                if (isShown() && this.savedCursor >= 1) {
                    if (this.state != -2 && this.state != 1 && this.state != 30 && this.state != 20) {
                        if (this.sounds[0].getState() != Player.STARTED) {
                            playSound(0);
                        }
                    } else if (this.sounds[0].getState() == Player.STARTED) {
                        stopSound();
                    }
                }
                // With sound off, music still playing is stopped.
                if (this.savedCursor == 0 && this.currentSound != -1 && this.sounds[0].getState() == Player.STARTED) {
                    stopSound();
                }

                // Frames are paced to 40 ms; a frame that took longer runs the next one at once.
                int diffTime = (int) (System.currentTimeMillis() - now);
                if (diffTime <= 40) {
                    try {
                        Thread.sleep(40 - diffTime);
                    } catch (Exception me) {
                        System.out.println(new StringBuffer().append(" Thread Sleep Problem").append(me.getMessage())
                                .toString());
                    }
                }
            }
            // Reached when running turns false from the exit prompt or the expired screen; the
            // MIDlet is told to shut down and the images are dropped.
            this.midlet.destroyApp(true);
            unloadImages(2);
        } catch (Exception me) {
            System.out.println(new StringBuffer().append(" Exception in the main thread ").append(me.getMessage())
                    .toString());
        }
    }

    /**
     * Clears the 320×240 screen, then draws the current state. Anchors are Graphics constants: 20
     * is TOP|LEFT, 17 TOP|HCENTER, 24 TOP|RIGHT and 3 VCENTER|HCENTER.
     */
    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);

        switch (this.state) {
            case -2:
            case 10:
            case 11:
            case 22:
            case 23: {
                setFontSize(1);
                g.drawImage(this.backgroundImage, 0, 0, 20);
                g.drawImage(this.titleImage, 160, 5, 17);
                // The sound, quit and exit prompts centre their text near y 120 with YES and NO
                // keys; help and about get a heading and a scrolling area below the title.
                if (this.state != 10 && this.state != 11) {
                    g.translate(5, 0);
                    // The last argument is the text area height; drawWrappedLines divides it by 22
                    // to get the visible line count.
                    drawWrappedLines(g, 160, 120 - lineHeight, 17, 1, 0,
                            240 - (5 + this.titleImage.getHeight() + 10 + 16 + 10));
                    g.translate(-5, 0);
                    drawSoftKeys(g, "YES", "NO");
                } else {
                    String title = "";
                    if (this.state == 10) {
                        title = "HELP";
                    }
                    if (this.state == 11) {
                        title = "ABOUT";
                    }
                    g.translate(5, 0);
                    setFontSize(0);
                    drawOutlinedText(g, title, 160, 5 + this.titleImage.getHeight() + 5, 17, 0);
                    setFontSize(1);
                    // For help and about with, say, a 60 px title, the area is 240 − 121 = 119 px,
                    // so five 22 px lines show.
                    drawWrappedLines(g, 160, 5 + this.titleImage.getHeight() + 15 + 16, 17, 1, 0,
                            240 - (5 + this.titleImage.getHeight() + 30 + 16 + 10));
                    g.translate(-5, 0);
                    drawSoftKeys(g, null, "BACK");
                }
                // Scroll arrows: left half of the image points up, right half points down.
                if (textScroll > 0) {
                    g.setClip(155 - this.arrowsImage.getWidth() / 2, 240 - this.arrowsImage.getHeight(),
                            this.arrowsImage.getWidth() / 2, this.arrowsImage.getHeight());
                    g.drawImage(this.arrowsImage, 155, 240 - this.arrowsImage.getHeight(), 24);
                }
                if (textScroll + visibleLineCount < textLineCount) {
                    g.setClip(165, 240 - this.arrowsImage.getHeight(), this.arrowsImage.getWidth() / 2,
                            this.arrowsImage.getHeight());
                    g.drawImage(this.arrowsImage, 165, 240 - this.arrowsImage.getHeight(), 20);
                }
                // Restores the full-screen clip after drawing the arrow halves.
                g.setClip(0, 0, 320, 240);
                return;
            }
            case -1:
                // splashTicks 0 shows the first logo alone; 1 shows the splash with the title
                // image above it.
                g.drawImage(this.splashImages[this.splashTicks], 160, 120, 3);
                if (this.splashTicks == 1) {
                    g.drawImage(this.titleImage, 106, 5, 17);
                    return;
                }
                break;
            case 0:
            case 1:
            case 2: {
                // Menu paints reload title.png from the JAR before drawing it.
                loadTitleImage();
                g.drawImage(this.backgroundImage, 0, 0, 20);
                g.drawImage(this.titleImage, 160, 5, 17);
                int nSaveY = this.menuY;
                setFontSize(0);
                // The sound menu draws a SOUNDS heading at menuY, then moves menuY down one large
                // line plus 5 px for the small-font rows and restores it at the end, so
                // setupMenu's value stays the base for later frames and taps.
                if (this.state == 2) {
                    drawOutlinedText(g, "SOUNDS", 160, this.menuY, 17, 1);
                    nSaveY = this.menuY;
                    this.menuY += lineHeight + 5;
                    setFontSize(1);
                }
                for (int i = 0; i < this.menuItemCount; i++) {
                    if (i == this.menuCursor) {
                        // Rows are lineHeight + 4 apart; the cursor sprite sits at x 0, 15 px
                        // above the selected row.
                        this.cursorSprite.setPosition(0, this.menuY + i * (lineHeight + 4) - 15);
                        this.cursorSprite.paint(g);
                        if (this.language == 0) {
                            drawOutlinedText(g, this.menuTraditional[this.state][i], 160,
                                    this.menuY + i * (lineHeight + 4), 17, 0);
                        } else if (this.language == 1) {
                            drawOutlinedText(g, this.menuSimplified[this.state][i], 160,
                                    this.menuY + i * (lineHeight + 4), 17, 0);
                        } else {
                            drawOutlinedText(g, this.menuEnglish[this.state][i], 160,
                                    this.menuY + i * (lineHeight + 4), 17, 0);
                        }
                    } else if (this.language == 0) {
                        drawOutlinedText(g, this.menuTraditional[this.state][i], 160,
                                this.menuY + i * (lineHeight + 4), 17, 0);
                    } else if (this.language == 1) {
                        drawOutlinedText(g, this.menuSimplified[this.state][i], 160,
                                this.menuY + i * (lineHeight + 4), 17, 0);
                    } else {
                        drawOutlinedText(g, this.menuEnglish[this.state][i], 160,
                                this.menuY + i * (lineHeight + 4), 17, 0);
                    }
                }
                // Main and pause menus offer SELECT; the sound menu offers BACK.
                if (this.state != 0 && this.state != 1) {
                    drawSoftKeys(g, null, "BACK");
                } else {
                    drawSoftKeys(g, "SELECT", null);
                }
                if (this.state == 2) {
                    this.menuY = nSaveY;
                }
                return;
            }
            case 12:
                g.drawImage(this.backgroundImage, 0, 0, 20);
                setFontSize(0);
                drawOutlinedText(g, "ENTER NAME ", 160, 120 - lineHeight * 4, 17, 0);
                setFontSize(1);
                // The six name characters, padded with spaces, centred; the underscore moves 4 px
                // right per entered character.
                drawOutlinedText(g, new String(this.nameChars), 160, 120 - lineHeight / 2, 17, 1);
                drawOutlinedText(g, "_", 160 + (this.nameIndex << 2), 120 - lineHeight / 2 + 3, 17, 1);
                if (this.nameIndex > 0) {
                    drawSoftKeys(g, "CLEAR", "NEXT");
                }
                break;
            case 13: {
                g.drawImage(this.backgroundImage, 0, 0, 20);
                g.drawImage(this.titleImage, 160, 5, 17);
                setFontSize(0);
                drawOutlinedText(g, "HIGHSCORES", 160, 5 + this.titleImage.getHeight() + 5, 17, 0);
                setFontSize(1);
                // Only entries with a positive score are listed: names right-aligned at x 140,
                // scores left-aligned at x 180, starting three lines below the heading.
                int textY = 5 + this.titleImage.getHeight() + 5;
                for (int i = 0; i < 5; i++) {
                    if (this.highScores[i] > 0) {
                        drawOutlinedText(g, new StringBuffer().append("").append(this.highScoreNames[i]).toString(),
                                140, textY + 3 * lineHeight + i * (lineHeight + 4), 24, 1);
                        drawOutlinedText(g, new StringBuffer().append("").append(this.highScores[i]).toString(),
                                180, textY + 3 * lineHeight + i * (lineHeight + 4), 20, 1);
                    }
                }
                // NEXT after a submitted name, BACK when opened from the main menu; both lead to
                // the main menu.
                if (this.returnFlag == 1) {
                    drawSoftKeys(g, null, "NEXT");
                    return;
                }
                drawSoftKeys(g, null, "BACK");
                return;
            }
            case 20:
                // The layer manager draws the view window set in run at the screen origin; the HUD
                // shows the current score and the top table entry.
                this.layers.paint(g, 0, 0);
                setFontSize(1);
                drawOutlinedText(g, new StringBuffer().append("SCORE: ").append(Integer.toString(this.score)).toString(),
                        0, 0, 20, 1);
                drawOutlinedText(g, new StringBuffer().append("BEST: ").append(Integer.toString(this.highScores[0]))
                        .toString(), 0, lineHeight + 10, 20, 1);
                if (this.gameOver) {
                    // After death, a score reaching the lowest table entry gets the high-score
                    // message; the left soft key then leads to name entry through handleSelect.
                    if (isHighScore(this.score)) {
                        drawOutlinedText(g, "CONGRATULATIONS", 160, 120 - lineHeight, 17, 1);
                        drawOutlinedText(g, "HIGH SCORE!", 160, 120 + lineHeight, 17, 1);
                        drawOutlinedText(g, "SELECT CONTINUE TO", 160, 120 + 3 * lineHeight, 17, 1);
                        drawOutlinedText(g, "ENTER YOUR NAME", 160, 120 + 5 * lineHeight, 17, 1);
                    } else {
                        drawOutlinedText(g, "TRY AGAIN!", 160, 120 - lineHeight, 17, 1);
                        drawOutlinedText(g, "SELECT CONTINUE TO", 160, 120 + lineHeight, 17, 1);
                        drawOutlinedText(g, "RESTART", 160, 120 + 3 * lineHeight, 17, 1);
                    }
                    if (this.language == 0) {
                        drawSoftKeys(g, "\u7e7c\u7e8c", null);
                        break;
                    }
                    if (this.language == 1) {
                        drawSoftKeys(g, "\u7ee7\u7eed", null);
                        break;
                    }
                    drawSoftKeys(g, "CONTINUE", "");
                    break;
                }
                drawSoftKeys(g, null, "PAUSE");
                return;
            case 21:
                g.drawImage(this.backgroundImage, 0, 0, 20);
                drawOutlinedText(g, " GAME OVER ", 160, 120, 17, 0);
                return;
            case 30:
                setFontSize(1);
                g.drawImage(this.backgroundImage, 0, 0, 20);
                g.drawImage(this.titleImage, 160, 5, 17);
                drawOutlinedText(g, "PRESS SELECT TO", 160, 120 - lineHeight, 17, 1);
                drawOutlinedText(g, "CONTINUE GAME", 160, 120 + lineHeight + 4, 17, 1);
                drawSoftKeys(g, "SELECT", null);
                return;
            case 50:
                drawOutlinedText(g, "GAME EXPIRED", 160, 120, 17, 0);
                drawSoftKeys(g, null, "EXIT");
                return;
            default:
                break;
        }
    }

    /**
     * Runs on the event thread; run picks the code up on its next frame.
     */
    protected final void keyPressed(int keyCode) {
        this.keyPending = true;
        this.lastKeyCode = keyCode;
    }

    protected final void keyReleased(int keyCode) {
        // In play, releasing any key ends a swim requested by a press; names are edited only while
        // nameEntryActive.
        if (this.state == 20) {
            this.swimRequested = false;
            return;
        }
        if (this.nameEntryActive) {
            // Letter and digit key codes reach the multi-press path.
            if ((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) || (keyCode >= 'A' && keyCode <= 'Z')
                    || (keyCode >= 'a' && keyCode <= 'z')) {
                // Repeated press of the same key cycles through its letters.
                if (this.lastKey == keyCode && this.keyTime > System.currentTimeMillis() && this.nameIndex > 0) {
                    // A repeat overwrites the last character: nameIndex steps back, repeatCount
                    // grows, and the key's branch writes the next choice and steps forward again.
                    this.nameIndex--;
                    this.repeatCount++;
                    this.keyTime = System.currentTimeMillis();
                    this.lastKey = keyCode;
                    switch (keyCode) {
                        case KEY_NUM7:
                            if (this.repeatCount < 4) {
                                this.nameChars[this.nameIndex] = (char) keyCode;
                                this.nameIndex++;
                                return;
                            }
                            if (this.repeatCount == 4) {
                                this.nameChars[this.nameIndex] = (char) keyCode;
                                this.nameIndex++;
                                return;
                            }
                            this.repeatCount = 0;
                            this.nameChars[this.nameIndex] = (char) keyCode;
                            this.nameIndex++;
                            return;
                        // KEY_NUM8 gives 'T' + repeatCount for counts 1 and 2 ('U', 'V'), the
                        // digit '8' at 3, and after that wraps to count 0 and 'T'.
                        case KEY_NUM8:
                            if (this.repeatCount < 3) {
                                this.nameChars[this.nameIndex] = (char) ('T' + this.repeatCount);
                                this.nameIndex++;
                                return;
                            }
                            if (this.repeatCount == 3) {
                                this.nameChars[this.nameIndex] = (char) keyCode;
                                this.nameIndex++;
                                return;
                            }
                            this.repeatCount = 0;
                            this.nameChars[this.nameIndex] = 'T';
                            this.nameIndex++;
                            return;
                        // KEY_NUM9 gives 'X', 'Y' and 'Z' for counts 1 to 3, the digit '9' at 4,
                        // and after that wraps to 'W'.
                        case KEY_NUM9:
                            if (this.repeatCount < 4) {
                                this.nameChars[this.nameIndex] = (char) ('W' + this.repeatCount);
                                this.nameIndex++;
                                return;
                            }
                            if (this.repeatCount == 4) {
                                this.nameChars[this.nameIndex] = (char) keyCode;
                                this.nameIndex++;
                                return;
                            }
                            this.repeatCount = 0;
                            this.nameChars[this.nameIndex] = 'W';
                            this.nameIndex++;
                            return;
                        // Other keys rewrite their own character on each repeat, resetting
                        // repeatCount after 3.
                        default:
                            if (this.repeatCount < 3) {
                                this.nameChars[this.nameIndex] = (char) keyCode;
                                this.nameIndex++;
                                return;
                            }
                            if (this.repeatCount == 3) {
                                this.nameChars[this.nameIndex] = (char) keyCode;
                                this.nameIndex++;
                                return;
                            }
                            this.repeatCount = 0;
                            this.nameChars[this.nameIndex] = (char) keyCode;
                            this.nameIndex++;
                            return;
                    }
                }
                // A fresh press appends when fewer than six characters are present: '1' types '-',
                // '8' starts at 'T', '9' at 'W', and other keys type their own code as a
                // character, the digit for KEY_NUM0 to KEY_NUM9 (codes 48 to 57) or the letter for
                // letter keys.
                if (this.nameIndex < maxNameLength) {
                    this.repeatCount = 0;
                    this.keyTime = System.currentTimeMillis();
                    this.lastKey = keyCode;
                    switch (keyCode) {
                        case KEY_NUM1:
                            this.nameChars[this.nameIndex] = '-';
                            this.nameIndex++;
                            return;
                        case KEY_NUM8:
                            this.nameChars[this.nameIndex] = 'T';
                            this.nameIndex++;
                            return;
                        case KEY_NUM9:
                            this.nameChars[this.nameIndex] = 'W';
                            this.nameIndex++;
                            return;
                        default:
                            this.nameChars[this.nameIndex] = (char) keyCode;
                            this.nameIndex++;
                            return;
                    }
                }
            } else {
                // -8 or the left soft key -6 deletes the last character; -5 with at least one
                // character ends editing.
                if ((keyCode == -8 || keyCode == -6) && this.nameIndex > 0) {
                    this.nameIndex--;
                    this.nameChars[this.nameIndex] = ' ';
                    this.keyTime = System.currentTimeMillis();
                    return;
                }
                if (keyCode == -4) {
                    this.keyTime = System.currentTimeMillis();
                    return;
                }
                if (keyCode == -5 && this.nameIndex >= 1) {
                    this.nameEntryActive = false;
                }
            }
        }
    }

    public final void pointerPressed(int x, int y) {
        // The bottom-left 80×30 corner is the left soft key; on the name entry it calls
        // keyReleased(-6) directly, deleting a character, since that screen edits on release.
        if (x > 0 && x < 80 && y > 210 && y < 240) {
            if (this.state == 12) {
                keyReleased(-6);
                return;
            }
            keyPressed(-6);
            return;
        }
        // The bottom-right corner is the right soft key.
        if (x > 240 && x < 320 && y > 210 && y < 240) {
            keyPressed(-7);
            return;
        }
        switch (this.state) {
            case 0:
                // A tap inside a row's band, from menuY + i × (lineHeight + 4) down lineHeight px,
                // moves the cursor there and posts key -5, which run passes through getGameAction;
                // where -5 maps to FIRE, the row is activated.
                for (int i = 0; i < this.menuItemCount; i++) {
                    if (x > 160 - this.menuEnglish[0][i].length() / 2 * charWidth
                            && x < 160 + this.menuEnglish[0][i].length() * charWidth
                            && y > this.menuY + i * (lineHeight + 4) && y < this.menuY + i * (lineHeight + 4) + lineHeight) {
                        this.menuCursor = i;
                        keyPressed(-5);
                    }
                }
                return;
            case 1:
                for (int i = 0; i < this.menuItemCount; i++) {
                    if (x > 160 - this.menuEnglish[1][i].length() / 2 * charWidth
                            && x < 160 + this.menuEnglish[0][i].length() * charWidth
                            && y > this.menuY + i * (lineHeight + 4) && y < this.menuY + i * (lineHeight + 4) + lineHeight) {
                        this.menuCursor = i;
                        keyPressed(-5);
                    }
                }
                return;
            case 2: {
                // Sound rows start one line plus 5 px below the heading, matching the shift paint
                // applies.
                int soundItemsY = this.menuY + lineHeight + 5;
                // The sound items are drawn in the small font, so they are hit-tested in it too.
                setFontSize(1);
                for (int i = 0; i < this.menuItemCount; i++) {
                    if (x > 160 - this.menuEnglish[2][i].length() / 2 * charWidth
                            && x < 160 + this.menuEnglish[0][i].length() * charWidth
                            && y > soundItemsY + i * (lineHeight + 4) && y < soundItemsY + i * (lineHeight + 4) + lineHeight) {
                        // A tapped sound row takes effect at once, as with the arrow keys.
                        this.menuCursor = i;
                        this.savedCursor = i;
                        this.soundLevel = i;
                        setVolume(0);
                        keyPressed(-5);
                    }
                }
                return;
            }
            case 10:
            case 11:
                // Taps on the arrow areas either side of x 160 post -1 and -2, which run reads
                // through getGameAction; where the device maps them to UP and DOWN they scroll the
                // text.
                if (x > 118 && x < 155 && y < 240 && y > 190) {
                    keyPressed(-1);
                    return;
                }
                if (x > 165 && x < 202 && y < 240 && y > 190) {
                    keyPressed(-2);
                }
                break;
            default:
                break;
        }
    }

    protected final void showNotify() {
        // hideNotify can switch play to the pause menu without setting up its rows; this does it
        // when the canvas shows again.
        if (this.state == 1) {
            setupMenu();
        }
    }

    /**
     * Music stops whenever the canvas is hidden. A running game drops to the pause menu; any other
     * screen except the resume prompt and pause menu goes to the resume prompt, remembering where
     * it was.
     */
    protected final void hideNotify() {
        stopSound();
        if (this.state == 20 && !this.gameOver) {
            this.state = 1;
            return;
        }
        if (this.state != 30 && this.state != 1) {
            this.pausedState = this.state;
            this.state = 30;
        }
    }

    private void loadTitleImage() {
        // If loading throws, titleImage stays null rather than keeping the previous image.
        this.titleImage = null;
        try {
            this.titleImage = Image.createImage("/title.png");
        } catch (Exception me) {
            System.out.println(new StringBuffer().append("Exception in loading images ").append(me.getMessage())
                    .toString());
        }
    }

    /**
     * Group 1 holds splash and menu images, group 2 the gameplay images; resetGame needs both. An
     * exception stops at the failing image and leaves the rest of that group unloaded.
     */
    private void loadImages(int gameState) {
        try {
            switch (gameState) {
                case 1:
                    // usePartnerLogo is true, so partnerLogo.png is the first splash image.
                    if (this.usePartnerLogo) {
                        this.splashImages[0] = Image.createImage("/partnerLogo.png");
                    } else {
                        this.splashImages[0] = Image.createImage("/lg.png");
                    }
                    this.splashImages[1] = Image.createImage("/splash.png");
                    this.backgroundImage = Image.createImage("/bg.png");
                    this.titleImage = Image.createImage("/title.png");
                    this.arrowsImage = Image.createImage("/arrows.png");
                    this.playerImage = Image.createImage("/player.png");
                    // The player sprite shares the player sheet image.
                    this.playerSpriteImage = this.playerImage;
                    break;
                case 2:
                    this.bubbleImage = Image.createImage("/bubble.png");
                    this.sharkImage = Image.createImage("/shark.png");
                    this.tilesImage = Image.createImage("/tiles.png");
                    this.seaweedImage = Image.createImage("/tallseaweedframes.png");
                    return;
                default:
                    return;
            }
        } catch (Exception me) {
            System.out.println(new StringBuffer().append("Exception in loading images ").append(me.getMessage())
                    .append(" in state ").append(gameState).toString());
        }
    }

    /**
     * Group 1 drops the splash images once the splash ends; group 2 drops the gameplay and menu
     * images at shutdown, then asks for garbage collection.
     */
    private void unloadImages(int gameState) {
        try {
            switch (gameState) {
                case 1:
                    this.splashImages[0] = null;
                    this.splashImages[1] = null;
                    break;
                case 2:
                    this.bubbleImage = null;
                    this.sharkImage = null;
                    this.tilesImage = null;
                    this.playerSpriteImage = null;
                    this.arrowsImage = null;
                    this.titleImage = null;
                    this.playerImage = null;
                    this.backgroundImage = null;
                    break;
                default:
                    break;
            }
            System.gc();
        } catch (Exception me) {
            System.out.println(new StringBuffer().append("Exception in loading images ").append(me.getMessage())
                    .append(" in state ").append(gameState).toString());
        }
    }

    /**
     * Handles select and the left soft key per state; from the resume prompt it returns to the
     * saved state.
     */
    private void handleSelect() {
        if (this.state == 30) {
            this.state = this.pausedState;
            return;
        }
        if (this.state == 0) {
            switch (this.menuCursor) {
                case 0:
                    // Play: music stops, gameplay images load, and resetGame builds a fresh world;
                    // loadImages must come first since resetGame makes sprites from those images.
                    stopSound();
                    this.state = 20;
                    this.gameOver = false;
                    loadImages(2);
                    resetGame();
                    return;
                case 1:
                    // Opened from the main menu, so the table offers BACK.
                    this.returnFlag = 0;
                    this.state = 13;
                    return;
                case 2:
                    // setupMenu resets the cursor to 0, so the saved choice is restored after it;
                    // when sound is on the cursor shows the volume step instead of row 1.
                    this.state = 2;
                    setupMenu();
                    this.returnFlag = 0;
                    this.menuCursor = this.savedCursor;
                    if (this.menuCursor == 1) {
                        this.menuCursor = this.soundLevel;
                        return;
                    }
                    break;
                case 3:
                    // Help and about wrap their text here, 310 px wide in the small font, before
                    // paint reads wrappedLines.
                    textLineCount = wrapText(this.helpText, 310, 1);
                    textScroll = 0;
                    this.state = 10;
                    return;
                case 4:
                    textLineCount = wrapText(this.aboutText, 310, 1);
                    textScroll = 0;
                    this.state = 11;
                    return;
                case 5:
                    textLineCount = wrapText(this.exitPrompt, 310, 1);
                    textScroll = 0;
                    this.state = 23;
                    break;
                default:
                    break;
            }
            return;
        }
        if (this.state == 1) {
            switch (this.menuCursor) {
                case 0:
                    // Resume keeps the world as it was, so play continues where it stopped.
                    this.state = 20;
                    return;
                case 1:
                    this.state = 2;
                    setupMenu();
                    this.menuCursor = this.savedCursor;
                    if (this.menuCursor == 1) {
                        this.menuCursor = this.soundLevel;
                    }
                    this.returnFlag = 1;
                    return;
                case 2:
                    textLineCount = wrapText(this.quitPrompt, 310, 1);
                    textScroll = 0;
                    this.state = 22;
                    break;
                default:
                    break;
            }
            return;
        }
        if (this.state == 20) {
            if (this.gameOver) {
                // After death, select opens name entry for a qualifying score with all six
                // characters cleared; otherwise bestScore keeps the better score and a new run
                // starts.
                if (isHighScore(this.score)) {
                    this.state = 12;
                    for (int i = maxNameLength - 1; i >= 0; i--) {
                        this.nameChars[i] = ' ';
                    }
                    this.nameIndex = 0;
                    this.nameEntryActive = true;
                    return;
                }
                if (this.score > this.bestScore) {
                    this.bestScore = this.score;
                }
                this.gameOver = false;
                resetGame();
            }
        } else {
            // YES on the quit prompt abandons the run for the main menu, YES on the exit prompt
            // ends the loop, and YES on the sound prompt turns sound on and starts the splash.
            if (this.state == 22) {
                this.state = 0;
                setupMenu();
                return;
            }
            if (this.state == 23) {
                this.running = false;
                return;
            }
            if (this.state == -2) {
                this.savedCursor = 1;
                this.state = -1;
                this.splashTicks = 0;
                this.stateTimestamp = System.currentTimeMillis();
            }
        }
    }

    /**
     * Option 0 is the large layout (16 px), option 1 the small one (12 px); any other value leaves
     * the metrics unchanged.
     */
    private static void setFontSize(int opt) {
        if (opt == 0) {
            charWidth = 16;
            lineHeight = 16;
            return;
        }
        if (opt == 1) {
            lineHeight = 12;
            charWidth = 12;
        }
    }

    // Splits a message into lines; '~' forces a line break.
    private int wrapText(String message, int windowWidth, int font) {
        // Widths are estimated as characters × 12, so in a 310 px window a line holds up to 25
        // characters (300 px) and the 26th (312 px) forces a break. Returns the number of lines
        // stored; an empty message gives 0.
        setFontSize(1);
        String curLine = "";
        wrappedLines = new String[150];
        int curLineNumber = 0;
        int lastDelimeter = 0;
        int lastDelimeterPos = 0;
        int lineLength = 0;
        for (int pos = 0; pos < message.length(); pos++) {
            char curChar = message.charAt(pos);
            lineLength++;
            curLine = new StringBuffer().append(curLine).append(message.charAt(pos)).toString();
            int lineWidth = curLine.length() * charWidth;
            // Break candidates are the space and the listed punctuation; the candidate stays at
            // the end of its line.
            if (curChar == ' ' || curChar == '.' || curChar == '!' || curChar == '?' || curChar == ','
                    || curChar == '-' || curChar == '=') {
                lastDelimeter = pos;
                lastDelimeterPos = lineLength;
            }
            // The '~' itself is dropped. A '~' that opens a line stores nothing, so "~~" adds no
            // empty line.
            if (curChar == '~') {
                if (lineLength != 1) {
                    if (curLine.length() > 0) {
                        wrappedLines[curLineNumber] = curLine.substring(0, curLine.length() - 1);
                    } else {
                        wrappedLines[curLineNumber] = "";
                    }
                    curLineNumber++;
                }
                curLine = "";
                lineLength = 0;
                lastDelimeterPos = 0;
            }

            // Keeps reading while the line fits and more characters remain.
            if (lineWidth < windowWidth && pos < message.length() - 1) {
                continue;
            }
            // With a break candidate: a fitting line on the last character is stored and the count
            // returned; an overlong line is cut just after the candidate, and reading resumes with
            // the character after it.
            if (lastDelimeterPos > 0) {
                if (lineWidth < windowWidth) {
                    wrappedLines[curLineNumber] = curLine;
                    return curLineNumber + 1;
                }
                wrappedLines[curLineNumber] = curLine.substring(0, lastDelimeterPos);
                pos = lastDelimeter;
                curLineNumber++;
                curLine = "";
                lineLength = 0;
                lastDelimeterPos = 0;
                continue;
            }
            if (lineWidth < windowWidth) {
                wrappedLines[curLineNumber] = curLine;
                return curLineNumber + 1;
            }
            // No candidate: the last character moves to the next line through pos--, splitting the
            // word.
            if (curLine.length() > 0) {
                wrappedLines[curLineNumber] = curLine.substring(0, curLine.length() - 1);
            } else {
                wrappedLines[curLineNumber] = "";
            }
            pos--;
            curLineNumber++;
            curLine = "";
            lineLength = 0;
            lastDelimeterPos = 0;
        }
        return curLineNumber;
    }

    private void drawWrappedLines(Graphics g, int nXPixel, int nYPixel, int font, int lineOffset, int anchor,
            int viewDepth) {
        setFontSize(1);
        // Line pitch is the small line height plus 10, that is 22 px; visibleLineCount becomes
        // viewDepth / 22, so 119 px gives 5 lines.
        int nLineDepth = lineHeight + 2 + 8;
        visibleLineCount = viewDepth / nLineDepth;
        for (int i = textScroll; i < textScroll + visibleLineCount; i++) {
            if (wrappedLines[i] != null) {
                drawOutlinedText(g, wrappedLines[i], 160, nYPixel + (i - textScroll) * nLineDepth, 17, 1);
            }
        }
    }

    private static void drawOutlinedText(Graphics g, String text, int xPixel, int yPixel, int anchor,
            int outlineIndex) {
        // Style 0 draws 0x02FFE5 over a 0x020279 outline, style 1 white over 0x062383, and any
        // other index plain white. The outline is four copies offset one pixel diagonally, drawn
        // first so the main text lands on top; empty text draws nothing.
        int outlineColor = 0;
        int textColor = 0xFFFFFF;
        boolean outliner = false;
        if (outlineIndex == 0) {
            outliner = true;
            outlineColor = 0x020279;
            textColor = 0x02FFE5;
        } else if (outlineIndex == 1) {
            outliner = true;
            outlineColor = 0x062383;
            textColor = 0xFFFFFF;
        }

        if (text.length() > 0) {
            if (outliner) {
                g.setColor(outlineColor);
                g.drawString(text, xPixel - 1, yPixel - 1, anchor);
                g.drawString(text, xPixel - 1, yPixel + 1, anchor);
                g.drawString(text, xPixel + 1, yPixel + 1, anchor);
                g.drawString(text, xPixel + 1, yPixel - 1, anchor);
            }
            g.setColor(textColor);
            g.drawString(text, xPixel, yPixel, anchor);
        }
    }

    private void setupMenu() {
        // Reads the row for the current state, so state must be set first and lie in 0 to 4;
        // titleImage must be loaded. Leaves the large metrics set and the cursor on row 0.
        if (this.language == 0) {
            this.menuItemCount = this.menuTraditional[this.state].length;
        } else if (this.language == 1) {
            this.menuItemCount = this.menuSimplified[this.state].length;
        } else {
            this.menuItemCount = this.menuEnglish[this.state].length;
        }
        setFontSize(0);
        this.menuY = 5 + this.titleImage.getHeight() + lineHeight;
        this.menuCursor = 0;
    }

    private void drawSoftKeys(Graphics g, String left, String right) {
        // A null label is skipped. The large metrics are left set afterwards.
        setFontSize(1);
        if (left != null) {
            drawOutlinedText(g, left, this.softKeyLeftX, this.softKeyY + 2, 20, 1);
        }
        if (right != null) {
            drawOutlinedText(g, right, this.softKeyRightX, this.softKeyY + 2, 24, 1);
        }
        setFontSize(0);
    }

    private void loadHighScores() {
        try {
            // An empty store is seeded with five "XXX" entries scoring 0. Each record is an int
            // score followed by a UTF name.
            if (this.recordStore.getNumRecords() == 0) {
                saveHighScores(true);
                return;
            }
            // Sorted with this class as comparator, with no filter and no live updates.
            RecordEnumeration re = this.recordStore.enumerateRecords(null, this, false);
            try {
                // Records come in ascending order, so fill the table from the bottom.
                int iHighScore = 4;
                while (re.hasNextElement()) {
                    byte[] raw = re.nextRecord();
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(raw, 0, raw.length));
                    this.highScores[iHighScore] = dis.readInt();
                    this.highScoreNames[iHighScore] = dis.readUTF();
                    dis.close();
                    iHighScore--;
                }
            } finally {
                re.destroy();
                // The store is closed after reading, even when a read fails, so every write path
                // opens it again first.
                this.recordStore.closeRecordStore();
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Record Store problem ").append(e).toString());
        }
    }

    /**
     * With clear true, resets the five entries and appends them to the store already open. With
     * clear false, deletes and recreates the store so it holds exactly the five current entries.
     * The store is closed at the end.
     */
    private void saveHighScores(boolean clear) {
        try {
            if (!clear) {
                RecordStore.deleteRecordStore("SharkHighScore");
                this.recordStore = RecordStore.openRecordStore("SharkHighScore", true);
            }
            for (int i = 0; i < 5; i++) {
                if (clear) {
                    this.highScoreNames[i] = "XXX";
                    this.highScores[i] = 0;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(out);
                dos.writeInt(this.highScores[i]);
                dos.writeUTF(this.highScoreNames[i]);
                dos.close();
                byte[] raw = out.toByteArray();
                this.recordStore.addRecord(raw, 0, raw.length);
            }
            this.recordStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Record Store Writing exception ").append(e).toString());
        }
    }

    private boolean isHighScore(int score) {
        // A score qualifies by tying or beating the lowest entry; with a lowest entry of 0, every
        // score qualifies.
        if (score >= this.highScores[4]) {
            return true;
        }
        return false;
    }

    private void submitHighScore(int score) {
        // The new score replaces the lowest entry, then the store is rewritten and read back, and
        // the sorted read moves it to its rank: 900, 500, 300, 200, 100 with a new 400 become 900,
        // 500, 400, 300, 200.
        this.highScores[4] = score;
        this.highScoreNames[4] = new String(this.nameChars);
        try {
            saveHighScores(false);
            // Reopened because saveHighScores closed it; loadHighScores closes it again.
            this.recordStore = RecordStore.openRecordStore("SharkHighScore", true);
            loadHighScores();
        } catch (Exception me) {
            System.out.println(new StringBuffer().append(" Exception at record store ").append(me.getMessage())
                    .toString());
        }
    }

    /**
     * Orders by the leading int: equal scores give 0 (EQUIVALENT), a lower first score -1
     * (PRECEDES), otherwise 1 (FOLLOWS). A failed read leaves any score not yet read at 0.
     */
    public final int compare(byte[] item1, byte[] item2) {
        DataInputStream in1 = new DataInputStream(new ByteArrayInputStream(item1));
        DataInputStream in2 = new DataInputStream(new ByteArrayInputStream(item2));

        int scoreA = 0;
        int scoreB = 0;
        try {
            scoreA = in1.readInt();
            scoreB = in2.readInt();
        } catch (EOFException e) {
            System.out.println(e);
            e.printStackTrace();
        } catch (IOException e) {
            System.out.println(e);
            e.printStackTrace();
        }
        if (scoreA == scoreB) {
            return 0;
        }
        if (scoreA < scoreB) {
            return -1;
        }
        return 1;
    }

    private void resetGame() {
        // Builds a fresh world for each run and needs both image groups loaded. The player starts
        // with its reference point at (60, 0), horizontal velocity 130 and max speed 175.
        this.swimUp = false;
        this.score = 0;
        this.bubbleIndex = 0;
        this.chunkCount = 0;
        // Generator state starts flat, with the floor at row 14 and the ceiling at row -2, above
        // the screen.
        this.ceilingPrevState = 1;
        this.floorPrevState = 1;
        this.ceilingRow = -2;
        this.floorRow = 0;
        this.viewLeft = 0;
        this.lastSharkX = 0;
        this.frameCounter = 0;
        this.screenWidth = 320;
        this.screenHeight = 240;
        this.viewLeft = 0;
        this.viewTop = 0;
        this.viewWidth = this.screenWidth;
        this.viewHeight = 240;
        this.floorRow = 14;
        this.floorRows = new int[20];
        this.ceilingRows = new int[20];

        this.player = new HeadingSprite(this.playerSpriteImage, 67, 40);
        this.player.setRefPixelPosition(60, 0);
        this.player.setMaxSpeed(175);
        this.player.setVelocityX(130);
        this.player.setFrameSequence(this.frameSequence);
        this.playerAnimator = new AnimationPlayer(this.player, this.frameSequence, 1, 20);

        // The backdrop starts 54 px above the world top, and its mirrored twin is placed right
        // after it.
        this.seafloorA = new Sprite(this.backgroundImage);
        this.seafloorA.setPosition(0, -54);
        this.seafloorA.setVisible(true);
        this.seafloorB = new Sprite(Image.createImage(this.backgroundImage, 0, 0, this.backgroundImage.getWidth(),
                this.backgroundImage.getHeight(), Sprite.TRANS_MIRROR));
        this.seafloorB.setPosition(this.backgroundImage.getWidth(), -54);
        this.seafloorB.setVisible(true);
        this.seafloorCurrent = this.seafloorA;

        this.sharks = new HeadingSprite[4];
        this.sharkAnimators = new AnimationPlayer[4];
        this.sharkNearFloor = new boolean[4];
        // Four shark slots with 94×35 frames and the reference pixel at the frame centre (47, 17),
        // hidden until spawned; their animators start at once.
        for (int i = 0; i < 4; i++) {
            HeadingSprite shark = new HeadingSprite(this.sharkImage, 94, 35);
            shark.defineReferencePixel(47, 17);
            shark.setVisible(false);
            this.sharks[i] = shark;
            this.sharkAnimators[i] = new AnimationPlayer(this.sharks[i], null, 1, 20);
            this.sharkAnimators[i].start();
        }

        // Sixteen hidden 8×8 bubbles with centred reference pixels form the ring used in play.
        this.bubbles = new Sprite[16];
        for (int i = 0; i < 16; i++) {
            Sprite sp = new Sprite(this.bubbleImage, 8, 8);
            sp.defineReferencePixel(4, 4);
            sp.setVisible(false);
            this.bubbles[i] = sp;
        }

        // Plants use 24×32 frames and stay hidden until a chunk places them.
        this.seaweedLeft = new Sprite[15];
        for (int i = 0; i < 15; i++) {
            Sprite sw = new Sprite(this.seaweedImage, 24, 32);
            sw.defineReferencePixel(12, 16);
            sw.setVisible(false);
            this.seaweedLeft[i] = sw;
        }

        this.seaweedRight = new Sprite[15];
        for (int i = 0; i < 15; i++) {
            Sprite sw = new Sprite(this.seaweedImage, 24, 32);
            sw.defineReferencePixel(12, 16);
            sw.setVisible(false);
            this.seaweedRight[i] = sw;
        }

        // The two chunks are generated one after the other so the second continues the first's
        // floor; chunkCount is 2 afterwards.
        this.groundLayerA = new TiledLayer(20, 15, this.tilesImage, 16, 16);
        generateTerrain(this.groundLayerA);
        this.groundLayerB = new TiledLayer(20, 15, this.tilesImage, 16, 16);
        generateTerrain(this.groundLayerB);
        this.groundLayerB.setPosition(320, 0);
        this.groundLayerCurrent = this.groundLayerA;

        // LayerManager draws earlier-appended layers on top: player, sharks, bubbles, front
        // seaweed, both ground chunks, back seaweed, then the backdrop at the bottom.
        this.layers = new LayerManager();
        this.layers.append(this.player);
        for (int i = 0; i < 4; i++) {
            this.layers.append(this.sharks[i]);
        }
        for (int i = 0; i < 16; i++) {
            this.layers.append(this.bubbles[i]);
        }
        for (int i = 0; i < 15; i++) {
            this.layers.append(this.seaweedLeft[i]);
        }
        this.layers.append(this.groundLayerA);
        this.layers.append(this.groundLayerB);
        for (int i = 0; i < 15; i++) {
            this.layers.append(this.seaweedRight[i]);
        }
        this.layers.append(this.seafloorA);
        this.layers.append(this.seafloorB);
    }

    // Fills a 20-column chunk with a random floor and, after the first chunks, a ceiling.
    private void generateTerrain(TiledLayer layer) {
        // Rows 0 to 13 are cleared to empty cell 0. Each column takes one floor step: 0 draws tile
        // 3 and lowers the floor a row for the next column, 1 draws tile 11 and keeps it, 2 raises
        // it first and draws tile 1; cells below the edge fill with tile 2.
        layer.fillCells(0, 0, 20, 14, 0);
        for (int c = 0; c < 20; c++) {
            // A rise is blocked at row 7 or right after a drop, and a drop at row 14 or right
            // after a rise, so the floor stays within rows 7 to 14 and never reverses in adjacent
            // columns; with both blocked it stays flat.
            boolean blockRise = this.floorRow - 1 < 7 || this.floorPrevState == 0;
            boolean blockSink = this.floorRow + 1 >= 15 || this.floorPrevState == 2;
            int result;
            if (blockSink && blockRise) {
                result = 1;
            } else if (blockSink) {
                // With dropping blocked only 1 or 2 can come out; with rising blocked only 0 or 1.
                result = 1 + nextRandom(2);
            } else if (blockRise) {
                result = nextRandom(2);
            } else {
                result = nextRandom(3);
            }
            switch (result) {
                case 0:
                    layer.setCell(c, this.floorRow, 3);
                    this.floorRows[c] = this.floorRow;
                    layer.fillCells(c, this.floorRow + 1, 1, 15 - this.floorRow - 1, 2);
                    this.floorRow++;
                    break;
                case 1:
                    this.floorRows[c] = this.floorRow;
                    layer.setCell(c, this.floorRow, 11);
                    if (this.floorRow + 1 < 15) {
                        layer.fillCells(c, this.floorRow + 1, 1, 15 - this.floorRow - 1, 2);
                    }
                    break;
                case 2:
                    this.floorRow--;
                    layer.setCell(c, this.floorRow, 1);
                    this.floorRows[c] = this.floorRow;
                    layer.fillCells(c, this.floorRow + 1, 1, 15 - this.floorRow - 1, 2);
                    break;
                default:
                    break;
            }
            // A decoration tile 7, 8 or 9 lands 1 to 14 − floorRow rows below the floor edge in
            // about 7 of 10 cases where the depth drawn is nonzero.
            int decorationDepth = nextRandom(15 - this.floorRow);
            if (decorationDepth > 0 && nextRandom(10) < 7) {
                layer.setCell(c, this.floorRow + decorationDepth, 7 + nextRandom(3));
            }
            // The bottom row is always tile 10, overwriting anything placed there.
            layer.fillCells(0, 14, 20, 1, 10);
            this.floorPrevState = result;

            // Ceilings start with the fifth chunk, chunkCount 4. The ceiling steps like the floor,
            // never above row -2, and may not descend once ceilingRow + 1 reaches floorRow −
            // maxGap: with the floor at row 12 it stops at row 1 for maxGap 10 and at row 4 for
            // maxGap 7.
            if (this.chunkCount > 3) {
                boolean blockCeilingUp = this.ceilingRow - 1 <= -3 || this.ceilingPrevState == 0;
                boolean blockCeilingDown = this.ceilingRow + 1 >= this.floorRow - this.maxGap
                        || this.ceilingPrevState == 2;
                int ceilingResult;
                if (blockCeilingDown && blockCeilingUp) {
                    ceilingResult = 1;
                } else if (blockCeilingDown) {
                    ceilingResult = 1 + nextRandom(2);
                } else if (blockCeilingUp) {
                    ceilingResult = nextRandom(2);
                } else {
                    ceilingResult = nextRandom(3);
                }
                switch (ceilingResult) {
                    case 0:
                        this.ceilingRow++;
                        // ceilingRow may go down to -2; cells are drawn only when it is on row 1 or
                        // lower, so a negative value means no ceiling in that column.
                        if (this.ceilingRow >= 1) {
                            // Row 0 is never filled; the ceiling fill runs from row 1 down to the
                            // edge tile, which is 4, 12 or 6 for a descending, flat or rising
                            // step.
                            layer.setCell(c, this.ceilingRow, 4);
                            this.ceilingRows[c] = this.ceilingRow;
                            layer.fillCells(c, 1, 1, this.ceilingRow - 1, 2);
                        }
                        break;
                    case 1:
                        if (this.ceilingRow >= 1) {
                            this.ceilingRows[c] = this.ceilingRow;
                            layer.setCell(c, this.ceilingRow, 12);
                            layer.fillCells(c, 1, 1, this.ceilingRow - 1, 2);
                        }
                        break;
                    case 2:
                        if (this.ceilingRow >= 1) {
                            layer.setCell(c, this.ceilingRow, 6);
                            this.ceilingRows[c] = this.ceilingRow;
                            layer.fillCells(c, 1, 1, this.ceilingRow - 1, 2);
                        }
                        this.ceilingRow--;
                        break;
                    default:
                        break;
                }
                this.ceilingPrevState = ceilingResult;
            }
        }
        this.chunkCount++;
    }

    /**
     * One realized player per resource, so later starts skip realization; an exception stops
     * loading at that file.
     */
    private void loadSounds() {
        try {
            this.sounds = new Player[4];
            for (int i = 0; i < 4; i++) {
                InputStream is = getClass().getResourceAsStream(this.soundFiles[i]);
                if (this.soundFiles[i].endsWith("mid")) {
                    this.sounds[i] = Manager.createPlayer(is, "audio/midi");
                } else {
                    this.sounds[i] = Manager.createPlayer(is, "audio/wav");
                }
                this.sounds[i].realize();
            }
            // -1 means nothing has played yet; playSound and stopSound test for it.
            this.currentSound = -1;
            this.soundLevel = 1;
            setVolume(0);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append(" Exception at loading sound ").append(e).toString());
            e.printStackTrace();
        }
    }

    private void setVolume(int vol) {
        // Only the music player's volume changes, to soundLevel × 30, that is 30, 60 or 90 on the
        // 0 to 100 scale; soundLevel 0 leaves it unchanged.
        if (this.soundLevel != 0) {
            this.volumeControl = (VolumeControl) this.sounds[0].getControl("VolumeControl");
            this.volumeControl.setLevel(this.soundLevel * 30);
        }
    }

    private void playSound(int sndIndex) {
        // A different sound still current is stopped first, so one plays at a time.
        if (this.currentSound != -1 && this.currentSound != sndIndex) {
            stopSound();
        }
        try {
            // Prefetches unless the player is already prefetched.
            if (this.sounds[sndIndex].getState() != Player.PREFETCHED) {
                this.sounds[sndIndex].prefetch();
            }
            this.sounds[sndIndex].start();
            // Recorded so stopSound and the music checks in run know which player is current.
            this.currentSound = sndIndex;
        } catch (Exception me) {
            System.out.println(new StringBuffer().append(" Play sound exception ").append(me.getMessage()).toString());
        }
    }

    private void stopSound() {
        try {
            // currentSound is left as it is, so a later playSound of the same index restarts it
            // without another stop.
            if (this.currentSound != -1 && this.sounds[this.currentSound].getState() != Player.CLOSED) {
                this.sounds[this.currentSound].stop();
            }
        } catch (Exception me) {
            System.out.println(new StringBuffer().append(" Stop sound exception ").append(me.getMessage()).toString());
        }
    }

    private int nextRandom(int max) {
        // Linear congruential step kept to 24 bits; bits 8 to 23 (0 to 65535) are reduced modulo
        // max, giving 0 to max − 1, so max must be positive: nextRandom(3) yields 0, 1 or 2.
        this.randomSeed = this.randomSeed * -554899859 + 11 & 0xFFFFFF;
        return (this.randomSeed >>> 8) % max;
    }

    public static int toFixed(int i) {
        // Negative values are shifted as magnitudes: 3 becomes 24576 and -3 becomes -24576.
        if (i < 0) {
            return -(-i << fracBits);
        }
        return i << fracBits;
    }

    public static int fromFixed(int i) {
        // Truncates toward zero: -12289 gives -1, where a plain arithmetic shift would give -2.
        if (i < 0) {
            return -(-i >> fracBits);
        }
        return i >> fracBits;
    }

    public static int fixedMultiply(int i, int j) {
        int retVal = 0;
        // Zero short-circuits; signs are stripped and the result negated when exactly one input
        // was negative. The integer-part product is shifted left by fracBits, so at 13 bits it
        // must stay below 2^18 in magnitude.
        if (i != 0 && j != 0) {
            boolean signI = false;
            boolean signJ = false;
            if (i < 0) {
                signI = true;
                i = -i;
            }
            if (j < 0) {
                signJ = true;
                j = -j;
            }
            // Product of two fixed-point values split into integer and fraction parts so no
            // partial product needs more than 32 bits; with 13 fraction bits, 1.5 (12288) times
            // 2.0 (16384) gives 24576, i.e. 3.0.
            retVal = ((i >> fracBits) * (j >> fracBits) << fracBits) + (i & fracMask) * (j >> fracBits)
                    + (i >> fracBits) * (j & fracMask) + ((i & fracMask) * (j & fracMask) >> fracBits);
            if (signI ^ signJ) {
                retVal = -retVal;
            }
        }
        return retVal;
    }

    public static int fixedDivide(int i, int j) {
        // A zero dividend gives 0, even over zero; a zero divisor saturates to ±Integer.MAX_VALUE
        // by the dividend's sign.
        if (i == 0) {
            return 0;
        }
        if (j == 0) {
            if (i < 0) {
                return -Integer.MAX_VALUE;
            }
            return Integer.MAX_VALUE;
        }

        boolean signI = false;
        boolean signJ = false;
        if (i < 0) {
            signI = true;
            i = -i;
        }
        if (j < 0) {
            signJ = true;
            j = -j;
        }

        int k = 0;
        int l = 0;
        // Normalize: shift the dividend up and the divisor down to keep precision.
        for (; (i & 1 << 30 - k) == 0; k++) {
        }
        // Counts trailing zero bits of the divisor; dropping them loses nothing.
        for (; (j & 1 << l) == 0; l++) {
        }

        // Example, 40 ms over 1000 ms, i.e. 327680 / 8192000: the dividend's top bit is bit 18, so
        // k is 12; the divisor has 16 trailing zeros, so l is 16 and shift is 13 − 28 = −15.
        // 1342177280 / 125 is 10737418, and shifting right by 15 gives 327, about 0.04 × 8192.
        int shift = fracBits - (k + l);
        int retVal = (i << k) / (j >> l);
        if (shift > 0) {
            retVal <<= shift;
        } else {
            retVal >>= -shift;
        }
        if (signI ^ signJ) {
            retVal = -retVal;
        }
        return retVal;
    }
}
