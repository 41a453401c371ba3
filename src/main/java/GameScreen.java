/*
 * Runs a tile-map game with turn-based battles on a Nokia full-screen canvas. The constructor
 * starts a game thread that plays the intro script, while paint, keyPressed and keyReleased only
 * pass events to menuScript. Blocking loops such as runMainGameLoop, runStage and the menus draw
 * into an off-screen image and call refreshAndWait once per frame. Almost all state is static and
 * shared: gameVars holds 256 script-visible integers, the 24×24 tile arrays hold the current map,
 * and parallel arrays describe up to ten units. Images are dropped and System.gc is called before
 * large loads, so the order of loadFieldImages, runStage and loadStage calls matters.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class GameScreen extends FullCanvas implements Runnable {

    /**
     * When true, drawMapLayer fills every trigger tile (flag bit 16) and prints its low-nibble
     * script number, which is the value runMainGameLoop passes to dialogScript.run.
     */
    private static boolean debugOverlay = false;
    private BJGame game;
    /**
     * Game-logic thread created at the end of the constructor; it executes run(), so every
     * blocking loop in this class runs on it rather than on the UI event thread.
     */
    private volatile Thread thread;
    /**
     * Set by resume and cleared by pause. sleepUntilResume polls it, so every frame wait stalls
     * while paused. It starts false, so the game thread stops at its first wait until resume is
     * called.
     */
    private boolean running;
    private static Random random;
    /**
     * Milliseconds that refreshAndWait sleeps in most loops, giving about 25 frames per second
     * plus drawing time.
     */
    private static int frameDelay = 40;
    private static int KEYMAP_NORMAL = 0;
    private static int KEYMAP_SWAPPED = 1;
    private static int KEYMAP_NONE = 2;
    /**
     * Chooses which soft key confirms or cancels and on which corner the soft-key labels are
     * drawn; see drawBottomLeftText and the consume methods.
     */
    private static int keyMap = KEYMAP_NORMAL;
    /**
     * 128 pixels holds exactly 8 tiles of 16 pixels, which matches viewCols and viewRows.
     */
    public static int screenWidth = 128;
    public static int screenHeight = 128;
    public static int viewCols = 8;
    public static int viewRows = 8;
    /**
     * moveUnit scrolls the view instead of letting the player move further once it is this many
     * tiles from the view edge, which keeps the player near row and column 4 of the 8×8 window
     * until the map edge stops the scroll.
     */
    public static int scrollMarginX = 4;
    public static int scrollMarginY = 4;
    public static int highlightColor = 0;
    public static int whiteColor = 16777215;
    /**
     * These flags are set by mapKeyToAction from MIDP game actions. Each loop clears the flag it
     * has acted on.
     */
    public static boolean leftPressed = false;
    public static boolean rightPressed = false;
    public static boolean upPressed = false;
    public static boolean downPressed = false;
    public static boolean fireFlag = false;
    /**
     * backFlag and menuFlag are raised by the two soft-key codes in handleKeyInput.
     */
    public static boolean backFlag = false;
    public static boolean menuFlag = false;
    public StringBuffer textBuffer = new StringBuffer("");
    /**
     * The 19-byte PNG head that image frames are stored without: the first bytes of
     * resources[0].extraData, copied in runIntro; applyXorMask writes them over a buffer's start.
     */
    private static byte[] pngHeader = new byte[19];
    /**
     * Index [item][0] is the item's display name and [item][1] its description, shown by
     * drawItemDescription.
     */
    public String[][] itemNames = new String[36][2];
    /**
     * Per item: column 0 adds HP when used or is the attack bonus when equipped, column 1 adds
     * stamina or is the defense bonus, and column 2 is the kind (0 consumable, 1 equipment).
     */
    public static int[][] itemStats = new int[36][3];
    /**
     * Per level (0 to 19): maximum HP, maximum stamina, base attack, base defense and the
     * cumulative experience needed to leave that level.
     */
    public static int[][] levelStats = new int[20][5];
    /**
     * Per monster: HP, attack, defense, the resources[2] image index used as its battle sprite,
     * and a flag that makes checkEvent fail every escape attempt.
     */
    public static int[][] monsterStats = new int[32][5];
    /**
     * Labels for the four choices of runSelectionLoop, indexed by the current choice.
     */
    public static String[] messages = new String[10];
    /**
     * Shared variable bank read and written by scripts and game code: slot 0 receives menu
     * selections, 8 the interacted unit's sub-type, 9 the stage, 20 plus an item id holds that
     * item's count, and 200 to 207 hold the player's stats.
     */
    public static int[] gameVars = new int[256];
    /**
     * One-based stage number; loadStage reads the three resources[4] frames starting at (stage -
     * 1) * 3.
     */
    public static byte stage = 0;
    /**
     * 12-bit RGB value written into the low bits of each fade pixel by fillLineBuffer.
     */
    private short fadeColor = 0;
    /**
     * Non-zero only while fadeIn or fadeOut runs; drawPixelRows draws nothing otherwise.
     */
    private byte fadeActive = 0;
    private DirectGraphics directGraphics;
    /**
     * All drawing goes to this off-screen image; flushBuffer copies it to the real screen.
     */
    private Image backBuffer;
    private Graphics backGraphics;
    /**
     * Assigned on every paint call, so flushBuffer and drawPixelRows can only be used from code
     * running inside paint.
     */
    public Graphics screenGraphics = null;
    public int lastKeyCode;
    public int gameAction;
    private int actionState = -1;
    /**
     * Key state machine: mapKeyToAction sets 1, advanceInput moves 1 to 2, confirmInput moves 1 to
     * 3 or clears actionState from 2, and advanceInput clears actionState from 3. A press that
     * ends before any loop reads it still yields one step.
     */
    private int inputState = 0;
    private int spareCounter = 0;
    /**
     * XOR value applied by applyXorMask; loadPanelAsset loads it from gameVars[100].
     */
    private static byte xorKey = 0;
    /**
     * Six image and data banks. As used here: 0 holds dialog data and the PNG header, 1 unit and
     * popup images, 2 battle sprites, 3 interface images and the intro and menu scripts, 4 stage
     * data, 5 unit scripts.
     */
    public static SpriteBank[] resources = new SpriteBank[6];
    /**
     * dialogScript runs stage and tile scripts, introScript the start-up sequence, menuScript the
     * canvas callbacks, and eventScript the scripts of interacted units.
     */
    public static ScriptRunner dialogScript;
    public static ScriptRunner introScript;
    public static ScriptRunner menuScript;
    public static ScriptRunner eventScript;
    private static Image backdropImage;
    private static Image popupImage = null;
    private static Image iconImage;
    private static Image hudTopImage;
    private static Image hudBottomImage;
    private static Image panelImage;
    private static Image tileSheet;
    private static Image[] unitImages;
    private static Image selectIcons;
    private static Image statusBackground;
    private static Image[] battleSprites = new Image[2];
    private boolean actionTaken = false;
    private int tickCounter = 0;
    private boolean mapLoaded = false;
    /**
     * Top-left map tile of the 8×8 visible window; drawing subtracts it from unit positions.
     */
    public static byte viewX = 0;
    public static byte viewY = 0;
    public static short mapWidth;
    public static short mapHeight;
    /**
     * Fixed 24×24 grids, so a stage larger than 24 tiles in either direction does not fit. tileMap
     * holds base tiles and tileOverlay the second layer.
     */
    public static byte[][] tileMap = new byte[24][24];
    public static byte[][] tileOverlay = new byte[24][24];
    /**
     * Bit 128 blocks movement, bits 32 and 64 choose whether the overlay tile is drawn below (64)
     * or above (96) units, bit 16 marks a trigger tile and the low four bits are its script
     * number.
     */
    public static byte[][] tileFlags = new byte[24][24];
    /**
     * Highest alive slot index, refreshed by drawUnits; findUnitAtTarget scans only up to it.
     */
    private static int unitCount = 0;
    /**
     * Scratch arrays for draw order: sortedIndex holds slot numbers and sortedRow the matching
     * map rows being sorted.
     */
    private static byte[] sortedIndex = new byte[10];
    private static byte[] sortedRow = new byte[10];
    /**
     * Parallel per-unit arrays indexed by slot 0 to 9; slot 0 is the unit moveUnit walks and the
     * one drawn with walking frames. All of them are saved and loaded byte for byte.
     */
    private static byte[] unitAlive = new byte[10];
    private static byte[] unitX = new byte[10];
    private static byte[] unitY = new byte[10];
    /**
     * Unit width in pixels; size / 16 - 1 is the number of extra tile columns the unit covers to
     * its right, so 32 covers two tiles.
     */
    private static byte[] unitSize = new byte[10];
    private static byte[] unitHeight = new byte[10];
    /**
     * Facing direction 1 to 4 (1 down, 2 left, 3 right, 4 up, as moveUnit uses them); it also
     * picks the sprite column.
     */
    private static byte[] unitFrame = new byte[10];
    private static byte[] unitFrameCount = new byte[10];
    private static byte[] unitAnimTick = new byte[10];
    private static byte[] unitAnimDelay = new byte[10];
    /**
     * Unit-script number run when the player fires at this unit; values of 0 or less mean no
     * script, and -1 marks a cleared slot.
     */
    private static byte[] unitAction = new byte[10];
    private static byte[] unitSprite = new byte[10];
    private static byte[] unitSubType = new byte[10];
    private static byte currentTurn = 1;
    /**
     * Monster index and remaining HP of the current battle, set by runStage.
     */
    private static int enemyIndex = -1;
    private static int enemyHp = 0;
    /**
     * Element 0 carries the encounter-menu result (0 attack, 1 item, 2 flee, 3 failed flee) from
     * runEncounterMenu to battleStep.
     */
    private static byte[] menuChoice = new byte[2];
    /**
     * Indices into gameVars for the player's stats, so scripts can read and change them like any
     * other variable.
     */
    private static int varScore = 200;
    private static int varMoney = 201;
    private static int varHp = 202;
    private static int varStamina = 203;
    private static int varLevel = 204;
    private static int varExp = 205;
    private static int varWeaponSlot = 206;
    private static int varArmorSlot = 207;
    public int debugLevel = 0;
    public int debugFlags = 0;
    public int lastPickedItem = -1;
    public String statusText = null;
    public String[] helpLines = null;
    public int lineCount = 0;
    public String titleText = null;
    /**
     * One screen row of ARGB4444 pixels, filled by fillLineBuffer and stamped over every row by
     * drawPixelRows.
     */
    private static short[] lineBuffer = null;
    public static int saveVersion = 0;
    public static String[] enemyNames = new String[10];
    /**
     * Holds one Integer item id per distinct item; how many of it the player owns is kept in
     * gameVars[20 + id].
     */
    public Vector inventory = new Vector();
    /**
     * Four script-built menus; runMenuPanel passes the panel index as the gameVars slot that
     * receives the choice.
     */
    public MenuPanel[] menuPanels = new MenuPanel[4];
    public int inventoryCursor = 0;
    public int inventoryScroll = 0;

    /** Scrollable list of entries, each with a description shown in the bottom panel. */
    public class MenuPanel {
        /**
         * entries holds the row labels and lines the matching descriptions; addMenuItem appends to
         * both, so one index refers to the same item in each.
         */
        public Vector entries;
        public Vector lines;
        /**
         * cursor is the highlighted row within the four visible rows (0 to 3) and scroll is the
         * index of the first visible entry, so the selected entry is cursor + scroll.
         */
        public int cursor;
        public int scroll;
        public String title;

        public MenuPanel() {
            entries = new Vector();
            lines = new Vector();
            cursor = 0;
            scroll = 0;
            title = null;
            clearEntries();
        }

        public void clearEntries() {
            cursor = 0;
            scroll = 0;
            title = null;
            entries.removeAllElements();
            lines.removeAllElements();
        }

        /**
         * Blocking loop that draws the map, the panel's four visible rows and the selected entry's
         * description each frame until confirm or menu is pressed. The menu key returns 0 and
         * stores 255 in gameVars[slot]; confirm returns 1 and stores the entry index. slot also
         * selects the panel whose lines drawMessageLines shows.
         */
        public int runSubMenu(int slot, String prompt) {
            int result = 1;
            int moveUpTimer = 0;
            int moveDownTimer = 0;
            int showUp = 0;
            int showDown = 0;
            // showUp and showDown decide which scroll arrows appear; they are recomputed after
            // every move.
            if (scroll > 0) {
                showUp = 1;
            }
            if (scroll + 4 < entries.size()) {
                showDown = 1;
            }
            boolean done = false;
            while (!done) {
                drawWorld();
                drawMapPanel(63);
                drawPanel(0, screenHeight - 32, screenWidth, 32);
                backGraphics.setColor(0);
                backGraphics.drawString(prompt, 4, screenHeight - 32 + 4, 20);
                for (int row = 0; row < 4 && row + scroll < entries.size(); row++) {
                    String label = (String) entries.elementAt(row + scroll);
                    if (row == cursor) {
                        drawCursorIcon(8, 10 + 14 * row, 3);
                        drawOutlinedText(label, 16, 8 + 14 * row, 16711680, whiteColor);
                    } else {
                        backGraphics.setColor(whiteColor);
                        backGraphics.drawString(label, 16, 8 + 14 * row, 20);
                    }
                }
                // Passes slot rather than this panel, so the description comes from
                // menuPanels[slot]; runMenuPanel passes the same index for both.
                drawMessageLines(slot, cursor + scroll);
                drawBottomLeftText("\u9009\u62e9", 0);
                drawBottomRightText("\u8fd4\u56de", 0);
                // With a down arrow at y 52 the up arrow goes 10 pixels higher; with no down arrow
                // the up arrow takes y 52 itself.
                if (entries.size() > 4) {
                    int arrowY = 52;
                    if (showDown == 1) {
                        drawCursorIcon(114, arrowY + moveDownTimer, 1);
                        arrowY -= 10;
                    }
                    if (showUp == 1) {
                        drawCursorIcon(114, arrowY + moveUpTimer, 0);
                    }
                }
                refreshAndWait(frameDelay);
                // A move sets a timer of -4 or 4 that shifts the matching arrow by that many
                // pixels; it eases back by 2 per frame, so the arrow jumps and settles over two
                // frames.
                if (moveUpTimer < 0) {
                    moveUpTimer += 2;
                }
                if (moveDownTimer > 0) {
                    moveDownTimer -= 2;
                }
                if (consumeMenu()) {
                    result = 0;
                    done = true;
                    cursor = 0;
                    scroll = 0;
                } else if (consumeConfirm(true)) {
                    done = true;
                } else if (upPressed) {
                    upPressed = false;
                    moveUpTimer = -4;
                    cursor--;
                    if (cursor < 0) {
                        cursor = 0;
                        if (scroll > 0) {
                            scroll--;
                        }
                    }
                } else if (downPressed) {
                    downPressed = false;
                    moveDownTimer = 4;
                    cursor++;
                    // At the bottom row the cursor stays at 3 and the list scrolls. With 6 entries
                    // and scroll 2 the last entry is already shown and nothing changes. In a
                    // shorter list the cursor stops at the last entry.
                    if (cursor >= 4) {
                        cursor = 3;
                        if (scroll + 4 < entries.size()) {
                            scroll++;
                        }
                    } else if (cursor >= entries.size() - 1) {
                        cursor = entries.size() - 1;
                    }
                }
                showUp = 0;
                showDown = 0;
                if (scroll > 0) {
                    showUp = 1;
                }
                if (scroll + 4 < entries.size()) {
                    showDown = 1;
                }
            }
            if (result == 0) {
                gameVars[slot] = 255;
            } else {
                gameVars[slot] = cursor + scroll;
            }
            return result;
        }
    }

    /**
     * Builds the back buffer, the small system font, the four script runners and six resource
     * banks before starting the game thread, so run() never sees unset fields.
     */
    public GameScreen(BJGame game) {
        thread = null;
        this.game = game;
        random = new Random();
        random.setSeed(System.currentTimeMillis());
        backBuffer = Image.createImage(screenWidth, screenHeight);
        backGraphics = backBuffer.getGraphics();
        backGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        lineBuffer = new short[screenWidth];
        fadeActive = 0;
        dialogScript = new ScriptRunner(2, 3072);
        introScript = new ScriptRunner(2, 300);
        menuScript = new ScriptRunner(2, 64);
        eventScript = new ScriptRunner(0, 4096);
        for (int i = 0; i < resources.length; i++) {
            resources[i] = new SpriteBank(i);
        }
        for (int i = 0; i < 4; i++) {
            menuPanels[i] = new MenuPanel();
        }
        running = false;
        // The game thread reads the banks through BJGame.screen at once, so it is set before the
        // thread starts rather than when this constructor returns.
        BJGame.screen = this;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Whole life of the game thread: the intro script loop, then startGame, which asks the game to
     * quit.
     */
    public final void run() {
        runIntro();
        startGame();
    }

    /**
     * Saves the screen Graphics so flushBuffer and drawPixelRows can use it, then lets menuScript
     * draw with event code 0.
     */
    protected void paint(Graphics g) {
        screenGraphics = g;
        menuScript.run(0);
    }

    /**
     * Stores the key code for handleKeyInput and updateAction, then passes event 1 to menuScript;
     * key release passes event 2.
     */
    public void keyPressed(int keyCode) {
        lastKeyCode = keyCode;
        menuScript.run(1);
    }

    public void keyReleased(int keyCode) {
        menuScript.run(2);
    }

    public synchronized void resume() {
        // Both methods clear all key flags so a key held across a pause does not act afterwards.
        resetInput();
        running = true;
    }

    public synchronized void pause() {
        resetInput();
        running = false;
    }

    public void updateAction() {
        gameAction = getGameAction(lastKeyCode);
    }

    /** Little-endian: b1 is the lowest byte. */
    public static int packBytes(byte b1, byte b2, byte b3, byte b4) {
        // Mirror of writeInt32LE: bytes -72, 11, 0, 0 become 184 + 11 * 256 = 3000. Masking with
        // 255 stops sign extension of negative bytes.
        return (b4 & 255) << 24 | (b3 & 255) << 16 | (b2 & 255) << 8 | b1 & 255;
    }

    public static byte randomByte(int bound) {
        // Shifting left then unsigned right drops the sign bit, so the value is non-negative
        // before the remainder; randomByte(2) yields 0 or 1.
        return (byte) ((random.nextInt() << 1 >>> 1) % bound);
    }

    /**
     * Clears every direction and soft-key flag and actionState, but leaves inputState as it is.
     */
    public void resetInput() {
        actionState = 0;
        downPressed = false;
        upPressed = false;
        rightPressed = false;
        leftPressed = false;
        fireFlag = false;
        menuFlag = false;
        backFlag = false;
    }

    public void advanceInput() {
        // Called by loops that act on a held direction while actionState is 1. It marks the press
        // as read, or, if the key was released before being read (state 3), clears actionState so
        // no further step follows.
        if (inputState == 1) {
            inputState = 2;
        } else if (inputState == 3) {
            actionState = 0;
        }
    }

    public void mapKeyToAction() {
        // MIDP game actions set the flag of their direction, FIRE sets fireFlag. Any other action
        // leaves every flag cleared.
        switch (gameAction) {
        case UP:
            upPressed = true;
            inputState = 1;
            break;
        case LEFT:
            leftPressed = true;
            inputState = 1;
            break;
        case RIGHT:
            rightPressed = true;
            inputState = 1;
            break;
        case DOWN:
            downPressed = true;
            inputState = 1;
            break;
        case FIRE:
            fireFlag = true;
            inputState = 1;
            break;
        default:
            break;
        }
    }

    public void flushBuffer() {
        // Copies the back buffer to the screen with anchor 20 (top-left); it needs screenGraphics
        // from the current paint.
        screenGraphics.drawImage(backBuffer, 0, 0, 20);
    }

    protected void showNotify() {
        // Canvas visibility callbacks forwarded to the MIDlet's start and pause handlers.
        game.startApp();
    }

    protected void hideNotify() {
        game.pauseApp();
    }

    public void fillLineBuffer(int tileIndex, int tileAttr) {
        // Each pixel is ARGB4444: tileAttr becomes the 4-bit alpha in the top nibble and the low
        // 12 bits of tileIndex the colour. fadeIn and fadeOut pass fadeColor and the fade level.
        for (int i = 0; i < screenWidth; i++) {
            lineBuffer[i] = (short) ((tileAttr << 12) + (tileIndex & 4095));
        }
    }

    /** Blends the ARGB4444 line buffer over the screen, used while fading. */
    public void drawPixelRows(int x, int y, int width, int rows) {
        // The same one-row buffer is drawn rows times with transparency on (format 4444 is
        // DirectGraphics' 16-bit ARGB type), so the alpha nibble sets how strongly the fade colour
        // covers the screen.
        if (fadeActive != 0) {
            directGraphics = DirectUtils.getDirectGraphics(screenGraphics);
            for (int row = 0; row < rows; row++) {
                directGraphics.drawPixels(lineBuffer, true, 0, width, x, row + y, width, 1, 0, 4444);
            }
        }
    }

    public void drawOutlinedText(String text, int x, int y, int fillColor, int outlineColor) {
        // The text is drawn in the outline colour shifted one pixel left, right, up and down, then
        // in the fill colour on top, giving a one-pixel border.
        backGraphics.setColor(outlineColor);
        backGraphics.drawString(text, x - 1, y, 20);
        backGraphics.drawString(text, x + 1, y, 20);
        backGraphics.drawString(text, x, y - 1, 20);
        backGraphics.drawString(text, x, y + 1, 20);
        backGraphics.setColor(fillColor);
        backGraphics.drawString(text, x, y, 20);
    }

    /**
     * Reads the resource one byte at a time into memory. It returns null only when reading throws
     * IOException.
     */
    public byte[] loadResource(String path) {
        try {
            InputStream resourceAsStream = this.getClass().getResourceAsStream(path);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            int read;
            while ((read = resourceAsStream.read()) != -1) {
                stream.write(read);
            }
            byte[] bs = stream.toByteArray();
            resourceAsStream.close();
            stream.close();
            return bs;
        } catch (IOException e1) {
            return null;
        }
    }

    public void refreshAndWait(int delay) {
        // repaint plus serviceRepaints makes paint run, and so menuScript and flushBuffer, before
        // the game thread sleeps, so each frame is shown before the next one is drawn.
        repaint();
        serviceRepaints();
        sleepUntilResume(delay);
    }

    public void drawFrame() {
        flushBuffer();
    }

    public void confirmInput() {
        // Counterpart of advanceInput for a key release: if the press was already read (2)
        // movement stops now; if not (1) it moves to 3 so the pending step is still taken once.
        if (inputState == 2) {
            actionState = 0;
        } else if (inputState == 1) {
            inputState = 3;
        }
    }

    public void handleKeyInput() {
        // Starts a new press: all flags are cleared so only one key is active at a time. Key code
        // -6 raises backFlag and -7 raises menuFlag; other keys go through getGameAction.
        actionState = 1;
        downPressed = false;
        upPressed = false;
        rightPressed = false;
        leftPressed = false;
        fireFlag = false;
        menuFlag = false;
        backFlag = false;
        if (lastKeyCode == -6) {
            backFlag = true;
            inputState = 1;
        } else if (lastKeyCode == -7) {
            menuFlag = true;
            inputState = 1;
        } else {
            updateAction();
            mapKeyToAction();
        }
    }

    public void showMessageBox(int imageIndex, String text) {
        // A positive imageIndex slides a popup image in from the right before the text and out
        // again after the last page.
        if (imageIndex > 0) {
            slideBanner(imageIndex, 0, 0, 0);
        }
        int length = text.length();
        // Page boundaries every 10 characters: breaks[k] becomes 10k. For 25 characters breaks
        // starts 0, 10, 20, 25 and lineTotal is 3, so page 0 shows characters 0–9 and 10–19 and
        // page 2 shows 20–24 alone. Empty text, or 140 or more characters, skips the pages
        // entirely; up to 14 lines start in breaks, and its last entry ends the fourteenth.
        int[] breaks = { 0, length, length, length, length, length, length, length, length, length, length, length, length, length, length };
        int lineWidth = 10;
        if (length != 0 && length < lineWidth * (breaks.length - 1)) {
            int lineTotal = 1;
            for (int i = 0; i < length; i++) {
                if (i >= lineWidth * lineTotal) {
                    breaks[lineTotal++] = i;
                }
            }
            // Two lines per page; wait for a key before the next page.
            for (int page = 0; page < lineTotal; page += 2) {
                resetInput();
                int boxTop = 32;
                int blink = 0;
                int done = 0;
                while (done == 0) {
                    drawPanel(0, screenHeight - 32, screenWidth, 32);
                    backGraphics.setColor(0);
                    backGraphics.drawSubstring(text, breaks[page], breaks[page + 1] - breaks[page], 4, screenHeight - boxTop + 4, 20);
                    // The second line is drawn only when text remains after the first; otherwise
                    // the page holds one line.
                    if (breaks[page + 1] < length) {
                        backGraphics.drawSubstring(text, breaks[page + 1], breaks[page + 2] - breaks[page + 1], 4, screenHeight - boxTop + 4 + 14, 20);
                    }
                    // The down-pointing cursor bobs 0 and 2 pixels on alternate frames to show
                    // that a key is expected.
                    drawCursorIcon(56, screenHeight - 4 + blink, 1);
                    blink += 2;
                    if (blink >= 4) {
                        blink = 0;
                    }
                    refreshAndWait(frameDelay);
                    // Fire, back, or DOWN turns the page.
                    if (fireFlag || backFlag || downPressed) {
                        downPressed = false;
                        backFlag = false;
                        fireFlag = false;
                        done = 1;
                    }
                }
            }
            if (imageIndex > 0) {
                slideBanner(imageIndex, 0, 0, 1);
            }
            resetInput();
            return;
        }
    }

    public void fillScreen(int color) {
        // Only two fills exist: 0 selects colour 0 and any other argument selects white.
        if (color == 0) {
            backGraphics.setColor(0);
        } else {
            backGraphics.setColor(whiteColor);
        }
        backGraphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    public void clearScreen() {
        // Draws the fade overlay over the whole screen; it has an effect only while fadeActive is
        // set.
        drawPixelRows(0, 0, screenWidth, screenHeight);
    }

    public void drawItemIcon(int index, int x, int y) {
        // Sets fadeColor as a side effect, then draws the resources[3] image and drops the
        // reference so only one such image stays in memory.
        fadeColor = 4095;
        backdropImage = resources[3].getImage(index);
        backGraphics.drawImage(backdropImage, x, y, 20);
        backdropImage = null;
        System.gc();
    }

    public void drawArrowIcon(int x, int y, int direction, int color) {
        // Draws a small solid triangle from line spans in the given colour: direction 0 points up,
        // 1 down, 2 left and 3 right. Each table gives a span's start offset and length; for
        // direction 0 row 0 is 1 pixel long and row 5 is 7.
        backGraphics.setColor(color);
        if (direction == 0) {
            int[] offsetX = { 3, 3, 2, 1, 1, 0 };
            int[] lengthX = { 1, 1, 3, 5, 5, 7 };
            for (int row = 5; row >= 0; row--) {
                backGraphics.drawLine(x + offsetX[row], y + row, x + offsetX[row] + lengthX[row], y + row);
            }
        } else if (direction == 1) {
            int[] offsetX = { 0, 1, 1, 2, 3, 3 };
            int[] lengthX = { 7, 5, 5, 3, 1, 1 };
            for (int row = 5; row >= 0; row--) {
                backGraphics.drawLine(x + offsetX[row], y + row, x + offsetX[row] + lengthX[row], y + row);
            }
        } else if (direction == 2) {
            int[] offsetY = { 3, 3, 2, 1, 1, 0 };
            int[] lengthY = { 1, 1, 3, 5, 5, 7 };
            for (int col = 0; col < 6; col++) {
                backGraphics.drawLine(x + col, y + offsetY[col], x + col, y + offsetY[col] + lengthY[col]);
            }
        } else if (direction == 3) {
            int[] offsetY = { 0, 1, 1, 2, 3, 3 };
            int[] lengthY = { 7, 5, 5, 3, 1, 1 };
            for (int col = 0; col < 6; col++) {
                backGraphics.drawLine(x + col, y + offsetY[col], x + col, y + offsetY[col] + lengthY[col]);
            }
        }
    }

    public void drawCursorIcon(int x, int y, int direction) {
        // Same four directions as drawArrowIcon (0 up, 1 down, 2 left, 3 right) but filled in a
        // fixed colour with three shading lines; the spans grow by 2 per row, from one pixel to
        // nine.
        if (direction == 0) {
            backGraphics.setColor(255, 51, 0);
            int[] offsetX = { 4, 3, 2, 1, 0 };
            int[] lengthX = { 0, 2, 4, 6, 8 };
            for (int row = 0; row < 5; row++) {
                backGraphics.drawLine(x + offsetX[row], y + row, x + offsetX[row] + lengthX[row], y + row);
            }
            backGraphics.setColor(255, 153, 153);
            backGraphics.drawLine(x, y + 4, x + 4, y);
            backGraphics.setColor(255, 204, 255);
            backGraphics.drawLine(x + 2, y + 3, x + 4, y + 1);
            backGraphics.setColor(153, 0, 0);
            backGraphics.drawLine(x + 5, y + 1, x + 9, y + 4);
        } else if (direction == 1) {
            backGraphics.setColor(255, 51, 0);
            int[] offsetX = { 0, 1, 2, 3, 4 };
            int[] lengthX = { 8, 6, 4, 2, 0 };
            for (int row = 0; row < 5; row++) {
                backGraphics.drawLine(x + offsetX[row], y + row, x + offsetX[row] + lengthX[row], y + row);
            }
            backGraphics.setColor(255, 153, 153);
            backGraphics.drawLine(x, y, x + 4, y + 4);
            backGraphics.setColor(255, 204, 255);
            backGraphics.drawLine(x + 2, y + 1, x + 4, y + 3);
            backGraphics.setColor(153, 0, 0);
            backGraphics.drawLine(x + 8, y, x + 5, y + 3);
        } else if (direction == 2) {
            backGraphics.setColor(255, 51, 0);
            int[] offsetY = { 4, 3, 2, 1, 0 };
            int[] lengthY = { 0, 2, 4, 6, 8 };
            for (int col = 0; col < 5; col++) {
                backGraphics.drawLine(x + col, y + offsetY[col], x + col, y + offsetY[col] + lengthY[col]);
            }
            backGraphics.setColor(255, 153, 153);
            backGraphics.drawLine(x, y + 4, x + 4, y);
            backGraphics.setColor(255, 204, 255);
            backGraphics.drawLine(x + 1, y + 4, x + 3, y + 2);
            backGraphics.setColor(153, 0, 0);
            backGraphics.drawLine(x + 1, y + 5, x + 4, y + 8);
        } else if (direction == 3) {
            backGraphics.setColor(255, 51, 0);
            int[] offsetY = { 0, 1, 2, 3, 4 };
            int[] lengthY = { 8, 6, 4, 2, 0 };
            for (int col = 0; col < 5; col++) {
                backGraphics.drawLine(x + col, y + offsetY[col], x + col, y + offsetY[col] + lengthY[col]);
            }
            backGraphics.setColor(255, 153, 153);
            backGraphics.drawLine(x, y, x + 4, y + 4);
            backGraphics.setColor(255, 204, 255);
            backGraphics.drawLine(x + 1, y + 2, x + 3, y + 4);
            backGraphics.setColor(153, 0, 0);
            backGraphics.drawLine(x, y + 8, x + 3, y + 5);
        }
    }

    public void drawTitleScene(int leftX, int leftY, int rightX, int rightY, int shift, int messageIndex) {
        // Clears to a fixed colour, draws the backdrop, then a left-pointing and a right-pointing
        // arrow that move outward by shift pixels around the label messages[messageIndex].
        backGraphics.setColor(105, 225, 30);
        backGraphics.fillRect(0, 0, screenWidth, screenHeight);
        backGraphics.drawImage(backdropImage, 0, 0, 20);
        drawArrowIcon(leftX - shift, leftY, 2, 15376670);
        drawArrowIcon(rightX + shift, rightY, 3, 15376670);
        drawOutlinedText(messages[messageIndex], 42, 108, whiteColor, 10489872);
    }

    public void runSelectionLoop(int slot) {
        // Four-way selection on a resources[3] backdrop; the arrows pulse by alternating frame
        // between 0 and 2. Choice 2 opens the help screen and stays in the loop, while choices 0,
        // 1 and 3 store the choice in gameVars[slot] and leave.
        backdropImage = resources[3].getImage(4);
        int frame = 0;
        int choice = 0;
        int leftX = 28;
        int leftY = 111;
        int rightX = 98;
        int rightY = 111;
        fadeColor = 0;
        // fadeIn then fadeOut around the first frame brings the overlay to full cover and back
        // before the menu becomes interactive.
        fadeIn(0);
        drawTitleScene(leftX, leftY, rightX, rightY, frame, choice);
        fadeOut(0);
        boolean done = false;
        while (!done) {
            drawTitleScene(leftX, leftY, rightX, rightY, frame, choice);
            refreshAndWait(frameDelay);
            frame += 2;
            if (frame >= 4) {
                frame = 0;
            }
            // Up and left both move to the previous choice and wrap from 0 to 3; down and right
            // wrap from 3 to 0.
            if (upPressed || leftPressed) {
                leftPressed = false;
                upPressed = false;
                --choice;
                if (choice < 0) {
                    choice = 3;
                }
            } else if (downPressed || rightPressed) {
                rightPressed = false;
                downPressed = false;
                ++choice;
                if (choice >= 4) {
                    choice = 0;
                }
            } else if (fireFlag || backFlag) {
                backFlag = false;
                fireFlag = false;
                if (choice == 2) {
                    showHelpScreen();
                } else if (choice == 0 || choice == 1 || choice == 3) {
                    gameVars[slot] = choice;
                    done = true;
                }
            }
        }
        fadeColor = 0;
        // Choice 3 sets fadeColor to 4095 instead of 0 for the final fadeIn.
        if (choice == 3) {
            fadeColor = 4095;
        }
        fadeIn(0);
        if (gameVars[101] <= -1) {
            gameVars[slot] = choice;
        }
        // Drops the backdrop and collects garbage so the next screen has the memory.
        backdropImage = null;
        System.gc();
    }

    /**
     * Shows six lines of TextTables.helpText at a time; UP and DOWN scroll by one line while
     * actionState stays 1, so holding a key keeps scrolling. Only the menu soft key closes it.
     */
    public void showHelpScreen() {
        backGraphics.setColor(0, 0, 0);
        backGraphics.fillRect(0, 0, screenWidth, screenHeight);
        int top = 0;
        boolean done = false;
        while (!done) {
            backGraphics.setColor(0, 0, 0);
            backGraphics.fillRect(0, 0, screenWidth, screenHeight);
            backGraphics.setColor(14680064);
            backGraphics.drawString("\u6e38\u620f\u5e2e\u52a9", 40, 2, 20);
            backGraphics.drawString("\u8fd4\u56de", 127, 127, 40);
            for (int line = 0; line < 6; ++line) {
                backGraphics.setColor(12632256);
                backGraphics.drawString(TextTables.helpText[line + top], 4, line * 16 + 18, 20);
            }
            // Each arrow is drawn in a second colour only when scrolling that way is possible: top
            // > 0 for up and top < length - 6 for down.
            int upColor = 12632256;
            if (top > 0) {
                upColor = 16711680;
            }
            drawArrowIcon(51, 118, 0, upColor);
            int downColor = 12632256;
            if (top < TextTables.helpText.length - 6) {
                downColor = 16711680;
            }
            drawArrowIcon(68, 118, 1, downColor);
            refreshAndWait(frameDelay);
            if (menuFlag) {
                menuFlag = false;
                done = true;
            }
            if (upPressed && actionState == 1) {
                advanceInput();
                if (top > 0) {
                    --top;
                }
            } else if (downPressed && actionState == 1) {
                advanceInput();
                if (top < TextTables.helpText.length - 6) {
                    ++top;
                }
            }
        }
    }

    public void resetGameState() {
        // loadFieldImages must run first because it allocates unitImages, which loadOrStart
        // and setUnitSlot index into.
        loadFieldImages();
        for (int i = 0; i < 10; ++i) {
            unitAlive[i] = 0;
            unitAction[i] = -1;
            unitSprite[i] = -1;
            unitAnimDelay[i] = 0;
            unitAnimTick[i] = 0;
        }
        unitCount = 0;
        currentTurn = 1;
        enemyIndex = -1;
        inventory.removeAllElements();
    }

    public void initPlayerStats() {
        // Money starts at 3000 and level at 0; HP and stamina are filled to level 0's maxima from
        // levelStats.
        gameVars[varScore] = 0;
        gameVars[varMoney] = 3000;
        gameVars[varLevel] = 0;
        gameVars[varExp] = 0;
        int level = gameVars[varLevel];
        gameVars[varHp] = levelStats[level][0];
        gameVars[varStamina] = levelStats[level][1];
    }

    public void startNewGame() {
        // Wipes every game variable before the stats are set. Dialog script 1 then runs; a result
        // of 5 asks for dialogScript.start.
        for (int i = 0; i < 256; ++i) {
            gameVars[i] = 0;
        }
        initPlayerStats();
        if (runDialogScript(1) == 5) {
            dialogScript.start();
        }
    }

    public int moveUnit(int dir) {
        // Facing and the walking frame change even when the move is blocked, so the player can
        // turn toward a unit to talk to it without stepping.
        unitFrame[0] = (byte) dir;
        unitAnimDelay[0] = 0;
        ++unitAnimTick[0];
        if (unitAnimTick[0] >= unitFrameCount[0]) {
            unitAnimTick[0] = 0;
        }
        if (!canUnitMove(0, dir)) {
            return 0;
        }
        // Direction 4 moves up, 1 down, 2 left, 3 right. Moving up with viewY 3 and unitY 7: the
        // gap 4 is not over scrollMarginY, so the view scrolls to 2 and the unit moves to 6,
        // keeping it four rows below the window top.
        if (dir == 4) {
            if (unitY[0] - viewY > scrollMarginY) {
                --unitY[0];
            } else {
                if (viewY > 0) {
                    --viewY;
                }
                --unitY[0];
            }
        } else if (dir == 1) {
            if (unitY[0] - viewY < scrollMarginY) {
                ++unitY[0];
            } else {
                // The view stops at mapHeight - viewRows (16 on a 24-row map); beyond that the
                // unit walks toward the edge without scrolling.
                if (viewY < mapHeight - viewRows) {
                    ++viewY;
                }
                ++unitY[0];
            }
        } else if (dir == 2) {
            if (unitX[0] - viewX > scrollMarginX) {
                --unitX[0];
            } else {
                if (viewX > 0) {
                    --viewX;
                }
                --unitX[0];
            }
        } else if (dir == 3) {
            if (unitX[0] - viewX < scrollMarginX) {
                ++unitX[0];
            } else {
                if (viewX < mapWidth - viewCols) {
                    ++viewX;
                }
                ++unitX[0];
            }
        }
        return 1;
    }

    public int findUnitAtTarget() {
        // Looks at the tile in front of unit 0 according to its facing and returns the first alive
        // unit in slots 1..unitCount there, or -1. unitCount is set by drawUnits, so a unit placed
        // after the last draw may be missed.
        byte dirByte = unitFrame[0];
        byte baseX = unitX[0];
        byte baseY = unitY[0];
        int dx = 0;
        int dy = 0;
        if (dirByte == 4) {
            dy = -1;
        } else if (dirByte == 1) {
            dy = 1;
        } else if (dirByte == 2) {
            dx = -1;
        } else if (dirByte == 3) {
            dx = 1;
        }
        for (int id = 1; id <= unitCount; ++id) {
            if (unitAlive[id] != 0) {
                byte otherX = unitX[id];
                byte otherY = unitY[id];
                if (otherX == baseX + dx && otherY == baseY + dy) {
                    return id;
                }
                // A wide unit also matches on its rightmost column: size 32 gives extra 1, so a
                // unit at x 5 also answers at x 6.
                int extra = unitSize[id] / 16 - 1;
                if (extra > 0 && otherX + extra == baseX + dx && otherY == baseY + dy) {
                    return id;
                }
            }
        }
        return -1;
    }

    public boolean canUnitMove(int unit, int dir) {
        // Returns false when the move would leave the map, enter a blocked tile, or touch another
        // alive unit; the unit itself is skipped by slot number.
        byte ux = unitX[unit];
        byte uy = unitY[unit];
        int dx = 0;
        int dy = 0;
        if (dir == 4) {
            if (uy <= 0) {
                return false;
            }
            dy = -1;
        } else if (dir == 1) {
            if (uy >= mapHeight - 1) {
                return false;
            }
            dy = 1;
        } else if (dir == 2) {
            if (ux <= 0) {
                return false;
            }
            dx = -1;
        } else if (dir == 3) {
            if (ux >= mapWidth - 1) {
                return false;
            }
            dx = 1;
        }
        // Bit 128 of the destination flags blocks; for a wide unit the tile under its rightmost
        // column is checked too.
        if ((tileFlags[uy + dy][ux + dx] & 128) != 0) {
            return false;
        }
        int size = unitSize[unit] / 16 - 1;
        if (size > 0 && (tileFlags[uy + dy][ux + size + dx] & 128) != 0) {
            return false;
        }
        // Checks all ten slots, not just up to unitCount, so units not yet drawn also block.
        for (int other = 0; other < 10; ++other) {
            if (other != unit && unitAlive[other] != 0) {
                byte ox = unitX[other];
                byte oy = unitY[other];
                if (ox == ux + dx && oy == uy + dy) {
                    return false;
                }
                int otherSize = unitSize[other] / 16 - 1;
                if (otherSize > 0 && ox + otherSize == ux + dx && oy == uy + dy) {
                    return false;
                }
                if (size > 0 && ox == ux + size + dx && oy == uy + dy) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Collects alive slots (alive exactly 1) with their row, bubble-sorts them by row and draws in
     * that order so lower units overlap higher ones. As a side effect unitCount becomes the
     * highest alive slot.
     */
    public void drawUnits() {
        for (byte slot = 0; slot < 10; ++slot) {
            sortedIndex[slot] = -1;
            if (unitAlive[slot] == 1) {
                sortedIndex[slot] = slot;
                sortedRow[slot] = unitY[slot];
                unitCount = slot;
            }
        }
        // Sort by row so that lower units are drawn over upper ones.
        for (byte pass = 0; pass < unitCount; ++pass) {
            for (byte k = 0; k < unitCount - pass; ++k) {
                if (sortedRow[k] > sortedRow[k + 1]) {
                    byte tmpIndex = sortedIndex[k];
                    byte tmpRow = sortedRow[k];
                    sortedIndex[k] = sortedIndex[k + 1];
                    sortedRow[k] = sortedRow[k + 1];
                    sortedIndex[k + 1] = tmpIndex;
                    sortedRow[k + 1] = tmpRow;
                }
            }
        }
        for (byte order = 0; order <= unitCount; ++order) {
            byte unit = sortedIndex[order];
            if (unit != -1) {
                int px = unitX[unit] - viewX;
                int py = unitY[unit] - viewY;
                // px may be -1 so a wide unit starting just left of the window is still drawn; py
                // may equal viewRows because tall sprites rise into the row above.
                if (px >= -1 && px < viewCols && py >= 0 && py < viewRows + 1) {
                    byte sprite = unitSprite[unit];
                    if (sprite >= 0) {
                        int screenX = px << 4;
                        int screenY = py << 4;
                        byte size = unitSize[unit];
                        byte height = unitHeight[unit];
                        // Sprites taller than a tile are raised by height - 16 so their bottom
                        // sits on the tile; a 24-pixel sprite is drawn 8 pixels higher.
                        int offsetY = height - 16;
                        if (unitImages[sprite] != null) {
                            if (unit == 0) {
                                // The player has two walking frames per facing: facing 3 with tick
                                // 1 uses column 5. Other units use one column per facing.
                                drawFrameImage(unitImages[sprite], screenX, screenY - offsetY, size, height, unitAnimTick[unit] + (unitFrame[unit] - 1) * 2, 0);
                            } else {
                                drawFrameImage(unitImages[sprite], screenX, screenY - offsetY, size, height, unitFrame[unit] - 1, 0);
                            }
                        }
                    }
                }
            }
        }
    }

    public void drawTile(int tileX, int tileY, int sheetX, int sheetY) {
        // Tile and sheet coordinates are in 16-pixel units; clipping to one cell while offsetting
        // the sheet shows just sheet cell (sheetX, sheetY). The clip is reset afterwards so later
        // drawing is not confined.
        int px = tileX << 4;
        int py = tileY << 4;
        int sx = sheetX << 4;
        int sy = sheetY << 4;
        backGraphics.setClip(px, py, 16, 16);
        backGraphics.drawImage(tileSheet, px - sx, py - sy, 20);
        backGraphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public void drawMapTile(int screenCol, int screenRow, int mapCol, int mapRow) {
        byte tile = tileOverlay[mapRow][mapCol];
        // A tile byte packs the sheet column in bits 0–2 and the row in bits 3–6: 27 gives column
        // 3 and row 3.
        drawTile(screenCol, screenRow, tile & 7, (tile & 120) >> 3);
    }

    public void drawMapLayer(int layer) {
        // Layer 0 draws the base tile of every visible cell plus overlays whose flags have bits 96
        // equal to 64; layer 1 draws only overlays marked 96. drawWorld puts units between them so
        // those overlays cover units.
        if (layer == 0) {
            int mapRow = viewY;
            int screenRow = 0;
            while (mapRow < viewY + viewRows) {
                int mapCol = viewX;
                int screenCol = 0;
                while (mapCol < viewX + viewCols) {
                    byte tile = tileMap[mapRow][mapCol];
                    drawTile(screenCol, screenRow, tile & 7, (tile & 120) >> 3);
                    if ((tileFlags[mapRow][mapCol] & 96) == 64) {
                        drawMapTile(screenCol, screenRow, mapCol, mapRow);
                    }
                    if (debugOverlay) {
                        byte flagsHere = tileFlags[mapRow][mapCol];
                        if ((flagsHere & 16) != 0) {
                            backGraphics.setColor(255);
                            backGraphics.fillRect(screenCol << 4, screenRow << 4, 16, 16);
                            backGraphics.setColor(whiteColor);
                            backGraphics.drawString(Integer.toString(flagsHere & 15), screenCol << 4, screenRow << 4, 20);
                        }
                    }
                    ++mapCol;
                    ++screenCol;
                }
                ++mapRow;
                ++screenRow;
            }
        } else {
            int mapRow = viewY;
            int screenRow = 0;
            while (mapRow < viewY + viewRows) {
                int mapCol = viewX;
                int screenCol = 0;
                while (mapCol < viewX + viewCols) {
                    if ((tileFlags[mapRow][mapCol] & 96) == 96) {
                        drawMapTile(screenCol, screenRow, mapCol, mapRow);
                    }
                    ++mapCol;
                    ++screenCol;
                }
                ++mapRow;
                ++screenRow;
            }
        }
    }

    public void drawWorld() {
        // Order gives the depth: ground and low overlays, sorted units, then overlays meant to
        // cover units.
        drawMapLayer(0);
        drawUnits();
        drawMapLayer(1);
    }

    public void drawStatusBar(int selected) {
        // Draws the HUD with enemyHp on the left and player HP on the right, then three command
        // icons 32 pixels apart. The selected one is drawn again from sheet row 1 as a highlight;
        // passing 4 highlights none.
        backGraphics.drawImage(hudTopImage, 0, 0, 20);
        backGraphics.drawImage(hudBottomImage, 0, screenHeight - 32, 20);
        drawFrameImage(iconImage, 4, 2, 12, 12, 1, 0);
        backGraphics.setColor(whiteColor);
        backGraphics.drawString(Integer.toString(enemyHp), 20, 3, 20);
        drawFrameImage(iconImage, 90, 2, 12, 12, 1, 0);
        backGraphics.drawString(Integer.toString(gameVars[varHp]), 104, 3, 20);
        int[] iconIndex = { 3, 2, 1 };
        for (int slot = 0; slot < 3; ++slot) {
            int x = 24 + slot * 32;
            drawFrameImage(selectIcons, x, screenHeight - 24, 20, 20, iconIndex[slot], 0);
            if (slot == selected) {
                drawFrameImage(selectIcons, x, screenHeight - 24, 20, 20, iconIndex[slot], 1);
            }
        }
    }

    public int checkEvent(int kind) {
        // Only kind 2 (escape) is decided here: it fails (returns 2) when the monster's column 4
        // is 1, otherwise by a 50% roll. Every other kind returns 0, which the encounter menu
        // treats as accepted.
        switch (kind) {
        case 2:
            if (monsterStats[enemyIndex][4] == 1) {
                return 2;
            }
            if (randomByte(2) == 0) {
                return 2;
            }
            break;
        default:
            break;
        }
        return 0;
    }

    public void runEncounterMenu() {
        // Encounter command menu: choice 0 attack, 1 item, 2 flee. LEFT and RIGHT move the choice
        // along the horizontal icon row. A failed escape shows a message for 10 frames, then
        // leaves with menuChoice[0] = 3.
        resetInput();
        String message = null;
        int messageTimer = 0;
        byte choice = 0;
        int messageAge = 0;
        boolean done = false;
        while (!done) {
            drawStatusBackground();
            drawEnemySprite(0, 0);
            drawPlayerSprite(0, 0);
            drawStatusBar(choice);
            if (message != null && messageTimer > 0) {
                drawOutlinedText(message, 0, screenHeight - 45, whiteColor, 10489872);
            }
            refreshAndWait(frameDelay);
            // The message stays for 10 frames; when the failed-escape message (timer 2) expires
            // the menu ends.
            if (messageTimer > 0 && ++messageAge >= 10) {
                message = null;
                if (messageTimer == 2) {
                    done = true;
                } else {
                    messageTimer = 0;
                }
            }
            // Confirm is ignored while the failed-escape message is still shown, so the result
            // cannot be overwritten.
            if (consumeConfirm(true) && messageTimer != 2) {
                switch (checkEvent(choice)) {
                case 0: {
                    done = true;
                    continue;
                }
                case 1: {
                    message = "\u4f53\u529b\u4e0d\u8db3";
                    messageTimer = 1;
                    messageAge = 0;
                    continue;
                }
                case 2: {
                    message = "\u9003\u8dd1\u5931\u8d25";
                    messageTimer = 2;
                    messageAge = 0;
                    continue;
                }
                default: {
                    continue;
                }
                }
            } else if (leftPressed) {
                leftPressed = false;
                --choice;
                if (choice < 0) {
                    choice = 2;
                }
            } else {
                if (!rightPressed) {
                    continue;
                }
                rightPressed = false;
                ++choice;
                if (choice < 3) {
                    continue;
                }
                choice = 0;
            }
        }
        menuChoice[0] = choice;
        // 3 tells battleStep the escape failed, which makes the enemy attack without a player
        // turn.
        if (messageTimer == 2) {
            menuChoice[0] = 3;
        }
    }

    public void drawStatusBackground() {
        backGraphics.drawImage(statusBackground, 0, 16, 20);
    }

    public boolean battleRound(int actor, int mode) {
        // Plays a two-phase animation, then applies one attack. Actor 0 is the player: 9 frames
        // stepping 8 pixels toward the enemy, then 4 frames shaking it. Any other actor is the
        // monster. Either turn costs 3 stamina (not below 0). Returns true when the attack ends
        // the battle.
        int enemy = enemyIndex;
        if (actor == 0) {
            int frame = 0;
            int slide = 0;
            int stepOffset = 0;
            int stepCount = 0;
            boolean done = false;
            while (!done) {
                drawStatusBackground();
                if (slide == 0) {
                    drawEnemySprite(0, 0);
                    drawPlayerSprite(0, stepOffset);
                } else if (slide == 1) {
                    drawEnemySprite(1, -frame);
                    drawPlayerSprite(1, stepOffset);
                }
                drawStatusBar(4);
                refreshAndWait(frameDelay);
                ++stepCount;
                if (slide == 0) {
                    stepOffset += 8;
                    if (stepCount >= 9) {
                        stepCount = 0;
                        slide = 1;
                    }
                } else if (slide == 1) {
                    frame += 2;
                    if (stepCount >= 4) {
                        done = true;
                    }
                }
            }
            int level = gameVars[varLevel];
            gameVars[varStamina] -= 3;
            if (gameVars[varStamina] <= 0) {
                gameVars[varStamina] = 0;
            }
            int weaponSlot = gameVars[varWeaponSlot];
            int weaponBonus = 0;
            if (weaponSlot > 0) {
                weaponBonus = itemStats[weaponSlot][0];
            }
            // Player damage is base attack plus weapon bonus minus monster defense, at least 1:
            // attack 10 plus 5 against defense 12 deals 3. The battle is won when enemyHp reaches
            // 0.
            int baseAttack = levelStats[level][2];
            int attack = baseAttack + weaponBonus;
            int damage = attack - monsterStats[enemy][2];
            if (damage <= 0) {
                damage = 1;
            }
            enemyHp -= damage;
            if (enemyHp <= 0) {
                enemyHp = 0;
                return true;
            }
        } else {
            int frame = 0;
            int slide = 0;
            int stepOffset = 0;
            int stepCount = 0;
            boolean done = false;
            while (!done) {
                drawStatusBackground();
                if (slide == 0) {
                    drawEnemySprite(0, stepOffset);
                    drawPlayerSprite(0, 0);
                } else if (slide == 1) {
                    drawEnemySprite(1, stepOffset);
                    drawPlayerSprite(0, -frame);
                }
                drawStatusBar(4);
                refreshAndWait(frameDelay);
                ++stepCount;
                if (slide == 0) {
                    stepOffset += 8;
                    if (stepCount >= 9) {
                        stepCount = 0;
                        slide = 1;
                    }
                } else if (slide == 1) {
                    frame += 2;
                    if (stepCount >= 4) {
                        done = true;
                    }
                }
            }
            int level = gameVars[varLevel];
            gameVars[varStamina] -= 3;
            if (gameVars[varStamina] <= 0) {
                gameVars[varStamina] = 0;
            }
            int armorSlot = gameVars[varArmorSlot];
            int armorBonus = 0;
            if (armorSlot > 0) {
                armorBonus = itemStats[armorSlot][1];
            }
            int baseDefense = levelStats[level][3];
            // Monster damage is its attack minus base defense and armor, halved with integer
            // division in mode 1, then at least 1: 15 against 8 deals 7, or 3 in mode 1. HP is
            // left at 1 rather than 0 on defeat.
            int damage = monsterStats[enemy][1] - (baseDefense + armorBonus);
            if (mode == 1) {
                damage /= 2;
            }
            if (damage <= 0) {
                damage = 1;
            }
            gameVars[varHp] -= damage;
            if (gameVars[varHp] <= 0) {
                gameVars[varHp] = 1;
                return true;
            }
        }
        return false;
    }

    public void useItemAction() {
        useItemLoop();
    }

    public int battleStep() {
        // Turns the encounter choice into one round. Attack: player strikes, wait one frame,
        // monster strikes. Item: item loop with no monster turn. Flee: 6. Failed flee: monster
        // strikes. Results are 8 win, 7 loss, 0 continue.
        switch (menuChoice[0]) {
        case 0: {
            if (battleRound(0, 0)) {
                return 8;
            }
            sleepUntilResume(frameDelay);
            if (battleRound(1, 0)) {
                return 7;
            }
            break;
        }
        case 1: {
            useItemAction();
            break;
        }
        case 2: {
            return 6;
        }
        case 3: {
            if (battleRound(1, 0)) {
                return 7;
            }
            break;
        }
        }
        return 0;
    }

    public byte runStage(int monsterIndex, int resultSlot) {
        // The tile sheet is dropped to make room for the battle images and reloaded when the fight
        // ends.
        int bannerSprite = monsterStats[monsterIndex][3];
        tileSheet = null;
        battleSprites[0] = resources[2].getImage(0);
        battleSprites[1] = resources[2].getImage(bannerSprite);
        iconImage = resources[3].getImage(13);
        statusBackground = resources[3].getImage(10);
        selectIcons = resources[3].getImage(12);
        int result = 0;
        enemyIndex = monsterIndex;
        enemyHp = monsterStats[monsterIndex][0];
        int slideX = 0;
        boolean slideDone = false;
        // Slides the monster in from the left and the player from the right 16 pixels per frame
        // over four frames (slideX 0, 16, 32, 48).
        while (!slideDone) {
            drawStatusBackground();
            drawFrameImage(battleSprites[1], slideX - 32, screenHeight - 32 - 40, 32, 40, 0, 0);
            drawFrameImage(battleSprites[0], screenWidth - slideX, screenHeight - 32 - 40, 32, 40, 1, 0);
            drawStatusBar(4);
            refreshAndWait(frameDelay);
            slideX += 16;
            if (slideX > 48) {
                slideDone = true;
            }
        }
        boolean endDone = false;
        // Repeats menu and round until battleStep returns 6 (fled), 7 (lost) or 8 (won); that code
        // is stored in gameVars[resultSlot].
        while (!endDone) {
            runEncounterMenu();
            switch (battleStep()) {
            case 6: {
                result = 6;
                endDone = true;
                continue;
            }
            case 7: {
                result = 7;
                endDone = true;
                continue;
            }
            case 8: {
                result = 8;
                endDone = true;
                continue;
            }
            default: {
                continue;
            }
            }
        }
        gameVars[resultSlot] = result;
        drawStatusBackground();
        drawEnemySprite(0, 0);
        drawPlayerSprite(0, 0);
        drawStatusBar(4);
        refreshAndWait(frameDelay);
        battleSprites[0] = null;
        battleSprites[1] = null;
        iconImage = null;
        selectIcons = null;
        statusBackground = null;
        tileSheet = resources[3].getImage(7);
        // A win below level 19 adds monster HP / 5 as experience (47 HP gives 9), capped at the
        // last threshold. At most one level-up per battle: exp is clamped to the current
        // threshold, so thresholds are cumulative, and HP and stamina refill to the new level's
        // maxima.
        if (gameVars[resultSlot] == 8) {
            int level = gameVars[varLevel];
            if (level < 19) {
                int gain = monsterStats[monsterIndex][0] / 5;
                gameVars[varExp] += gain;
                if (gameVars[varExp] >= levelStats[19][4]) {
                    gameVars[varExp] = levelStats[19][4];
                }
                StringBuffer buffer = new StringBuffer("\u7ecf\u9a8c\u503c\u589e\u52a0");
                buffer.append(gain);
                showMessageBox(0, buffer.toString());
                if (gameVars[varExp] >= levelStats[level][4]) {
                    gameVars[varExp] = levelStats[level][4];
                    ++level;
                    gameVars[varHp] = levelStats[level][0];
                    gameVars[varStamina] = levelStats[level][1];
                    ++gameVars[varLevel];
                    showMessageBox(0, "\u4e3b\u89d2\u5347\u7ea7");
                }
            }
        }
        return (byte) gameVars[resultSlot];
    }

    public void drawPlayerSprite(int mode, int offset) {
        // The player sits at the right edge and moves left by offset; mode 0 uses sheet column 1
        // and mode 1 column 0.
        drawFrameImage(battleSprites[0], screenWidth - 32 - offset, screenHeight - 72, 32, 40, 1 - mode, 0);
    }

    public void drawEnemySprite(int frame, int offset) {
        drawFrameImage(battleSprites[1], offset, screenHeight - 72, 32, 40, frame, 0);
    }

    public int runUnitScript(int slot, int scriptIndex) {
        // Frees the tile sheet while the unit script loads, reloads it, then runs eventScript with
        // event 2 and returns its result to runMainGameLoop. slot is not read.
        resetInput();
        tileSheet = null;
        loadUnitScript(scriptIndex);
        tileSheet = resources[3].getImage(7);
        resetInput();
        return eventScript.run(2);
    }

    public void useItemLoop() {
        // Repeats the inventory picker until it returns 255 (cancel or empty). Consumables lose
        // one count, add their HP and stamina and are capped at the level maxima. Equipment
        // becomes the weapon if column 0 is positive, otherwise the armor, and stays in the
        // inventory.
        boolean done = false;
        while (!done) {
            runInventoryScreen(0, "\u4f7f\u7528\u7269\u54c1", 0);
            int item = gameVars[0];
            if (gameVars[0] == 255) {
                break;
            }
            if (itemStats[item][2] == 0) {
                addInventoryItem(item, 0);
                if (itemStats[item][0] > 0) {
                    showMessageBox(0, new StringBuffer().append("\u751f\u547d\u589e\u52a0\uff1a").append(itemStats[item][0]).toString());
                }
                if (itemStats[item][1] > 0) {
                    showMessageBox(0, new StringBuffer().append("\u4f53\u529b\u589e\u52a0\uff1a").append(itemStats[item][1]).toString());
                }
                int level = gameVars[varLevel];
                gameVars[varHp] += itemStats[item][0];
                gameVars[varStamina] += itemStats[item][1];
                if (gameVars[varHp] >= levelStats[level][0]) {
                    gameVars[varHp] = levelStats[level][0];
                }
                if (gameVars[varStamina] >= levelStats[level][1]) {
                    gameVars[varStamina] = levelStats[level][1];
                }
            } else if (itemStats[item][2] == 1) {
                int equipped = gameVars[0];
                int weaponBonus = itemStats[equipped][0];
                int armorBonus = itemStats[equipped][1];
                if (weaponBonus > 0) {
                    gameVars[varWeaponSlot] = equipped;
                } else if (armorBonus > 0) {
                    gameVars[varArmorSlot] = equipped;
                }
                showMessageBox(0, new StringBuffer().append("\u4f60\u88c5\u5907\u4e86\uff1a").append(itemNames[equipped][0]).toString());
            } else {
                showMessageBox(0, "\u6ca1\u6709\u4efb\u4f55\u6548\u679c\uff01");
            }
        }
    }

    public int drawStatusPage() {
        // Status page: labels from TextTables.statusLabels, then HP, level (shown one-based),
        // total attack and defense including equipment, money and equipped names. The experience
        // still needed is shown only below level 19. Always returns 0.
        drawPanel(0, 0, screenWidth, screenHeight);
        drawBottomLeftText("\u7269\u54c1", 0);
        drawBottomRightText("\u8fd4\u56de", 0);
        int y = 6;
        backGraphics.drawString(TextTables.statusLabels[0], 8, y, 20);
        y += 16;
        backGraphics.setColor(0, 0, 0);
        backGraphics.drawString(TextTables.statusLabels[1], 8, y, 20);
        backGraphics.drawString(TextTables.statusLabels[8], 64, y, 20);
        y += 14;
        backGraphics.drawString(TextTables.statusLabels[2], 8, y, 20);
        backGraphics.drawString(TextTables.statusLabels[3], 64, y, 20);
        y += 14;
        backGraphics.drawString(TextTables.statusLabels[4], 8, y, 20);
        y += 14;
        backGraphics.drawString(TextTables.statusLabels[5], 8, y, 20);
        y += 14;
        backGraphics.drawString(TextTables.statusLabels[6], 8, y, 20);
        y += 14;
        int level = gameVars[varLevel];
        if (level <= 18) {
            backGraphics.drawString(TextTables.statusLabels[7], 8, y, 20);
        }
        int valueY = 22;
        backGraphics.setColor(255, 0, 0);
        backGraphics.drawString(Integer.toString(gameVars[varHp]), 38, valueY, 20);
        backGraphics.drawString(Integer.toString(gameVars[varLevel] + 1), 94, valueY, 20);
        valueY += 14;
        int baseAttack = levelStats[level][2];
        int baseDefense = levelStats[level][3];
        int weaponSlot = gameVars[varWeaponSlot];
        int armorSlot = gameVars[varArmorSlot];
        int weaponBonus = 0;
        int armorBonus = 0;
        if (weaponSlot > 0) {
            weaponBonus = itemStats[weaponSlot][0];
        }
        if (armorSlot > 0) {
            armorBonus = itemStats[armorSlot][1];
        }
        int attackTotal = baseAttack + weaponBonus;
        int defenseTotal = baseDefense + armorBonus;
        backGraphics.drawString(Integer.toString(attackTotal), 38, valueY, 20);
        backGraphics.drawString(Integer.toString(defenseTotal), 94, valueY, 20);
        valueY += 14;
        backGraphics.drawString(Integer.toString(gameVars[varMoney]), 38, valueY, 20);
        valueY += 14;
        if (weaponSlot > 0) {
            backGraphics.drawString(itemNames[weaponSlot][0], 38, valueY, 20);
        } else {
            backGraphics.drawString("\u65e0", 38, valueY, 20);
        }
        valueY += 14;
        if (armorSlot > 0) {
            backGraphics.drawString(itemNames[armorSlot][0], 38, valueY, 20);
        } else {
            backGraphics.drawString("\u65e0", 38, valueY, 20);
        }
        valueY += 14;
        if (level <= 18) {
            int needed = levelStats[level][4];
            backGraphics.drawString(Integer.toString(needed - gameVars[varExp]), 90, valueY, 20);
        }
        return 0;
    }

    public void runStatusPage() {
        // Alternates between the status page and the item loop: the menu soft key closes both, the
        // back soft key opens the items and returns to the status page after.
        int choice = 0;
        boolean done = false;
        while (!done) {
            if (choice == 0) {
                drawStatusPage();
                boolean waiting = false;
                while (!waiting) {
                    refreshAndWait(frameDelay);
                    if (consumeMenu()) {
                        waiting = true;
                        done = true;
                    }
                    if (consumeBack()) {
                        waiting = true;
                        choice = 1;
                    }
                }
                continue;
            }
            useItemLoop();
            choice = 0;
        }
    }

    public void runMainGameLoop() {
        // Field loop: draws the map and soft-key labels each frame, then handles one input.
        // Movement needs actionState 1 so holding a direction repeats. Fire runs the script of the
        // unit ahead. A step onto a trigger tile runs its dialog script. Result 7 shows the defeat
        // text and ends the loop, as does 1.
        int result = 0;
        boolean done = false;
        while (!done) {
            actionTaken = false;
            if (result != 5) {
                result = 0;
            }
            drawWorld();
            backGraphics.setColor(16776960);
            backGraphics.drawString("\u83dc\u5355", 1, screenHeight - 1, 36);
            backGraphics.drawString("\u72b6\u6001", screenWidth - 1, screenHeight - 1, 40);
            refreshAndWait(frameDelay);
            // The back soft key opens the system menu, which returns 1 only for its quit entry;
            // the menu soft key opens the status and item menu.
            if (backFlag) {
                backFlag = false;
                if (runSystemMenu() == 1) {
                    done = true;
                }
            } else if (menuFlag) {
                menuFlag = false;
                runStatusPage();
            } else if (upPressed && actionState == 1) {
                advanceInput();
                actionTaken = moveUnit(4) != 0;
            } else if (downPressed && actionState == 1) {
                advanceInput();
                actionTaken = moveUnit(1) != 0;
            } else if (leftPressed && actionState == 1) {
                advanceInput();
                actionTaken = moveUnit(2) != 0;
            } else if (rightPressed && actionState == 1) {
                advanceInput();
                actionTaken = moveUnit(3) != 0;
            } else if (fireFlag) {
                fireFlag = false;
                int unitAtTarget = findUnitAtTarget();
                if (unitAtTarget > 0) {
                    byte unitActionId = unitAction[unitAtTarget];
                    if (unitActionId > 0) {
                        // The unit's sub-type is put in gameVars[8] before its script runs, so the
                        // script can tell which unit it is.
                        gameVars[8] = unitSubType[unitAtTarget];
                        result = runUnitScript(unitAtTarget, unitActionId);
                    }
                }
            }
            // Stepping onto a flagged tile triggers the tile's script; a blocked press does not.
            if (actionTaken && result != 5) {
                byte ux = unitX[0];
                byte uy = unitY[0];
                byte flags = tileFlags[uy][ux];
                if ((flags & 16) != 0) {
                    result = dialogScript.run(flags & 15);
                }
            }
            // A result of 5 restarts dialogScript until it returns something else, so the checks
            // below never see 5.
            for (; result == 5; result = dialogScript.start()) {
            }
            if (result == 7) {
                showDefeatMessage();
                done = true;
                continue;
            }
            if (result == 1) {
                done = true;
                continue;
            }
        }
        unloadFieldImages();
    }

    public void showDefeatMessage() {
        showMessageBox(0, "\u7531\u4e8e\u6218\u6597\u4e2d\u4e0d\u654c\u5bf9\u624b\uff0c\u8eab\u906d\u91cd\u521b\uff0c\u6e38\u620f\u5931\u8d25\uff0c\u8bf7\u7ee7\u7eed\u6e38\u620f\u3002");
    }

    public void drawPanel(int x, int y, int w, int h) {
        // Fills the rectangle and draws a double border: lines on the outer edge and again 2
        // pixels inside. w and h are reduced by one first so the right and bottom lines fall on
        // the last pixel.
        backGraphics.setColor(189, 239, 255);
        backGraphics.fillRect(x, y, w, h);
        backGraphics.setColor(140, 223, 255);
        --w;
        --h;
        backGraphics.drawLine(x, y, x + w, y);
        backGraphics.drawLine(x + 2, y + 2, x + w - 2, y + 2);
        backGraphics.drawLine(x, y + h, x + w, y + h);
        backGraphics.drawLine(x + 2, y + h - 2, x + w - 2, y + h - 2);
        backGraphics.drawLine(x, y, x, y + h);
        backGraphics.drawLine(x + 2, y + 2, x + 2, y + h - 2);
        backGraphics.drawLine(x + w, y, x + w, y + h);
        backGraphics.drawLine(x + w - 2, y + 2, x + w - 2, y + h - 2);
    }

    public void loadFieldImages() {
        // The old tile sheet is released and collected before reloading so two copies never
        // coexist. unitImages is recreated empty, which drops every unit image.
        tileSheet = null;
        System.gc();
        tileSheet = resources[3].getImage(7);
        unitImages = new Image[32];
        hudTopImage = resources[3].getImage(14);
        hudBottomImage = resources[3].getImage(15);
    }

    public void unloadFieldImages() {
        // Releases all field images, including every unit image, and collects garbage before
        // leaving the field loop.
        hudTopImage = null;
        hudBottomImage = null;
        tileSheet = null;
        for (int i = 0; i < 32; ++i) {
            unitImages[i] = null;
        }
        unitImages = null;
        System.gc();
    }

    public int runSystemMenu() {
        // System menu over TextTables.mainMenu with wrap-around. Entry 0 saves and shows
        // TextTables.saveResults[0] or saveResults[1] for 10 frames; 1 resets and loads (returns
        // 2); 2 shows help and closes; 3 returns 1 (quit). The menu soft key closes with 0.
        int result = -1;
        int blink = 0;
        int resultCode = 0;
        boolean done = false;
        int menuIndex = 0;
        while (!done) {
            drawPanel(0, 0, screenWidth, screenHeight);
            for (int i = 0; i < TextTables.mainMenu.length; ++i) {
                if (i == menuIndex) {
                    highlightColor = 16711680;
                } else {
                    highlightColor = 0;
                }
                backGraphics.setColor(highlightColor);
                backGraphics.drawString(TextTables.mainMenu[i], 42, 30 + i * 18, 20);
            }
            drawBottomLeftText("\u9009\u62e9", 0);
            drawBottomRightText("\u8fd4\u56de", 0);
            drawCursorIcon(30, 32 + menuIndex * 18, 3);
            if (result != -1) {
                backGraphics.setColor(102, 51, 0);
                backGraphics.drawString(TextTables.saveResults[result], 22, 12, 20);
                if (++blink >= 10) {
                    blink = 0;
                    result = -1;
                }
            }
            refreshAndWait(frameDelay);
            if (backFlag || fireFlag) {
                fireFlag = false;
                backFlag = false;
                switch (menuIndex) {
                case 0: {
                    if (saveGame()) {
                        result = 0;
                    } else {
                        result = 1;
                    }
                    blink = 0;
                    break;
                }
                case 1: {
                    resetGameState();
                    loadOrStart();
                    done = true;
                    resultCode = 2;
                    break;
                }
                case 2: {
                    showHelpScreen();
                    done = true;
                    break;
                }
                case 3: {
                    done = true;
                    resultCode = 1;
                    break;
                }
                }
            } else if (menuFlag) {
                menuFlag = false;
                done = true;
            } else if (upPressed) {
                upPressed = false;
                --menuIndex;
                if (menuIndex < 0) {
                    menuIndex = TextTables.mainMenu.length - 1;
                }
            } else if (downPressed) {
                downPressed = false;
                ++menuIndex;
                if (menuIndex >= TextTables.mainMenu.length) {
                    menuIndex = 0;
                }
            }
        }
        return resultCode;
    }

    public boolean loadOrStart() {
        // Falls back to a new game when no save can be read. After a load, images are fetched for
        // every alive unit, which needs unitImages from loadFieldImages.
        boolean loaded = loadSavedGame();
        if (!loaded) {
            startNewGame();
            return false;
        }
        for (int i = 0; i < 10; ++i) {
            if (unitAlive[i] == 1) {
                loadUnitImage(i);
            }
        }
        return loaded;
    }

    public void startGame() {
        // Reached when run() has finished the intro loop; the game thread ends after asking the
        // MIDlet to quit.
        game.quit();
    }

    public void runIntro() {
        // The PNG header must be copied before any use of applyXorMask. The intro script then
        // runs once every about 50 milliseconds, with a repaint each time, until it returns
        // non-zero.
        resources[0].loadFromArchive();
        System.arraycopy(resources[0].extraData, 0, pngHeader, 0, 19);
        runDialogScript(0);
        byte[] introBytes = resources[3].readFrame(0, 0);
        introScript.reset();
        introScript.load(introBytes, 0, introBytes.length);
        byte[] menuBytes = resources[3].readFrame(8, 0);
        menuScript.reset();
        menuScript.load(menuBytes, 0, menuBytes.length);
        int status = 0;
        while (status == 0) {
            status = introScript.run(0);
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e1) {
            }
        }
    }

    public int runDialogScript(int scriptId) {
        // Width and height come from byte pairs 2–3 of the bank's offset and size tables, joined
        // by BJGame.bytesToShort, and are passed with the bank's data to dialogScript.execute.
        int width = BJGame.bytesToShort(resources[0].frameOffsets[2], resources[0].frameOffsets[3]);
        int height = BJGame.bytesToShort(resources[0].frameSizes[2], resources[0].frameSizes[3]);
        return dialogScript.execute(resources[0].extraData, width, height, scriptId);
    }

    public void sleepUntilResume(long millis) {
        // Polls every 100 ms while paused, then sleeps the requested time; interruptions are
        // ignored, so the wait is at least the requested time once running.
        while (!running) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e1) {
            }
        }
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e1) {
        }
    }

    public void drawFrameImage(Image image, int x, int y, int frameW, int frameH, int frameX, int frameY) {
        // Draws cell (frameX, frameY) of a sheet of frameW×frameH cells by clipping to the cell
        // and shifting the sheet: column 5 of a 32-wide sheet is drawn at x - 160.
        backGraphics.setClip(x, y, frameW, frameH);
        backGraphics.drawImage(image, x - frameW * frameX, y - frameH * frameY, 20);
        backGraphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public void writeInt32LE(byte[] bs, int offset, int value) {
        // Little-endian, lowest byte first: 3000 is stored as 184, 11, 0, 0, which packBytes reads
        // back.
        bs[offset] = (byte) (value & 255);
        bs[offset + 1] = (byte) (value >> 8 & 255);
        bs[offset + 2] = (byte) (value >> 16 & 255);
        bs[offset + 3] = (byte) (value >> 24);
    }

    public boolean saveGame() {
        // Record layout: 6 header bytes (0, stage, viewX, viewY, currentTurn, 0), ten 12-byte unit
        // records ending at offset 126, 256 variables of 4 bytes from 126 to 1149, then one byte
        // per inventory item from 1150. Item ids above 255 do not fit in that byte.
        int headerSize = 126;
        byte[] bs = new byte[1024 + headerSize + inventory.size()];
        int pos = 0;
        bs[pos + 0] = 0;
        bs[pos + 1] = stage;
        bs[pos + 2] = viewX;
        bs[pos + 3] = viewY;
        bs[pos + 4] = currentTurn;
        bs[pos + 5] = 0;
        pos += 6;
        for (int slot = 0; slot < 10; ++slot) {
            bs[pos + 0] = unitAlive[slot];
            bs[pos + 1] = unitX[slot];
            bs[pos + 2] = unitY[slot];
            bs[pos + 3] = unitSize[slot];
            bs[pos + 4] = unitHeight[slot];
            bs[pos + 5] = unitFrame[slot];
            bs[pos + 6] = unitFrameCount[slot];
            bs[pos + 7] = unitAnimTick[slot];
            bs[pos + 8] = unitAnimDelay[slot];
            bs[pos + 9] = unitAction[slot];
            bs[pos + 10] = unitSprite[slot];
            bs[pos + 11] = unitSubType[slot];
            pos += 12;
        }
        for (int var = 0; var < 256; ++var) {
            writeInt32LE(bs, headerSize + var * 4, gameVars[var]);
        }
        int invBase = pos + 1024;
        for (int item = 0; item < inventory.size(); ++item) {
            bs[invBase + item] = (byte) ((Integer) inventory.elementAt(item)).intValue();
        }
        boolean ok = true;
        try {
            // Record 1 is overwritten; setRecord throws InvalidRecordIDException when it does not
            // exist yet, and the record is then added, which makes it record 1 in a new store. Any
            // other failure returns false.
            RecordStore store = RecordStore.openRecordStore("gamedb", true);
            try {
                store.setRecord(1, bs, 0, bs.length);
            } catch (InvalidRecordIDException e1) {
                try {
                    store.addRecord(bs, 0, bs.length);
                } catch (Exception e2) {
                    ok = false;
                }
            } catch (Exception e1) {
                ok = false;
            }
            store.closeRecordStore();
        } catch (Exception e1) {
            ok = false;
            BJGame.log("savegame err");
        }
        return ok;
    }

    public boolean loadSavedGame() {
        // Reads the layout written by saveGame. stage and the view must be set before loadStage,
        // which loads that stage's map and clamps the view, and the units and variables are read
        // after it so they replace what loadStage set.
        int headerSize = 1024 + 126;
        byte[] record;
        try {
            RecordStore store = RecordStore.openRecordStore("gamedb", true);
            try {
                record = store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e1) {
            return false;
        }
        stage = record[1];
        viewX = record[2];
        viewY = record[3];
        currentTurn = record[4];
        loadStage();
        int pos = 6;
        for (int slot = 0; slot < 10; ++slot) {
            unitAlive[slot] = record[pos + 0];
            unitX[slot] = record[pos + 1];
            unitY[slot] = record[pos + 2];
            unitSize[slot] = record[pos + 3];
            unitHeight[slot] = record[pos + 4];
            unitFrame[slot] = record[pos + 5];
            unitFrameCount[slot] = record[pos + 6];
            unitAnimTick[slot] = record[pos + 7];
            unitAnimDelay[slot] = record[pos + 8];
            unitAction[slot] = record[pos + 9];
            unitSprite[slot] = record[pos + 10];
            unitSubType[slot] = record[pos + 11];
            pos += 12;
        }
        for (int var = 0; var < 256; ++var) {
            gameVars[var] = packBytes(record[pos + var * 4], record[pos + var * 4 + 1], record[pos + var * 4 + 2], record[pos + var * 4 + 3]);
        }
        int invBase = pos + 1024;
        // The inventory length is whatever follows offset 1150 in the record; each byte is read
        // back unsigned with & 255.
        int invCount = record.length - headerSize;
        for (int item = 0; item < invCount; ++item) {
            byte itemByte = record[invBase + item];
            inventory.addElement(new Integer(itemByte & 255));
        }
        mapLoaded = false;
        return true;
    }

    public int readTileFlags(byte[] bs, int offset) {
        // Reads a width, a height and width × height flag bytes into tileFlags row by row,
        // returning the block length 4 + size.
        int pos = offset;
        mapWidth = (short) BJGame.bytesToShort(bs[pos], bs[pos + 1]);
        pos += 2;
        mapHeight = (short) BJGame.bytesToShort(bs[pos], bs[pos + 1]);
        pos += 2;
        int size = mapWidth * mapHeight;
        for (int row = 0; row < mapHeight; ++row) {
            System.arraycopy(bs, pos, tileFlags[row], 0, mapWidth);
            pos += mapWidth;
        }
        return 4 + size;
    }

    public int readMapData(byte[] bs, int offset) {
        // Reads a width and height, then two planes of width × height bytes: base tiles and, size
        // bytes later, overlay tiles. Returns 4 + 2 × size, so a 20×16 map uses 644 bytes.
        int pos = offset;
        mapWidth = (short) BJGame.bytesToShort(bs[pos], bs[pos + 1]);
        pos += 2;
        mapHeight = (short) BJGame.bytesToShort(bs[pos], bs[pos + 1]);
        pos += 2;
        int size = mapWidth * mapHeight;
        for (int row = 0; row < mapHeight; ++row) {
            System.arraycopy(bs, pos, tileMap[row], 0, mapWidth);
            System.arraycopy(bs, pos + size, tileOverlay[row], 0, mapWidth);
            pos += mapWidth;
        }
        return 4 + size + size;
    }

    public void loadRawScript(byte[] bs, int offset, int length) {
        // The runner is reset before load so no earlier script remains.
        dialogScript.reset();
        dialogScript.load(bs, offset, length);
    }

    public void fadeOut(int mode) {
        // Lowers the overlay alpha 15, 11, 7, 3, then 0, one frame each, uncovering the screen;
        // the clamp to 0 still draws a final fully clear frame. Mode 1 redraws the world first.
        if (mode == 1) {
            drawWorld();
        }
        int level = 15;
        fadeActive = 1;
        boolean done = false;
        while (!done) {
            if (level <= 0) {
                level = 0;
                done = true;
            }
            fillLineBuffer(fadeColor, level);
            refreshAndWait(1);
            level -= 4;
        }
        fadeActive = 0;
    }

    public void fadeIn(int mode) {
        // Raises the overlay alpha 0, 4, 8, 12, then 15, covering the screen in fadeColor over
        // five frames.
        if (mode == 1) {
            drawWorld();
        }
        int level = 0;
        fadeActive = 1;
        boolean done = false;
        while (!done) {
            if (level >= 15) {
                level = 15;
                done = true;
            }
            fillLineBuffer(fadeColor, level);
            refreshAndWait(1);
            level += 4;
        }
        fadeActive = 0;
    }

    public void loadStage() {
        // Reads three consecutive frames (stage 1 uses frames 0–2) as map planes, then the flag
        // block, then the rest as the stage's dialog script. For a 20×16 map the flags start at
        // 644 and the script at 968.
        tileSheet = null;
        gameVars[9] = stage;
        int index = (stage - 1) * 3;
        byte[] bs = resources[4].readFrames(index, 3, 0);
        int length = bs.length;
        int headerEnd = readMapData(bs, 0);
        int flagsEnd = readTileFlags(bs, headerEnd);
        loadRawScript(bs, headerEnd + flagsEnd, length - headerEnd - flagsEnd);
        // Clamps the view to the map: with mapWidth 20 any viewX that reaches the right edge
        // becomes 12. This assumes maps at least as big as the view.
        if (viewX + viewCols >= mapWidth) {
            viewX = (byte) (mapWidth - viewCols);
        }
        if (viewY + viewRows >= mapHeight) {
            viewY = (byte) (mapHeight - viewRows);
        }
        mapLoaded = true;
        tickCounter = 0;
        tileSheet = resources[3].getImage(7);
        resetInput();
        System.gc();
    }

    public void loadPanelAsset(int slot) {
        // Stores gameVars[100] as the XOR key before the panel image is fetched from resources[3].
        // slot is not read.
        xorKey = (byte) gameVars[100];
        panelImage = resources[3].getImage(1);
    }

    public void loadUnitImage(int slot) {
        // Slots from 10 up are ignored. The old image is dropped and collected before reloading so
        // two copies never coexist.
        if (slot >= 10) {
            return;
        }
        byte image = unitSprite[slot];
        if (unitImages[image] != null) {
            unitImages[image] = null;
            System.gc();
        }
        unitImages[image] = resources[1].getImage(image);
    }

    public void loadUnitScript(int scriptIndex) {
        byte[] bs = resources[5].readFrame(scriptIndex - 1, 0);
        if (bs == null) {
            return;
        }
        int length = bs.length;
        eventScript.reset();
        eventScript.load(bs, 0, length);
    }

    public void setUnitSlot(int slot, int spriteIndex, int frameCount, int size, int height) {
        // Fetches the sprite from resources[1] only when it is not already cached; either way the
        // slot receives the sprite index, frame count and pixel size.
        if (slot >= 10) {
            return;
        }
        if (unitImages[spriteIndex] != null) {
            unitFrameCount[slot] = (byte) frameCount;
            unitSprite[slot] = (byte) spriteIndex;
            unitSize[slot] = (byte) size;
            unitHeight[slot] = (byte) height;
        } else {
            unitImages[spriteIndex] = resources[1].getImage(spriteIndex);
            unitSprite[slot] = (byte) spriteIndex;
            unitFrameCount[slot] = (byte) frameCount;
            unitSize[slot] = (byte) size;
            unitHeight[slot] = (byte) height;
        }
    }

    public void setUnitSprite(int slot, int packed) {
        // Packed byte: high nibble is the alive state and low nibble the sub-type, so 0x13 gives
        // alive 1 and sub-type 3. Facing resets to 1.
        if (slot >= 10) {
            return;
        }
        unitAlive[slot] = (byte) ((packed & 240) >> 4);
        unitSubType[slot] = (byte) (packed & 15);
        unitFrame[slot] = 1;
    }

    public void setUnitFrame(int slot, int frame) {
        if (slot >= 10) {
            return;
        }
        unitFrame[slot] = (byte) frame;
    }

    public void setUnitPos(int slot, int x, int y) {
        if (slot >= 10) {
            return;
        }
        unitX[slot] = (byte) x;
        unitY[slot] = (byte) y;
    }

    public void setUnitAction(int slot, int action) {
        if (slot >= 10) {
            return;
        }
        unitAction[slot] = (byte) action;
    }

    public void clearUnits(int unusedParam) {
        // Clears slots 1–9 and unit images 1–31; slot 0 and image 0 are kept.
        for (int slot = 1; slot < 10; ++slot) {
            unitAlive[slot] = 0;
            unitAction[slot] = -1;
            unitSprite[slot] = -1;
            unitAnimDelay[slot] = 0;
            unitAnimTick[slot] = 0;
        }
        for (int image = 1; image < 32; ++image) {
            if (unitImages[image] != null) {
                unitImages[image] = null;
            }
        }
        System.gc();
    }

    public void setTileFlag(int x, int y, int value) {
        // Writes past the current map size are ignored; negative coordinates are not checked.
        if (y >= mapHeight || x >= mapWidth) {
            return;
        }
        tileFlags[y][x] = (byte) value;
    }

    public void setViewPos(int x, int y) {
        viewX = (byte) x;
        viewY = (byte) y;
    }

    public void scrollViewTo(int targetX, int targetY) {
        // Scrolls one tile per frame, horizontally first, then vertically, redrawing each step.
        // Reaching a map edge ends that axis; the vertical edge ends the whole method.
        boolean doneX = false;
        while (!doneX) {
            if (targetX < viewX) {
                if (viewX <= 0) {
                    break;
                }
                --viewX;
                drawWorld();
                refreshAndWait(frameDelay);
            }
            if (targetX > viewX) {
                if (viewX + viewCols >= mapWidth) {
                    break;
                }
                ++viewX;
                drawWorld();
                refreshAndWait(frameDelay);
            }
            if (targetX == viewX) {
                doneX = true;
            }
        }
        boolean doneY = false;
        while (!doneY) {
            if (targetY < viewY) {
                if (viewY <= 0) {
                    return;
                }
                --viewY;
                drawWorld();
                refreshAndWait(frameDelay);
            }
            if (targetY > viewY) {
                if (viewY + viewRows >= mapHeight) {
                    return;
                }
                ++viewY;
                drawWorld();
                refreshAndWait(frameDelay);
            }
            if (targetY == viewY) {
                doneY = true;
            }
        }
    }

    /** Walks the player unit vertically to targetY, then horizontally to targetX, sidestepping when blocked. */
    public void moveUnitTowards(int unit, int targetX, int targetY) {
        int phase = 2;
        boolean stepDone = false;
        while (!stepDone) {
            byte curY = unitY[unit];
            // When the vertical step is blocked, the unit sidesteps left, or right if left is
            // blocked too; phase remembers which side worked so later blocks try it first. The
            // method returns when no move is possible.
            if (curY > targetY) {
                if (moveUnit(4) == 0) {
                    if (phase == 2) {
                        if (moveUnit(2) == 0) {
                            if (moveUnit(3) == 0) {
                                return;
                            }
                            phase = 3;
                        }
                    } else if (phase == 3 && moveUnit(3) == 0) {
                        if (moveUnit(2) == 0) {
                            return;
                        }
                        phase = 2;
                    }
                }
            } else if (curY < targetY) {
                if (moveUnit(1) == 0) {
                    if (phase == 2) {
                        if (moveUnit(2) == 0) {
                            if (moveUnit(3) == 0) {
                                return;
                            }
                            phase = 3;
                        }
                    } else if (phase == 3 && moveUnit(3) == 0) {
                        if (moveUnit(2) == 0) {
                            return;
                        }
                        phase = 2;
                    }
                }
            } else {
                stepDone = true;
                break;
            }
            drawWorld();
            refreshAndWait(frameDelay);
        }
        // Second pass for the horizontal target: blocked steps sidestep up, then down, with
        // dirPhase remembering the working side.
        int dirPhase = 4;
        boolean dirDone = false;
        while (!dirDone) {
            byte curX = unitX[unit];
            if (curX > targetX) {
                if (moveUnit(2) == 0) {
                    if (dirPhase == 4) {
                        if (moveUnit(4) == 0) {
                            if (moveUnit(1) == 0) {
                                return;
                            }
                            dirPhase = 1;
                        }
                    } else if (dirPhase == 1 && moveUnit(1) == 0) {
                        if (moveUnit(4) == 0) {
                            return;
                        }
                        dirPhase = 4;
                    }
                }
            } else if (curX < targetX) {
                if (moveUnit(3) == 0) {
                    if (dirPhase == 4) {
                        if (moveUnit(4) == 0) {
                            if (moveUnit(1) == 0) {
                                return;
                            }
                            dirPhase = 1;
                        }
                    } else if (dirPhase == 1 && moveUnit(1) == 0) {
                        if (moveUnit(4) == 0) {
                            return;
                        }
                        dirPhase = 4;
                    }
                }
            } else {
                dirDone = true;
                break;
            }
            drawWorld();
            refreshAndWait(frameDelay);
        }
    }

    public void onTick(int unused) {
    }

    public void onSelect(int unused) {
    }

    public void onIdle() {
    }

    public void onEvent(int unused1, int unused2) {
    }

    public void onTextEvent(int unused1, int unused2, String unusedText) {
    }

    public void applyXorMask(byte[] bs, int count) {
        // The first count bytes are replaced by the start of pngHeader (at most 19) and every
        // later byte is XORed with xorKey; running it twice with count 0 restores the data.
        if (count > 0) {
            System.arraycopy(pngHeader, 0, bs, 0, count);
        }
        for (int i = count; i < bs.length; ++i) {
            bs[i] ^= xorKey;
        }
    }

    /** Compares a game variable with '>', '<', '=' or '!'; returns 0 when it holds, -2 otherwise. */
    public short compareVar(int varIndex, byte op, short value) {
        // The operator byte is a character code; any other byte leaves the result at -2.
        int result = -2;
        if (op == 62) {
            if (gameVars[varIndex] > value) {
                result = 0;
            }
        } else if (op == 60) {
            if (gameVars[varIndex] < value) {
                result = 0;
            }
        } else if (op == 61) {
            if (gameVars[varIndex] == value) {
                result = 0;
            }
        } else if (op == 33 && gameVars[varIndex] != value) {
            result = 0;
        }
        return (short) result;
    }

    public void setLevel(int mode, int unusedArg) {
        // Mode 0 refills HP to the current level's maximum; mode 1 raises the level by one and
        // refills HP, doing nothing at the last level, 19. Stamina is not changed.
        if (mode == 0) {
            int level = gameVars[varLevel];
            gameVars[varHp] = levelStats[level][0];
        } else if (mode == 1) {
            int level = gameVars[varLevel];
            if (level >= 19) {
                return;
            }
            ++level;
            gameVars[varLevel] = level;
            gameVars[varHp] = levelStats[level][0];
        }
    }

    public void drawBottomLeftText(String text, int color) {
        // In the normal key map the label sits in the bottom-left corner (anchor 36, bottom-left),
        // in the swapped map bottom-right (anchor 40); with KEYMAP_NONE nothing is drawn.
        backGraphics.setColor(color);
        if (keyMap == KEYMAP_NORMAL) {
            backGraphics.drawString(text, 3, screenHeight - 3, 36);
        } else if (keyMap == KEYMAP_SWAPPED) {
            backGraphics.drawString(text, screenWidth - 3, screenHeight - 3, 40);
        }
    }

    public void drawBottomRightText(String text, int color) {
        backGraphics.setColor(color);
        if (keyMap == KEYMAP_NORMAL) {
            backGraphics.drawString(text, screenWidth - 3, screenHeight - 3, 40);
        } else if (keyMap == KEYMAP_SWAPPED) {
            backGraphics.drawString(text, 3, screenHeight - 3, 36);
        }
    }

    public boolean consumeConfirm(boolean allowBack) {
        // Fire always confirms. With allowBack the soft key that is the confirm side in this key
        // map also confirms: backFlag in the normal map, menuFlag in the swapped map. Only the
        // flag that is consumed is cleared.
        if (keyMap == KEYMAP_NORMAL) {
            if (fireFlag) {
                fireFlag = false;
                return true;
            }
            if (allowBack && backFlag) {
                backFlag = false;
                return true;
            }
        } else if (keyMap == KEYMAP_SWAPPED) {
            if (fireFlag) {
                fireFlag = false;
                return true;
            }
            if (allowBack && menuFlag) {
                menuFlag = false;
                return true;
            }
        }
        return false;
    }

    public boolean consumeBack() {
        // Both key maps consume backFlag.
        if (keyMap == KEYMAP_NORMAL) {
            if (backFlag) {
                backFlag = false;
                return true;
            }
        } else if (keyMap == KEYMAP_SWAPPED && backFlag) {
            backFlag = false;
            return true;
        }
        return false;
    }

    public boolean consumeMenu() {
        // The normal map cancels with menuFlag, the swapped map with backFlag.
        if (keyMap == KEYMAP_NORMAL) {
            if (menuFlag) {
                menuFlag = false;
                return true;
            }
        } else if (keyMap == KEYMAP_SWAPPED && backFlag) {
            backFlag = false;
            return true;
        }
        return false;
    }

    public int getReserved() {
        return 0;
    }

    public void drawMapPanel(int unusedPanel) {
        // Tiles the panel image three times when loaded and frames the top 96 pixels with two
        // rectangles.
        if (panelImage != null) {
            backGraphics.drawImage(panelImage, 2, 3, 20);
            backGraphics.drawImage(panelImage, 2, 33, 20);
            backGraphics.drawImage(panelImage, 2, 63, 20);
        }
        backGraphics.setColor(120, 120, 120);
        backGraphics.drawRect(0, 0, screenWidth - 1, 95);
        backGraphics.setColor(255, 255, 255);
        backGraphics.drawRect(1, 1, screenWidth - 3, 93);
    }

    public void drawFooterImage(int unusedFooter) {
        backGraphics.drawImage(hudBottomImage, 0, screenHeight - 32, 20);
    }

    public void drawMessageLines(int panel, int lineIndex) {
        // Draws the description of entry lineIndex of menuPanels[panel] in the bottom panel,
        // breaking every 10 characters: 25 characters draw as 0–9, 10–19 and 20–24 on three rows
        // 14 pixels apart. The layout holds up to 30 characters.
        String text = (String) menuPanels[panel].lines.elementAt(lineIndex);
        int length = text.length();
        if (length == 0) {
            return;
        }
        int[] breaks = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        int breakCount = 0;
        for (int i = 0; i < length; ++i) {
            if (i >= 10 * (breakCount + 1)) {
                breaks[breakCount++] = i;
            }
        }
        int y = screenHeight - 32 + 2;
        backGraphics.setColor(0);
        if (breakCount == 0) {
            backGraphics.drawSubstring(text, 0, length, 4, y, 20);
        } else {
            backGraphics.drawSubstring(text, 0, breaks[0], 4, y, 20);
        }
        if (breakCount == 1) {
            y += 14;
            backGraphics.drawSubstring(text, breaks[0], length - breaks[0], 4, y, 20);
        } else if (breakCount == 2) {
            if (breaks[0] > 0 && breaks[0] < length) {
                y += 14;
                backGraphics.drawSubstring(text, breaks[0], breaks[1] - breaks[0], 4, y, 20);
            }
            if (breaks[1] > 0 && breaks[1] < length) {
                y += 14;
                backGraphics.drawSubstring(text, breaks[1], length - breaks[1], 4, y, 20);
            }
        }
    }

    public void drawItemDescription(int item) {
        // Same 10-character line breaking as drawMessageLines, applied to the description in
        // itemNames[item][1].
        String text = itemNames[item][1];
        int length = text.length();
        if (length == 0) {
            return;
        }
        int[] breaks = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        int breakCount = 0;
        for (int i = 0; i < length; ++i) {
            if (i >= 10 * (breakCount + 1)) {
                breaks[breakCount++] = i;
            }
        }
        int y = screenHeight - 32 + 2;
        backGraphics.setColor(0);
        if (breakCount == 0) {
            backGraphics.drawSubstring(text, 0, length, 4, y, 20);
        } else {
            backGraphics.drawSubstring(text, 0, breaks[0], 4, y, 20);
        }
        if (breakCount == 1) {
            y += 14;
            backGraphics.drawSubstring(text, breaks[0], length - breaks[0], 4, y, 20);
        } else if (breakCount == 2) {
            if (breaks[0] > 0 && breaks[0] < length) {
                y += 14;
                backGraphics.drawSubstring(text, breaks[0], breaks[1] - breaks[0], 4, y, 20);
            }
            if (breaks[1] > 0 && breaks[1] < length) {
                y += 14;
                backGraphics.drawSubstring(text, breaks[1], length - breaks[1], 4, y, 20);
            }
        }
    }

    /** Mode 0/1 slides the image in/out from the right, mode 2/3 drops it in/out from the top. */
    public void slideBanner(int imageIndex, int unusedA, int unusedB, int mode) {
        if (mode == 0) {
            if (popupImage != null) {
                popupImage = null;
                System.gc();
            }
            // Any previous popup is dropped before loading so only one is held. The image slides
            // left 8 pixels per frame until it sits 40 pixels in from the right edge.
            popupImage = loadImageFromResource(1, imageIndex);
            int y = screenHeight - 32 - 34;
            int x = 0;
            boolean done = false;
            while (!done) {
                drawWorld();
                backGraphics.drawImage(popupImage, screenWidth - x, y, 20);
                drawFooterImage(64);
                refreshAndWait(frameDelay);
                x += 8;
                if (x > 40) {
                    done = true;
                }
            }
        } else if (mode == 1) {
            if (popupImage == null) {
                return;
            }
            int y = screenHeight - 32 - 34;
            int x = 40;
            boolean done = false;
            while (!done) {
                drawWorld();
                backGraphics.drawImage(popupImage, screenWidth - x, y, 20);
                drawFooterImage(64);
                refreshAndWait(frameDelay);
                x -= 8;
                if (x < 0) {
                    done = true;
                }
            }
            popupImage = null;
        } else if (mode == 2) {
            if (popupImage != null) {
                popupImage = null;
            }
            // Drops from y -56 in steps of 9 and stops after the frame drawn at y 16; mode 3 rises
            // from 20 back to -52 and frees the image.
            popupImage = loadImageFromResource(1, imageIndex);
            int y = -56;
            boolean done = false;
            while (!done) {
                drawWorld();
                drawFooterImage(64);
                backGraphics.drawImage(popupImage, 9, y, 20);
                refreshAndWait(frameDelay);
                y += 9;
                if (y > 20) {
                    done = true;
                }
            }
        } else if (mode == 3) {
            if (popupImage == null) {
                return;
            }
            int y = 20;
            boolean done = false;
            while (!done) {
                drawWorld();
                drawFooterImage(64);
                backGraphics.drawImage(popupImage, 9, y, 20);
                refreshAndWait(frameDelay);
                y -= 9;
                if (y < -52) {
                    done = true;
                }
            }
            popupImage = null;
            System.gc();
        }
    }

    public void addMenuItem(int panel, String label, String detail) {
        // Label and description go to the same index of the two vectors; panels outside 0–3 are
        // ignored.
        if (panel >= 0 && panel < 4) {
            menuPanels[panel].entries.addElement(label);
            menuPanels[panel].lines.addElement(detail);
        } else {
            return;
        }
    }

    public void clearMenu(int panel) {
        // Panels outside 0–3 are ignored; clearEntries also resets cursor, scroll and title.
        if (panel >= 0 && panel < 4) {
            menuPanels[panel].clearEntries();
        } else {
            return;
        }
    }

    public int runMenuPanel(int panel, String title) {
        // The panel index is also the gameVars slot that receives the chosen index, or 255 on
        // cancel; an invalid panel returns 0 without showing anything.
        if (panel >= 0 && panel < 4) {
            return menuPanels[panel].runSubMenu(panel, title);
        }
        return 0;
    }

    /** Adds one of the item when amount is non-zero, otherwise removes one; counts live in gameVars[20 + item]. */
    public void addInventoryItem(int item, int amount) {
        // An existing item changes its count by one; removal that reaches 0 also drops it from the
        // list. Item 7 keeps its count in gameVars[27]. Adding shows a message with the item name.
        for (int i = 0; i < inventory.size(); ++i) {
            if (((Integer) inventory.elementAt(i)).intValue() == item) {
                if (amount == 0) {
                    --gameVars[20 + item];
                    if (gameVars[20 + item] <= 0) {
                        gameVars[20 + item] = 0;
                        inventory.removeElementAt(i);
                    }
                } else {
                    ++gameVars[20 + item];
                    StringBuffer buffer = new StringBuffer("\u5f97\u5230\u7269\u54c1:");
                    buffer.append(itemNames[item][0]);
                    showMessageBox(0, buffer.toString());
                }
                return;
            }
        }
        if (amount == 0) {
            return;
        }
        // A new item is appended with count 1; removing an item that is not held does nothing.
        inventory.addElement(new Integer(item));
        gameVars[20 + item] = 1;
        StringBuffer buffer = new StringBuffer("\u5f97\u5230\u7269\u54c1:");
        buffer.append(itemNames[item][0]);
        showMessageBox(0, buffer.toString());
    }

    public void setItemInfo(int item, String name, String description) {
        // Column 0 is the name shown in lists and messages, column 1 the description shown under
        // the list.
        itemNames[item][0] = name;
        itemNames[item][1] = description;
    }

    public int runInventoryScreen(int slot, String label, int mode) {
        // Inventory picker built like MenuPanel.runSubMenu, showing four items with their counts
        // and the selected item's description. Only mode 0 accepts fire or back as a choice and
        // writes the item id, or 255 on cancel or an empty list, to gameVars[slot]. Other modes
        // close only with the menu soft key.
        int result = 1;
        inventoryCursor = 0;
        inventoryScroll = 0;
        int moveUpTimer = 0;
        int moveDownTimer = 0;
        int showUp = 0;
        int showDown = 0;
        if (inventoryScroll > 0) {
            showUp = 1;
        }
        if (inventoryScroll + 4 < inventory.size()) {
            showDown = 1;
        }
        boolean done = false;
        while (!done) {
            backGraphics.setColor(0);
            backGraphics.fillRect(0, 0, screenWidth, screenHeight);
            drawMapPanel(63);
            drawPanel(0, screenHeight - 32, screenWidth, 32);
            if (inventory.size() == 0) {
                backGraphics.setColor(0);
                backGraphics.drawString("\u6ca1\u6709\u4efb\u4f55\u7269\u54c1", 4, screenHeight - 32 + 2, 20);
            }
            for (int row = 0; row < 4 && row + inventoryScroll < inventory.size(); ++row) {
                int itemId = (Integer) inventory.elementAt(row + inventoryScroll);
                int count = gameVars[20 + itemId];
                if (row == inventoryCursor) {
                    drawCursorIcon(8, 6 + 14 * row, 3);
                    drawOutlinedText(itemNames[itemId][0], 16, 4 + 14 * row, 16711680, whiteColor);
                    drawOutlinedText(Integer.toString(count), 86, 4 + 14 * row, 16711680, whiteColor);
                    drawItemDescription(itemId);
                } else {
                    backGraphics.setColor(whiteColor);
                    backGraphics.drawString(itemNames[itemId][0], 16, 4 + 14 * row, 20);
                    backGraphics.drawString(Integer.toString(count), 86, 4 + 14 * row, 20);
                }
            }
            backGraphics.setColor(0);
            if (mode == 0) {
                backGraphics.drawString("\u4f7f\u7528", 4, screenHeight - 4, 36);
                backGraphics.drawString("\u8fd4\u56de", screenWidth - 4, screenHeight - 4, 40);
            } else {
                backGraphics.drawString("\u8fd4\u56de", screenWidth - 4, screenHeight - 4, 40);
            }
            if (inventory.size() > 4) {
                int arrowY = 52;
                if (showDown == 1) {
                    drawCursorIcon(114, arrowY + moveDownTimer, 1);
                    arrowY -= 10;
                }
                if (showUp == 1) {
                    drawCursorIcon(114, arrowY + moveUpTimer, 0);
                }
            }
            refreshAndWait(frameDelay);
            if (moveUpTimer < 0) {
                moveUpTimer += 2;
            }
            if (moveDownTimer > 0) {
                moveDownTimer -= 2;
            }
            // The menu key cancels; the fire check below still runs in the same frame but leaves
            // result at 0.
            if (menuFlag) {
                menuFlag = false;
                result = 0;
                done = true;
                inventoryCursor = 0;
                inventoryScroll = 0;
            }
            if (fireFlag || backFlag) {
                backFlag = false;
                fireFlag = false;
                if (mode == 0) {
                    done = true;
                }
            } else if (upPressed) {
                upPressed = false;
                moveUpTimer = -4;
                --inventoryCursor;
                if (inventoryCursor < 0) {
                    inventoryCursor = 0;
                    if (inventoryScroll > 0) {
                        --inventoryScroll;
                    }
                }
            } else if (downPressed) {
                downPressed = false;
                moveDownTimer = 4;
                ++inventoryCursor;
                if (inventoryCursor >= 4) {
                    inventoryCursor = 3;
                    if (inventoryScroll + 4 < inventory.size()) {
                        ++inventoryScroll;
                    }
                } else if (inventoryCursor >= inventory.size() - 1) {
                    inventoryCursor = inventory.size() - 1;
                }
            }
            showUp = 0;
            showDown = 0;
            if (inventoryScroll > 0) {
                showUp = 1;
            }
            if (inventoryScroll + 4 < inventory.size()) {
                showDown = 1;
            }
        }
        if (mode == 0) {
            // An empty inventory forces a cancel result, so 255 is stored instead of reading a
            // missing element.
            if (inventory.size() == 0) {
                result = 0;
            }
            if (result == 0) {
                gameVars[slot] = 255;
            } else {
                Integer selected = (Integer) inventory.elementAt(inventoryCursor + inventoryScroll);
                gameVars[slot] = selected;
            }
        }
        return result;
    }

    public Image loadImageFromResource(int resource, int index) {
        // Shortcut for a bank image by index; slideBanner uses bank 1.
        return resources[resource].getImage(index);
    }
}
