/*
 * Loads a packed resource file into memory, reads its index tables, strings, sprite rectangles and
 * layered frames, and then runs a state machine on its own thread. That machine drives the splash,
 * title, menu, setup, stat and result screens, and it hands play over to a Match object. The int
 * field state picks both the branch of run() that handles input on each tick of about 50 ms and
 * the branch of paint() that draws. Each sprite set is a Vector whose element 0 lists image
 * indices and whose element 1 holds frame entries. loadSprites and flushVector add and release
 * reference counts, and applyImageRefs turns those counts into loaded or dropped images,
 * recolouring some PNG palettes on the way. Key events are buffered in a few fields and read back
 * once per tick through pollAction.
 */
package jdev;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas
extends FullCanvas
implements Runnable,
CommandListener {
    /**
     * When false, paint skips the loading overlay even while progress is above zero.
     */
    private boolean progressVisible;
    /**
     * Set by hideNotify and cleared by showNotify; while it is set, the run loop only sleeps 50 ms
     * per pass and handles no state.
     */
    private boolean hidden;
    /**
     * Ends the run loop; state 102 sets it just before calling CatMID.exitApp.
     */
    private boolean exiting;
    /**
     * Palette row used for image 4 while images load. Image 3's pass clears it to -1 after
     * choosing pendingIndex, so a random pick for one image can be kept apart from the other's.
     */
    int selectedIndex;
    /**
     * Palette row used for image 3. Image 4's pass resets it to -1 once it has picked a different
     * row for itself.
     */
    int pendingIndex;
    int[] colors;
    /**
     * Eight rows of four colours. A row replaces the blueTones entries in image 4 or the redTones
     * entries in image 3, and the row count bounds selection and the number of swatches drawn in
     * state 105.
     */
    int[][] palettes;
    /**
     * Row 0 or 1 recolours image 21, chosen by game.mode.
     */
    int[][] altPalettes;
    private int[] crcTable;
    /**
     * Static screen size, read first from the settings block and then overwritten with the canvas
     * size; all drawing, clipping and layout arithmetic uses it.
     */
    static short screenHeight = 128;
    static short screenWidth = 128;
    protected Image[] images;
    protected Font font;
    Form inputForm;
    private Match game;
    /**
     * Raw PNG bytes per image slot; only slot 16 is ever stored, so that state 103 can build a
     * grey copy and restore the coloured one without reading the file again.
     */
    byte[][] cachedImages;
    MIDlet midlet;
    /**
     * Byte pairs (raw key code, replacement code) from the settings block, searched by keyPressed.
     */
    private byte[] keyMap;
    int[] redTones;
    int[] blueTones;
    int[] greenTones;
    int[] colorMap;
    /**
     * Working copy of the five stats being edited in state 109; rows 0 to 3 are editable and it is
     * copied back into game.stats on confirm.
     */
    byte[] values;
    /**
     * Two packed ints per sprite: sheet image index, source x and source y in the first;
     * transform, width and height in the second.
     */
    private int[] spriteData;
    public byte wipeDirection;
    /**
     * Layer lists that a group entry points at when its top bit is set; each int packs a sprite
     * index and an x/y offset.
     */
    protected int[][] frames;
    /**
     * Reference count per image slot; a slot whose count is zero or below is dropped on the next
     * load pass.
     */
    private byte[] refCounts;
    /**
     * Only bits 0 to 2 are tested, in drawMessageBox, to give up one text line when scrollLines is
     * also set.
     */
    private byte flags;
    /**
     * Last pressed key after remapping through keyMap; 0 means no key is held.
     */
    private int keyCode;
    /**
     * Two rows of [focus, value] for state 103. Focus 0 marks the active row and -1 an inactive
     * one; row 0 cycles 0 to 3 and row 1 cycles 0 to 5, and both go to game.startGame.
     */
    private int[][] menuState;
    /**
     * Font height plus two pixels, used as the text line pitch everywhere.
     */
    protected byte lineHeight;
    /**
     * Percent filled of the loading bar; paint draws the overlay whenever it is above zero, and
     * applyImageRefs sets it back to 0 when loading ends.
     */
    private byte progress;
    /**
     * Number of scroll positions for the screen currently inside runMenu; paint in state 3 hides
     * the down arrow at the last one.
     */
    private int itemCount;
    /**
     * One list of layer arrays per scene, paired with animTimes, read from the resource file.
     */
    protected int[][][] animations;
    protected int[] animTimes;
    /**
     * Index shared by several screens: the title animation frame in state 99, the scroll line
     * inside runMenu, the ending text offset and the stat row in state 109.
     */
    private int cursor;
    /**
     * Palette row chosen in state 105; -1 makes applyImageRefs pick rows at random.
     */
    byte selection;
    /**
     * Highlighted item in the state 100 and 104 menus, wrapped to the number of entries in
     * mainSprites.
     */
    private int menuIndex;
    /**
     * Band thickness in pixels for the wipe drawn at the end of paint.
     */
    public byte wipeStep;
    /**
     * -1 after a fresh press, then set to 2 and counted down so a held key waits two polls before
     * repeating; 0 means the key repeats on every poll.
     */
    private byte keyDelay;
    /**
     * Set after a release and counted down once per poll; a press that comes while it is still
     * positive skips the repeat delay.
     */
    private byte repeatTimer;
    /**
     * The whole resource file in memory, with its first four bytes left zero, read by every stream
     * that seeks by table offset.
     */
    public byte[] resourceData;
    /**
     * Index tables from the file header: [1] text blocks, [2] raw blobs, [3] image positions in
     * the image file, [4] sprite sets, [5] a table whose length is passed to Match.
     */
    private int[][] offsets;
    /**
     * Current screen: 0 splash, 1 loading, 99 title animation, 100 and 104 menus, 101 in play, 102
     * exit screen, and 2, 3 and 103 to 109 for the other screens handled in run and paint.
     */
    private byte state;
    /**
     * Nonzero after a release; pollAction then clears the held key on its next call.
     */
    private int releaseFlag;
    /**
     * Splash countdown in half seconds while starting up; afterwards the run loop adds one each
     * tick and paint uses it as an animation frame index.
     */
    private int countdown;
    /**
     * Result of the latest pollAction, also read by paint to choose left or right arrow frames.
     */
    public int lastAction;
    private Command okCommand;
    private Random random;
    /**
     * Bounds [left, top, right, bottom] filled by computeVectorBounds; paint draws the menu cursor
     * animation at [0], [1].
     */
    short[] cursorPos;
    /**
     * Five rectangles for the rows of state 108, from layers 1 to 5 of frame 0 of its sprite set.
     */
    short[][] slotPos;
    /**
     * Text anchors taken from one layer of a sprite frame; paint reads [0] and [1] as the top-left
     * corner of a title string.
     */
    short[] labelPos;
    short[] labelPos2;
    /**
     * Position of the drifting title sprite; the run loop moves [1] and [3] down a pixel per tick
     * and picks a new frame once it passes the bottom.
     */
    short[] titlePos;
    protected String[] texts;
    private String[] helpText;
    private String imagePath;
    private String[] scrollLines;
    private String dataPath;
    private String[] endingLines;
    String playerName;
    private TextField nameField;
    private Thread loopThread;
    /**
     * Sprite set drawn behind the menus; in this and the other sprite Vectors, element 0 is a
     * short[] of image indices and element 1 an int[] of frame entries.
     */
    private Vector bgSprites;
    private Vector overlaySprites;
    private Vector mainSprites;
    Vector smallDigitSprites;
    Vector bigDigitSprites;
    protected Vector popupSprites;
    private Vector titleSprites;

    /**
     * Reads all of /res.png into resourceData, parses the tables, loads sprite set 0 and starts
     * the loop thread. Any exception ends construction silently before the thread starts.
     */
    public GameCanvas() {
        this.dataPath = "/res.png";
        this.imagePath = "/resimg.png";
        this.cachedImages = null;
        this.random = new Random();
        this.progressVisible = true;
        this.midlet = null;
        this.selection = -1;
        this.values = new byte[5];
        // Colour rows used as match keys and replacements by remapColors when images 3, 4, 7 and
        // 21 are loaded.
        this.redTones = new int[]{16711680, 12058624, 8912896};
        this.blueTones = new int[]{7308543, 5334230, 4149171, 2964374};
        this.palettes = new int[][]{{16777215, 12105912, 10000536, 6316128}, {16767232, 14663168, 12295936, 9665792}, {5361710, 4568616, 3905826, 3045403}, {16745216, 14643968, 12279808, 9653248}, {7308543, 5334230, 4149171, 2964374}, {16711680, 14155776, 12058624, 8912896}, {13592063, 12198143, 10617067, 8782014}, {3684408, 2368548, 1250067, 0}};
        this.greenTones = new int[]{280084, 281108, 283156, 285204};
        this.altPalettes = new int[][]{{280133, 281160, 283214, 285268}, {4595460, 4857860, 5382404, 5906948}};
        this.colorMap = new int[]{1868341, 2198333, 1873471, 2400844, 3452500, 10929583, 11518911, 280084, 285204};
        this.colors = new int[]{4422006, 3899505, 3770745, 4232069, 5283982, 11518911, 1856579, 1656123, 1856579};
        this.keyMap = null;
        this.keyCode = 0;
        this.keyDelay = 0;
        this.repeatTimer = 0;
        this.releaseFlag = 0;
        this.countdown = 10;
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Line pitch is computed once from the small system font and used for every text layout.
        this.lineHeight = (byte)(this.font.getHeight() + 2);
        this.smallDigitSprites = new Vector();
        this.bigDigitSprites = new Vector();
        this.bgSprites = new Vector();
        this.mainSprites = new Vector();
        this.overlaySprites = new Vector();
        this.titleSprites = new Vector();
        this.playerName = "\u73a9\u5bb6";
        this.cursorPos = new short[4];
        this.titlePos = new short[4];
        this.slotPos = new short[5][4];
        this.popupSprites = new Vector();
        this.exiting = false;
        this.hidden = false;
        this.selectedIndex = -1;
        this.pendingIndex = -1;
        this.scrollLines = null;
        // Both rows start unfocused; enterState(0) focuses row 0.
        this.menuState = new int[][]{{-1, 0}, {-1, 0}};
        this.labelPos = new short[4];
        this.labelPos2 = new short[4];
        // -1 turns the screen wipe off.
        this.wipeDirection = -1;
        try {
            this.random.setSeed(System.currentTimeMillis());
            // The header is one big-endian int, read through DataInputStream.
            InputStream iResource = this.getClass().getResourceAsStream(this.dataPath);
            DataInputStream dataInput = new DataInputStream(iResource);
            // header: top byte = table count, bit 23 = settings block present, low 23 bits = data size
            int header = dataInput.readInt();
            // For a header of 0x05800200 this gives 5 tables, bit 23 set so a settings block
            // follows, and a file size of 512 bytes.
            boolean hasSettings = (header >> 23 & 1) != 0;
            this.offsets = new int[header >> 24][];
            int size = header & 8388607;
            this.resourceData = new byte[size];
            // The header's own four bytes are not copied, which leaves bytes 0 to 3 zero, so
            // positions in resourceData equal positions in the file and table offsets can be
            // passed straight to skip.
            dataInput.readFully(this.resourceData, 4, size - 4);
            dataInput.close();
            ByteArrayInputStream szInput = new ByteArrayInputStream(this.resourceData);
            DataInputStream szData = new DataInputStream(szInput);
            // Steps over the four zero bytes so parsing starts where the file's data starts.
            szData.skip(4L);
            for (int idx = 0; idx < this.offsets.length; ++idx) {
                // Each table is a short count followed by that many ints.
                this.offsets[idx] = (int[])this.readArray(szData, 0, 1);
            }
            // Table 3 has one entry per image, so its length sizes the image, cache and refcount
            // arrays.
            this.images = new Image[this.offsets[3].length];
            this.cachedImages = new byte[this.offsets[3].length][];
            this.refCounts = new byte[this.images.length];
            for (int idx = 0; idx < this.refCounts.length; ++idx) {
                this.refCounts[idx] = 0;
            }
            // A UTF string is read only to move past it.
            szData.readUTF();
            this.texts = (String[])this.readArray(szData, 0, 0);
            // An int array is read only to move past it.
            this.readArray(szData, 0, 1);
            // The short is a sprite count; with two ints per sprite the array holds count times
            // two. Passing an explicit length makes readArray read no count prefix.
            this.spriteData = new int[szData.readShort() << 1];
            this.spriteData = (int[])this.readArray(szData, this.spriteData.length, 1);
            int numFrames = szData.readShort();
            this.frames = new int[numFrames][];
            for (int idx = 0; idx < numFrames; ++idx) {
                this.frames[idx] = (int[])this.readArray(szData, 0, 1);
            }
            // Each scene is an int time followed by a byte layer count and that many int arrays.
            int numScenes = szData.readByte();
            this.animTimes = new int[numScenes];
            this.animations = new int[numScenes][][];
            for (int idx = 0; idx < numScenes; ++idx) {
                this.animTimes[idx] = szData.readInt();
                int layers = szData.readByte();
                this.animations[idx] = new int[layers][];
                for (int j = 0; j < layers; ++j) {
                    this.animations[idx][j] = (int[])this.readArray(szData, 0, 1);
                }
            }
            // Settings block layout: one skipped byte, short width, short height, byte key count
            // and then twice that many key bytes.
            if (hasSettings) {
                szData.readByte();
                screenWidth = szData.readShort();
                screenHeight = szData.readShort();
                byte keyCount;
                if ((keyCount = szData.readByte()) > 0) {
                    this.keyMap = (byte[])this.readArray(szData, keyCount << 1, 3);
                }
            }
            szData.close();
            // The canvas's real size replaces whatever the settings block held.
            GameCanvas.screenWidth = (short)this.getWidth();
            GameCanvas.screenHeight = (short)this.getHeight();
            // Sprite set 0 is loaded with render true so its images exist before the splash is
            // painted.
            this.loadSprites(0, this.mainSprites, true);
            // The loop thread starts only after all tables are parsed; run reads offsets, texts
            // and game data at once.
            this.loopThread = new Thread(this);
            this.loopThread.start();
        }
        catch (Exception e) {}
    }

    // CRC-32 over len bytes starting at off, without the final inversion
    private int computeCrc(byte buf[], int off, int len) {
        // Starts from all ones, as CRC-32 does.
        int crc = -1;
        // The table is built lazily; applyGrayscale and remapColors set it back to null after each
        // use, so it is rebuilt on the next call.
        if (this.crcTable == null) {
            this.buildCrcTable();
        }
        int k = off;
        while (k < len + off) {
            // Masking with 0xFF turns the signed byte into a table index from 0 to 255.
            int temp = (crc ^ buf[k]) & 0xFF;
            crc = this.crcTable[temp] ^ crc >>> 8;
            ++k;
        }
        return crc;
    }

    /**
     * Full CRC-32, with the final inversion, in the form PNG chunk trailers need.
     */
    public final int crc(byte buf[], int off, int len) {
        return ~this.computeCrc(buf, off, len);
    }

    /**
     * Drops any held key, pending release and repeat state, so the next action needs a new press.
     * The menu loops call it after each tick they handle, so one press acts once.
     */
    protected final void resetInput() {
        this.releaseFlag = 0;
        this.keyCode = 0;
        this.keyDelay = 0;
        this.repeatTimer = 0;
    }

    /**
     * OK starts a new career from the name form, and Cancel returns to the canvas. An empty name
     * leaves the form shown with nothing changed.
     */
    public final void commandAction(Command cmd, Displayable disp) {
        if (cmd == this.okCommand) {
            this.playerName = this.nameField.getString();
            if (this.playerName.length() == 0) {
                return;
            }
            // State 109 is the stat allocation screen; it uses sprite set 36 and labelPos.
            this.state = 109;
            this.setScreen(this);
            this.cursor = this.game.setIndex;
            this.loadSprites(36, this.mainSprites, true);
            this.computeVectorBounds(screenWidth >> 1, screenHeight >> 1, this.mainSprites, 0, this.labelPos, 0);
            // New career values: set index 0, no matches, level 1000, score 0, 10 points to spend
            // and five empty round results.
            this.game.setIndex = 0;
            this.game.matches = 0;
            this.game.level = 1000;
            this.game.score = 0;
            this.game.total = 10;
            this.game.roundWins = new byte[5];
            this.game.resetStats();
            // Two exact names replace the stats with 99 in every slot.
            if (this.playerName.compareTo("CYK") == 0 || this.playerName.compareTo("ZKY") == 0) {
                this.game.stats = new byte[]{99, 99, 99, 99, 99};
            }
            // The working copy starts equal to game.stats, which state 109 uses as the floor for
            // each stat.
            int j = 0;
            while (j < this.values.length) {
                this.values[j] = this.game.stats[j];
                ++j;
            }
        } else {
            // Cancel: the canvas is still on the career menu (state 104).
            this.setScreen(this);
        }
    }

    /**
     * Shows a form with a text field that holds the current player name, plus OK and Cancel
     * commands handled by commandAction.
     */
    final void showNameInput() {
        // The name field holds at most 4 characters.
        this.nameField = new TextField("\u9009\u624b\u59d3\u540d:", this.playerName, 4, TextField.ANY);
        this.inputForm = new Form("\u8f93\u5165\u59d3\u540d");
        this.inputForm.setCommandListener(this);
        this.okCommand = new Command("\u786e\u5b9a", Command.OK, 1);
        this.inputForm.addCommand(this.okCommand);
        this.inputForm.addCommand(new Command("\u53d6\u6d88", Command.CANCEL, 1));
        this.inputForm.append(this.nameField);
        // The form takes the display from the canvas; commandAction gives it back. This needs
        // midlet to be assigned, because it is null after construction.
        this.setScreen(this.inputForm);
    }

    /**
     * Opens the screen for a menu choice: 0 to 4 come from the state 100 menu's menuIndex, while 5
     * and 6 come from the state 104 submenu and each other. Cases 2 and 3 block in runMenu until a
     * select key leaves.
     */
    private void enterState(int target) {
        switch (target) {
            case 0: {
                this.state = 103;
                // Row 0 of the setup screen gets focus and value 0; row 1 keeps whatever value it
                // last had.
                this.menuState[0][0] = 0;
                this.menuState[0][1] = 0;
                // A nonzero progress makes paint show the loading overlay while the render-false
                // load below runs.
                progress = (byte)(progress + 1);
                // Loaded with render false so both sets' images come in during the single load
                // pass of the next call.
                this.loadSprites(35, this.overlaySprites, false);
                this.loadSprites(34, this.mainSprites, true);
                this.computeVectorBounds(screenWidth >> 1, screenHeight >> 1, this.mainSprites, 0, this.labelPos, 0);
                this.computeVectorBounds(screenWidth >> 1, screenHeight >> 1, this.overlaySprites, 0, this.labelPos2, 0);
                break;
            }
            case 1: {
                this.state = 104;
                this.menuIndex = 0;
                this.loadSprites(32, this.mainSprites, true);
                // Layer 9 of the current frame marks where the cursor animation is drawn on this
                // submenu.
                this.computeVectorBounds(screenWidth >> 1, screenHeight >> 1, this.mainSprites, this.menuIndex, this.cursorPos, 9);
                break;
            }
            case 2: {
                this.resetInput();
                // runMenu sets state back to this value when the help screen is left.
                int lastState = this.state;
                this.state = 2;
                this.loadSprites(36, this.mainSprites, true);
                this.computeVectorBounds(screenWidth >> 1, screenHeight >> 1, this.mainSprites, 0, this.labelPos, 0);
                // Number of scroll positions: text lines plus 5, minus the lines that fit in the
                // box. With 30 lines, screenHeight 128 and lineHeight 14, that is 30 + 5 - 88/14 =
                // 29.
                int itemCount = this.helpText.length + 5 - (screenHeight - 40) / this.lineHeight;
                if (itemCount < 0) {
                    itemCount = 0;
                }
                this.runMenu(itemCount, (byte)lastState);
                break;
            }
            case 3: {
                this.resetInput();
                // From in-play state 101 this screen does nothing.
                if (this.state == 101) {
                    return;
                }
                int lastState = this.state;
                this.state = 3;
                this.loadSprites(3, this.popupSprites, true);
                short[] bounds = new short[]{0, 0, 0, 0};
                this.computeVectorBounds(0, 0, this.popupSprites, 0, bounds);
                // Height of the popup image plus 4, as a number of lines, plus the text lines,
                // minus the lines on screen, plus one. An image 40 pixels high, 10 text lines,
                // screenHeight 128 and lineHeight 14 give 3 + 10 - 9 + 1 = 5, and the increment
                // makes it 6.
                int itemCount = 4 + bounds[3] - bounds[1];
                itemCount = itemCount / this.lineHeight + this.splitLines(this.texts[2]).length - screenHeight / this.lineHeight + 1;
                if (itemCount < 0) {
                    itemCount = 0;
                } else {
                    ++itemCount;
                }
                this.runMenu(itemCount, (byte)lastState);
                // Releases the popup images once runMenu has returned.
                this.flushVector(this.popupSprites);
                break;
            }
            case 4: {
                if (this.state == 101) {
                    // During play, leaving goes back to the menu only when game.finish(true)
                    // returns true; otherwise play stays on screen.
                    if (this.game.finish(true)) {
                        this.state = 100;
                        this.loadSprites(1, this.mainSprites, true);
                    }
                    return;
                }
                this.state = 102;
                this.loadSprites(37, this.mainSprites, true);
                // The exit screen runs for eight half-second ticks in state 102 before the app
                // exits.
                this.countdown = 8;
                break;
            }
            case 5: {
                this.showNameInput();
                break;
            }
            case 6: {
                // If a saved career loads, the canvas goes to palette selection in state 105;
                // otherwise it falls through to the name form as if a new career had been chosen.
                if (this.game.loadState(false)) {
                    this.state = 105;
                    this.cursor = this.game.setIndex;
                    this.loadSprites(44, this.mainSprites, true);
                    this.computeVectorBounds(screenWidth >> 1, screenHeight >> 1, this.mainSprites, 0, this.labelPos, 0);
                    this.computeVectorBounds(screenWidth >> 1, screenHeight >> 1, this.mainSprites, 0, this.labelPos2, 1);
                    this.selection = 0;
                    break;
                }
                this.enterState(5);
            }
        }
    }

    /**
     * Draws the shadow one pixel down and right first, then the text on top. Anchor 20 is TOP |
     * LEFT.
     */
    static final void drawShadowText(String s, int x, int y, Graphics g, int c, int shadow) {
        g.setColor(shadow);
        g.drawString(s, x + 1, y + 1, 20);
        g.setColor(c);
        g.drawString(s, x, y, 20);
    }

    // an entry with the top bit set refers to a multi-layer frame; each layer packs sprite index and x/y offsets
    final void drawSpriteGroup(Graphics g, int[] group, int x, int y, int idx, int only, short[] clip) {
        // idx is taken modulo the group length, so a free-running counter can be passed as the
        // frame number. A non-negative entry is itself a single layer word.
        int[] layers = new int[]{group[idx % group.length]};
        if (layers[0] >> 31 != 0) {
            layers = this.frames[layers[0] & Integer.MAX_VALUE];
        }
        int j = 0;
        while (j < layers.length) {
            // only >= 0 draws just that one layer; -1 draws them all.
            if (only < 0 || j == only) {
                // Layer bits 20 to 30 hold the sprite index, bits 10 to 19 x + 512 and bits 0 to 9
                // y + 512. Sprite 5 with x field 522 and y field 500 is drawn at x + 10, y - 12.
                this.drawSprite(g, layers[j] >> 20 & 2047, x + ((layers[j] >> 10 & 1023) - 512), y + ((layers[j] & 1023) - 512), clip, 0);
            }
            ++j;
        }
    }

    /**
     * Centres one sprite on drawX, drawY. The whole sheet image is drawn offset so that the
     * sprite's source rectangle lands on the target, and a clip rectangle limits drawing to the
     * sprite. clip, if given, is [left, top, right, bottom] in screen coordinates.
     */
    final void drawSprite(Graphics g, int idx, int drawX, int drawY, short[] clip, int offsetX) {
        Image img;
        DirectGraphics dg;
        // Two ints per sprite, so sprite n starts at spriteData[2n].
        idx <<= 1;
        img = this.images[this.spriteData[idx] >> 24 & 255];
        // Source coordinates are stored plus 2048 in 12-bit fields; a field of 2058 means x = 10.
        int spriteX = (this.spriteData[idx] >> 12 & 4095) - 2048 + offsetX;
        int spriteY = (this.spriteData[idx] & 4095) - 2048;
        int transform = this.spriteData[idx + 1] >> 24 & 255;
        int w = this.spriteData[idx + 1] >> 12 & 4095;
        int h = this.spriteData[idx + 1] & 4095;
        if (img == null) {
            return;
        }
        // Quarter turns show the sprite with width and height swapped.
        if (transform == 1 || transform == 3) {
            int tmp = w;
            w = h;
            h = tmp;
        }
        // Halving the size centres the sprite; a 20 by 10 sprite at 64, 64 covers 54 to 74
        // horizontally and 59 to 69 vertically.
        int x0 = drawX - (w >> 1);
        int y0 = drawY - (h >> 1);
        int clipX = x0;
        int clipY = y0;
        int clipW = w + clipX;
        int clipH = h + clipY;
        // clipW and clipH are right and bottom edges here, not sizes, so the caller's box is
        // intersected edge by edge.
        if (clip != null) {
            if (clipX < clip[0]) {
                clipX = clip[0];
            }
            if (clipY < clip[1]) {
                clipY = clip[1];
            }
            if (clipW > clip[2]) {
                clipW = clip[2];
            }
            if (clipH > clip[3]) {
                clipH = clip[3];
            }
        }
        // Nothing is drawn when the clipped box is empty or lies wholly off screen.
        if (clipW <= clipX || clipH <= clipY) {
            return;
        }
        if (clipX >= GameCanvas.screenWidth || clipY >= GameCanvas.screenHeight) {
            return;
        }
        if (clipW <= 0 || clipH <= 0) {
            return;
        }
        // Restricts drawing to the sprite's box so that only the wanted part of the sheet shows.
        g.setClip(clipX, clipY, clipW - clipX, clipH - clipY);
        // DirectGraphics is only fetched for transformed sprites.
        dg = transform == 0 ? null : DirectUtils.getDirectGraphics(g);
        // Transforms 1, 2 and 3 rotate by 90, 180 and 270 degrees; 4 and 5 use 8192 and 16384, the
        // DirectGraphics horizontal and vertical flip values. Each offset places the source
        // rectangle as it ends up after the sheet is turned or flipped.
        switch (transform) {
            case 0: {
                g.drawImage(img, x0 - spriteX, y0 - spriteY, 20);
                break;
            }
            case 1: {
                dg.drawImage(img, x0 - spriteY, y0 - (img.getWidth() - spriteX - h), 20, 90);
                break;
            }
            case 2: {
                dg.drawImage(img, x0 - (img.getWidth() - spriteX - w), y0 - (img.getHeight() - spriteY - h), 20, 180);
                break;
            }
            case 3: {
                dg.drawImage(img, x0 - (img.getHeight() - spriteX - h), y0 - spriteY, 20, 270);
                break;
            }
            case 4: {
                dg.drawImage(img, x0 - (img.getWidth() - spriteX - w), y0 - spriteY, 20, 8192);
                break;
            }
            case 5: {
                dg.drawImage(img, x0 - spriteX, y0 - (img.getHeight() - spriteY - h), 20, 16384);
            }
        }
        // The clip is reset to the full screen so later drawing is not cut.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Draws a framed screen (background, grid, bgSprites and mainSprites), then the lines of text
     * from index offset inside the box x, y, w, h. In state 2 it also draws a scroll bar. rawData,
     * if non-null, moves the text right by the width of that sprite's bounds.
     */
    final void drawMessageBox(Graphics g, int x, int y, int w, int h, String[] lines, int offset, int[] rawData) {
        int visibleLines;
        g.setColor(1704000);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.drawGrid(g, 55, 0, GameCanvas.screenWidth - 55, GameCanvas.screenHeight, 7, 4063366);
        this.drawVectorSprite(g, this.bgSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0, (int)-1);
        this.drawVectorSprite(g, this.mainSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0, (int)-1);
        int imgOffset = 0;
        if (rawData != null) {
            short[] bounds = new short[]{0, 0, 0, 0};
            this.computeBounds(0, 0, rawData[0], bounds, -1);
            imgOffset += bounds[2] - bounds[0];
        }
        g.setClip(x, y, w, h);
        int textY = y + 1;
        // A box 88 pixels high with lineHeight 14 shows 6 lines.
        visibleLines = h / this.lineHeight;
        if (this.scrollLines != null && (this.flags & 7) != 0) {
            --visibleLines;
        }
        int line;
        int j = 0;
        // The loop stops at the visible line count or at the end of the array, whichever comes
        // first.
        while (j < visibleLines && (line = j + offset) < lines.length) {
            if (j > 0) {
                g.setColor(13755801);
            }
            // lines starting with '#' get extra spacing and the marker is not drawn
            if (lines[line].length() > 0 && lines[line].charAt(0) == '#') {
                ++textY;
                g.setColor(13948116);
                g.drawString(lines[line].substring(1), x + imgOffset + 1, textY, 20);
                ++textY;
            } else {
                g.setColor(13948116);
                g.drawString(lines[line], x + imgOffset + 1, textY, 20);
            }
            textY += this.lineHeight;
            ++j;
        }
        // The scroll thumb is placed in proportion to offset: 20 lines, offset 5 and h 88 put it
        // 22 pixels below y.
        if (this.state == 2) {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.fillRect(GameCanvas.screenWidth - 4, y, 1, h);
            g.setColor(16157696);
            g.fillRect(GameCanvas.screenWidth - 5, y + offset * h / lines.length, 3, 6);
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Lines are drawn every step pixels with both ends included; x 55, w 73 and step 7 give
     * columns at 55, 62 and so on up to 125.
     */
    final void drawGrid(Graphics g, int x, int y, int w, int h, int step, int color) {
        int i = x;
        while (i <= x + w) {
            g.setColor(color);
            g.fillRect(i, y, 1, h);
            i += step;
        }
        i = y;
        while (i <= y + h) {
            g.setColor(color);
            g.fillRect(x, i, w, 1);
            i += step;
        }
    }

    // digits use frames 0-9, '-' frame 10, '/' frame 11, '+' frame 12
    protected final void drawNumber(Graphics g, int x, int y, String s, boolean rightAlign, Vector v, int spacing) {
        int idx;
        char ch;
        if (rightAlign) {
            // Right alignment moves the start so that the last glyph sits at x; "12" with spacing
            // 6 and x 100 draws at 94 and 100.
            x -= (s.length() - 1) * spacing;
        }
        idx = 0;
        while (idx < s.length()) {
            ch = s.charAt(idx);
            int frame = ch - 48;
            switch (ch) {
                case '+': {
                    frame = 12;
                    break;
                }
                case '-': {
                    frame = 10;
                    break;
                }
                case '/': {
                    frame = 11;
                    break;
                }
            }
            // Characters whose frame falls outside 0 to 12 are skipped but still take up their
            // spacing slot.
            if (frame >= 0 && frame <= 12) {
                this.drawVectorSprite(g, v, x + idx * spacing, y, frame, -1);
            }
            ++idx;
        }
    }

    /**
     * Sets with fewer than two elements have no frame list yet and are skipped; box limits drawing
     * as in drawSprite.
     */
    final void drawVectorSprite(Graphics g, Vector v, int x, int y, int idx, int only, short[] box) {
        if (v.size() < 2) {
            return;
        }
        this.drawSpriteGroup(g, (int[])v.elementAt(1), x, y, idx, only, box);
    }

    final void drawVectorSprite(Graphics g, Vector v, int x, int y, int idx, int only) {
        if (v.size() < 2) {
            return;
        }
        this.drawSpriteGroup(g, (int[])v.elementAt(1), x, y, idx, only, null);
    }

    // replaces %0..%9 with the matching argument
    final String formatText(String s, String[] args) {
        String out = "";
        // Scans one character at a time; with args {"7"}, "Wait %0s" becomes "Wait 7s".
        int i = 0;
        while (i < s.length()) {
            char cur;
            if ((cur = s.charAt(i)) != '%') {
                out = out + cur;
            } else {
                ++i;
                char next;
                if ((next = s.charAt(i)) >= '0' && next <= '9') {
                    int idx;
                    // A digit with no matching argument, or a null one, produces nothing.
                    if ((idx = next - 48) < args.length && args[idx] != null) {
                        out = out + args[idx];
                    }
                } else {
                    // Any other character after '%' is kept as is, so "%%" yields "%".
                    out = out + next;
                }
            }
            ++i;
        }
        return out;
    }

    /**
     * Releases the set's image references with flags 0, which leaves the images loaded until the
     * next pass that has bit 1 set, and then empties the Vector.
     */
    final void flushVector(Vector v) {
        if (v != null) {
            if (v.size() > 0) {
                this.applyImageRefs((short[])v.elementAt(0), 0);
            }
            v.removeAllElements();
        }
    }

    /**
     * Number of frames in a set; element 1 must be present.
     */
    static final int getSpriteCount(Vector v) {
        int[] group = (int[])v.elementAt(1);
        return group.length;
    }

    /**
     * Writes into result the union of the boxes of the layers of one group entry, as [left, top,
     * right, bottom]. Boxes of 0..10 by 0..10 and 5..20 by -3..8 give 0, -3, 20, 10.
     */
    final void computeBounds(int x, int y, int rawData, short[] result, int only) {
        short[] bounds = new short[]{0, 0, 0, 0};
        boolean initialized = false;
        int[] layers = new int[]{rawData};
        if (rawData >> 31 != 0) {
            layers = this.frames[rawData & Integer.MAX_VALUE];
        }
        // An empty layer list leaves result exactly as the caller passed it.
        if (layers.length <= 0) {
            return;
        }
        int j = 0;
        while (j < layers.length) {
            if (only >= 0 && j != only) {
                ++j;
                continue;
            }
            int idx = layers[j] >> 20 & 2047;
            int offX = (layers[j] >> 10 & 1023) - 512;
            int offY = (layers[j] & 1023) - 512;
            // The first layer counted sets result directly; later layers only widen it.
            if (!initialized) {
                this.computeSpriteBounds(x + offX, y + offY, idx, result);
                initialized = true;
            } else {
                this.computeSpriteBounds(x + offX, y + offY, idx, bounds);
                if (result[0] > bounds[0]) {
                    result[0] = bounds[0];
                }
                if (result[1] > bounds[1]) {
                    result[1] = bounds[1];
                }
                if (result[2] < bounds[2]) {
                    result[2] = bounds[2];
                }
                if (result[3] < bounds[3]) {
                    result[3] = bounds[3];
                }
            }
            ++j;
        }
    }

    /**
     * Box of one sprite centred at x, y, with width and height swapped for quarter turns; a 20 by
     * 10 sprite at 64, 64 gives 54, 59, 74, 69.
     */
    final void computeSpriteBounds(int x, int y, int idx, short[] result) {
        idx <<= 1;
        int w = this.spriteData[idx + 1] >> 12 & 4095;
        int h = this.spriteData[idx + 1] & 4095;
        int transform = this.spriteData[idx + 1] >> 24 & 255;
        if (transform == 1 || transform == 3) {
            int tmp = w;
            w = h;
            h = tmp;
        }
        result[0] = (short)(x - (w >> 1));
        result[1] = (short)(y - (h >> 1));
        result[2] = (short)(result[0] + w);
        result[3] = (short)(result[1] + h);
    }

    /**
     * idx is reduced modulo the frame count, as in drawSpriteGroup, and only chooses the layer
     * whose box is taken; callers use it to get text or cursor anchors.
     */
    final void computeVectorBounds(int x, int y, Vector v, int rawData, short[] result, int only) {
        if (v.size() < 2) {
            return;
        }
        int[] group = (int[])v.elementAt(1);
        this.computeBounds(x, y, group[rawData % group.length], result, only);
    }

    final void computeVectorBounds(int x, int y, Vector v, int rawData, short[] result) {
        if (v.size() < 2) {
            return;
        }
        int[] group = (int[])v.elementAt(1);
        this.computeBounds(x, y, group[rawData % group.length], result, -1);
    }

    // returns the current key action; -1000 while a held key waits for its repeat delay
    protected final int pollAction() {
        // A fresh press returns the key on the first poll and sets keyDelay to 2, so the next two
        // polls return -1000. From the fourth poll on the key comes back on every poll until it is
        // released or resetInput clears it.
        int val = 0;
        if (this.repeatTimer > 0) {
            this.repeatTimer = (byte)(this.repeatTimer - 1);
        }
        if (this.keyDelay > 0) {
            this.keyDelay = (byte)(this.keyDelay - 1);
            val = -1000;
        } else if (this.keyCode != 0) {
            val = this.keyCode;
            if (this.keyDelay < 0) {
                this.keyDelay = 2;
            }
        }
        // A release seen since the last poll is applied after val is chosen, so a press and
        // release between two polls still produce one action.
        if (this.releaseFlag != 0) {
            this.releaseFlag = 0;
            this.keyCode = 0;
            this.keyDelay = 0;
            // The timer is set to 16 polls; a new press during that time gets no initial delay.
            this.repeatTimer = 16;
        }
        return val;
    }

    protected final int randomInt(int mod) {
        int result;
        // Negative values are folded to non-negative; mod <= 0 returns the raw value.
        result = Math.abs(this.random.nextInt());
        if (mod > 0) {
            result %= mod;
        }
        return result;
    }

    /**
     * line < 0 returns the whole string; an index outside texts returns null.
     */
    final String getString(int index, int line) {
        if (index >= 0 && index < this.texts.length) {
            if (line < 0) {
                return this.texts[index];
            }
            return this.getLine(this.texts[index], line);
        }
        return null;
    }

    final String getLine(String s, int line) {
        while (s.length() > 0) {
            String result;
            int pos;
            if ((pos = s.indexOf('\n')) < 0) {
                result = s;
                s = "";
            } else {
                result = s.substring(0, pos);
                s = s.substring(pos + 1);
            }
            if (line > 0) {
                --line;
                continue;
            }
            return result;
        }
        return "";
    }

    protected final void hideNotify() {
        this.hidden = true;
    }

    /**
     * Maps the key through keyMap, shortens the splash, or records the key for pollAction.
     * Pressing the key that is already held changes nothing.
     */
    protected final void keyPressed(int n) {
        int replacedKey = n;
        if (this.keyMap != null) {
            int i = 0;
            while (i < this.keyMap.length) {
                // Key codes are compared with the signed bytes of the map, in pairs.
                if (n == this.keyMap[i]) {
                    replacedKey = this.keyMap[i + 1];
                    break;
                }
                i += 2;
            }
        }
        // On the splash, a press cuts the countdown to its last tick.
        if (this.state == 0 && this.countdown > 1) {
            this.countdown = 1;
            return;
        }
        if (this.keyCode != replacedKey) {
            // A press that replaces another held key, or comes soon after a release, repeats at
            // once; otherwise keyDelay -1 makes pollAction hold back repeats.
            if (this.keyCode != 0 || this.repeatTimer > 0) {
                this.keyDelay = 0;
            } else {
                this.keyDelay = -1;
            }
            this.keyCode = replacedKey;
            this.releaseFlag = 0;
        }
    }

    /**
     * Only flags the release; pollAction clears the key on its next call. The repeat timer is
     * started only if it has run out.
     */
    protected final void keyReleased(int n) {
        if (this.keyCode != 0) {
            this.releaseFlag = -1;
            if (this.repeatTimer <= 0) {
                this.repeatTimer = 8;
            }
        }
    }

    /**
     * Repeats come from pollAction's own timing, so platform repeat events are ignored.
     */
    protected final void keyRepeated(int n) {
    }

    // element type: 0 strings, 1 ints, 2 shorts, 3 bytes; a count of 0 or less is read from the stream
    protected final Object readArray(DataInputStream dataInput, int n, int n2) throws Exception {
        int n3;
        // A count given by the caller means no count prefix is read from the stream.
        if ((n3 = n) <= 0) {
            n3 = dataInput.readShort();
        }
        // A count of zero or below yields null and reads nothing more, which matches writeArray's
        // handling of null.
        if (n3 <= 0) {
            return null;
        }
        switch (n2) {
            case 1: {
                int[] arrn22 = new int[n3];
                int i = 0;
                while (i < n3) {
                    arrn22[i] = dataInput.readInt();
                    ++i;
                }
                return arrn22;
            }
            case 2: {
                short[] arrs3 = new short[n3];
                int i = 0;
                while (i < n3) {
                    arrs3[i] = dataInput.readShort();
                    ++i;
                }
                return arrs3;
            }
            case 0: {
                String[] arrs = new String[n3];
                int i = 0;
                while (i < n3) {
                    arrs[i] = dataInput.readUTF();
                    ++i;
                }
                return arrs;
            }
            case 3: {
                byte[] arrby3 = new byte[n3];
                // Reads the bytes in one call, with no per-element loop.
                dataInput.read(arrby3);
                return arrby3;
            }
        }
        return null;
    }

    /**
     * Reads /res.png again into a new resourceData with the same layout. The tables and texts
     * parsed in the constructor are kept and not read again.
     */
    final void reloadResources() {
        try {
            InputStream iResource = this.getClass().getResourceAsStream(this.dataPath);
            DataInputStream dataInput = new DataInputStream(iResource);
            int header = dataInput.readInt();
            int size = header & 8388607;
            this.resourceData = new byte[size];
            dataInput.readFully(this.resourceData, 4, size - 4);
            dataInput.close();
        }
        catch (Exception e) {}
    }

    // standard CRC-32 lookup table (polynomial 0xEDB88320)
    private void buildCrcTable() {
        int i = 0;
        this.crcTable = new int[256];
        while (i < 256) {
            int c = i;
            int k = 0;
            while (k < 8) {
                if ((c & 1) == 1) {
                    // This constant is the reflected CRC-32 polynomial, and >>> keeps the shift
                    // unsigned.
                    c = -306674912 ^ c >>> 1;
                } else {
                    c >>>= 1;
                }
                ++k;
            }
            this.crcTable[i] = c;
            ++i;
        }
    }

    /**
     * Draws the screen for the current state, then the loading overlay when progress is above
     * zero, and finally the wipe bands when wipeDirection is set.
     */
    protected final void paint(Graphics g) {
        g.setFont(this.font);
        switch (this.state) {
            case 0:
            case 1: {
                if (this.mainSprites.size() > 0) {
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 1);
                    this.drawVectorSprite(g, this.mainSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0, (int)-1);
                }
                if (this.state == 100) break;
                String s = "";
                if (this.state == 0) {
                    s = this.formatText(this.getLine(this.texts[4], 0), new String[]{"" + this.countdown});
                }
                GameCanvas.drawShadowText(s, 2, GameCanvas.screenHeight - this.lineHeight, g, 3166256, 14737632);
                break;
            }
            case 2: {
                // Help text in an 88 by 88 box at 28, 28, scrolled to cursor.
                this.drawMessageBox(g, 28, 28, 88, 88, this.helpText, this.cursor, null);
                GameCanvas.drawShadowText(this.getString(8, 2), this.labelPos[0], this.labelPos[1], g, 4991744, 14830080);
                break;
            }
            case 3: {
                String[] helpLines = this.splitLines(this.texts[2]);
                short[] imgRect = new short[]{0, 0, 0, 0};
                g.setColor(1704000);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                this.drawGrid(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 7, 4063366);
                // The popup frame follows the tick counter, so the image animates while runMenu
                // loops.
                this.computeVectorBounds(0, 0, this.popupSprites, this.countdown, imgRect);
                int i = 4 + imgRect[3] - imgRect[1];
                int y = i + helpLines.length * this.lineHeight;
                // Text taller than the screen scrolls one line per cursor step; shorter text is
                // centred. Content 100 pixels tall on a 128 pixel screen starts 14 pixels down.
                int offY = y > GameCanvas.screenHeight ? -this.cursor * this.lineHeight + 2 : (GameCanvas.screenHeight - y) / 2;
                this.drawVectorSprite(g, this.popupSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.countdown, (int)-1);
                offY += imgRect[3] - imgRect[1] + 2;
                g.setColor(16777184);
                i = 0;
                while (i < helpLines.length) {
                    g.drawString(helpLines[i], GameCanvas.screenWidth / 2, offY, 17);
                    offY += this.lineHeight;
                    ++i;
                }
                // Layers 2, 0 and 3 of frame 1 in smallDigitSprites are the scroll markers; the
                // two placed at mid-screen appear only when there is more to scroll in that
                // direction.
                this.drawVectorSprite(g, this.smallDigitSprites, GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 1, 1, 2);
                if (this.cursor > 0) {
                    this.drawVectorSprite(g, this.smallDigitSprites, GameCanvas.screenWidth / 2 + 1, GameCanvas.screenHeight - 1, 1, 0);
                }
                if (this.cursor + 1 >= this.itemCount) break;
                this.drawVectorSprite(g, this.smallDigitSprites, GameCanvas.screenWidth / 2 - 1, GameCanvas.screenHeight - 1, 1, 3);
                break;
            }
            case 99: {
                if (this.mainSprites.size() > 0) {
                    g.setColor(16777215);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    // The title animation frame is chosen by cursor, which the run loop advances.
                    this.drawVectorSprite(g, this.mainSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.cursor, (int)-1);
                }
                break;
            }
            case 100:
            case 104: {
                g.setColor(1704000);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // Frame 3 of the title set drifts down the screen at titlePos.
                this.drawVectorSprite(g, this.titleSprites, this.titlePos[0], this.titlePos[1], 3, (int)-1);
                this.drawGrid(g, 55, 0, GameCanvas.screenWidth - 55, GameCanvas.screenHeight, 7, 4063366);
                this.drawVectorSprite(g, this.bgSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0, (int)-1);
                this.drawVectorSprite(g, this.mainSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.menuIndex, (int)-1);
                // The cursor animation plays at cursorPos, with countdown as its frame.
                this.drawVectorSprite(g, this.overlaySprites, this.cursorPos[0], this.cursorPos[1], this.countdown, (int)-1);
                // Only the first two items of the state 104 submenu get the hint line from text
                // block 13.
                if (this.menuIndex >= 2 || this.state != 104) break;
                g.setColor(12105912);
                g.drawString(this.getString(13, this.menuIndex), 30, GameCanvas.screenHeight - 30, 20);
                break;
            }
            case 101: {
                this.game.paint(g);
                break;
            }
            case 102: {
                g.setColor(16777215);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                this.drawVectorSprite(g, this.mainSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.countdown, (int)-1);
                g.setColor(6253736);
                g.drawString("\u611f \u8c22 \u60a8 \u4f7f \u7528", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + 10, 17);
                g.drawString("\u5ca9 \u6d46 \u6570 \u7801 \u4ea7 \u54c1", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + 30, 17);
                break;
            }
            case 103: {
                if (this.mainSprites.size() <= 0) break;
                g.setColor(1704000);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                this.drawVectorSprite(g, this.titleSprites, this.titlePos[0], this.titlePos[1], 3, (int)-1);
                this.drawGrid(g, 55, 0, GameCanvas.screenWidth - 55, GameCanvas.screenHeight, 7, 4063366);
                this.drawVectorSprite(g, this.bgSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0, (int)-1);
                // Frames of both sets show the values selected in menuState.
                this.drawVectorSprite(g, this.mainSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.menuState[0][1], (int)-1);
                this.drawVectorSprite(g, this.overlaySprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.menuState[1][1], (int)-1);
                GameCanvas.drawShadowText(this.getString(8, 0), this.labelPos[0], this.labelPos[1], g, 4991744, 14830080);
                GameCanvas.drawShadowText(this.getString(8, 1), this.labelPos2[0], this.labelPos2[1], g, 4991744, 14830080);
                // The arrow frames in mainSprites follow the focused row and the last direction
                // pressed.
                if (this.menuState[0][0] >= 0) {
                    if (this.lastAction == -3) {
                        this.drawVectorSprite(g, this.mainSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 5, (int)-1);
                    } else if (this.lastAction == -4) {
                        this.drawVectorSprite(g, this.mainSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 6, (int)-1);
                    } else {
                        this.drawVectorSprite(g, this.mainSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 4, (int)-1);
                    }
                    this.drawVectorSprite(g, this.overlaySprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 6, (int)-1);
                    break;
                }
                this.drawVectorSprite(g, this.mainSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 7, (int)-1);
                this.drawVectorSprite(g, this.mainSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 4, (int)-1);
                break;
            }
            case 105: {
                if (this.mainSprites.size() <= 0) break;
                g.setColor(1704000);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                this.drawVectorSprite(g, this.titleSprites, this.titlePos[0], this.titlePos[1], 3, (int)-1);
                this.drawGrid(g, 55, 0, GameCanvas.screenWidth - 55, GameCanvas.screenHeight, 7, 4063366);
                this.drawVectorSprite(g, this.bgSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0, (int)-1);
                this.drawVectorSprite(g, this.mainSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.game.setIndex, (int)-1);
                String s = this.getString(8, 6) + (this.game.matches + 1) + this.getString(8, 7);
                GameCanvas.drawShadowText(s, this.labelPos[0], this.labelPos[1], g, 4991744, 14830080);
                s = this.getString(8, 11);
                GameCanvas.drawShadowText(s, this.labelPos2[0], this.labelPos2[1], g, 4991744, 14830080);
                int i = 0;
                // One swatch per palette row, 11 pixels apart from x = 36: 9 by 9 for the chosen
                // row, 7 by 7 for its neighbours, 5 by 5 for the rest.
                while (i < this.palettes.length) {
                    g.setColor(this.palettes[i][0]);
                    if (this.selection == i) {
                        g.fillRect(36 + i * 11 - 2, GameCanvas.screenHeight - 24, 9, 9);
                        g.setColor(16777215);
                        g.drawRect(35 + i * 11 - 2, GameCanvas.screenHeight - 25, 10, 10);
                    } else if (Math.abs(i - this.selection) == 1) {
                        g.fillRect(36 + i * 11 - 1, GameCanvas.screenHeight - 23, 7, 7);
                        g.setColor(12105912);
                        g.drawRect(35 + i * 11 - 1, GameCanvas.screenHeight - 24, 8, 8);
                    } else {
                        g.fillRect(36 + i * 11, GameCanvas.screenHeight - 22, 5, 5);
                        g.setColor(12105912);
                        g.drawRect(35 + i * 11, GameCanvas.screenHeight - 23, 6, 6);
                    }
                    ++i;
                }
                break;
            }
            case 106: {
                g.setColor(1704000);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                this.drawVectorSprite(g, this.titleSprites, this.titlePos[0], this.titlePos[1], 3, (int)-1);
                this.drawGrid(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 7, 4063366);
                this.drawVectorSprite(g, this.mainSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0, (int)-1);
                String s = this.getString(8, 4);
                GameCanvas.drawShadowText(s, this.labelPos[0] - 10, this.labelPos[1], g, 4991744, 14830080);
                int i = this.labelPos[3] + this.font.getHeight();
                g.setColor(16777215);
                int row = 0;
                while (row < 4) {
                    s = this.getString(9, row);
                    g.drawString(s, 20, i + this.font.getHeight() * row + 5 * row, 20);
                    // Every figure is skipped when counts[0] is zero, which also keeps the
                    // divisions below from dividing by zero.
                    if (this.game.counts[0] != 0) {
                        switch (row) {
                            case 0: {
                                // Percentage of counts[0] not taken by counts[1]; 20 and 5 give
                                // 75.
                                s = (this.game.counts[0] - this.game.counts[1]) * 100 / this.game.counts[0] + this.getString(9, 4);
                                break;
                            }
                            case 1: {
                                // counts[2] is capped at counts[0] so the percentage stays at most
                                // 100.
                                if (this.game.counts[2] > this.game.counts[0]) {
                                    this.game.counts[2] = this.game.counts[0];
                                }
                                s = this.game.counts[2] * 100 / this.game.counts[0] + this.getString(9, 5) + this.getString(9, 4);
                                break;
                            }
                            case 2: {
                                s = "" + this.game.counts[3];
                                break;
                            }
                            case 3: {
                                s = "" + this.game.counts[4];
                            }
                        }
                        g.drawString(s, GameCanvas.screenWidth - 10 - this.font.stringWidth(s), i + this.font.getHeight() * row + 5 * row, 20);
                    }
                    ++row;
                }
                break;
            }
            case 107: {
                g.setColor(1704000);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // Below 12 matches this is a ranking list; from 12 on it shows the ending text
                // instead.
                if (this.game.matches < 12) {
                    this.drawGrid(g, 55, 0, GameCanvas.screenWidth - 55, GameCanvas.screenHeight, 7, 4063366);
                    int offX = this.font.stringWidth("10000");
                    this.drawVectorSprite(g, this.bgSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0, (int)-1);
                    this.drawVectorSprite(g, this.mainSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0, (int)-1);
                    int i = 0;
                    while (i < this.game.labels.length) {
                        String name = this.game.labels[i];
                        g.setColor(16777215);
                        // The row whose rank equals game.level shows the player's name in place of
                        // the label.
                        if (i == this.game.level - 1) {
                            g.setColor(65280);
                            name = this.game.playerName;
                        }
                        g.drawString(name, 28, 28 + this.font.getHeight() * i + 2 * i, 20);
                        g.drawString(String.valueOf(i + 1), GameCanvas.screenWidth - offX, 28 + this.font.getHeight() * i + 2 * i, 20);
                        ++i;
                    }
                    // A rank below 5 is shown on a separate line under the list.
                    if (this.game.level > 5) {
                        g.setColor(16711680);
                        g.drawString(this.game.playerName, 28, 28 + this.font.getHeight() * 5 + 10, 20);
                        g.drawString(String.valueOf(this.game.level), GameCanvas.screenWidth - offX, 28 + this.font.getHeight() * 5 + 10, 20);
                    }
                    String title = this.getString(8, 10);
                    GameCanvas.drawShadowText(title, this.labelPos[0], this.labelPos[1], g, 4991744, 14830080);
                    break;
                }
                g.setColor(16777215);
                this.drawMessageBox(g, 28, 28, 88, 88, this.endingLines, this.cursor, null);
                String title = this.getString(8, 8);
                GameCanvas.drawShadowText(title, this.labelPos[0], this.labelPos[1], g, 4991744, 14830080);
                break;
            }
            case 108: {
                g.setColor(1704000);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                this.drawVectorSprite(g, this.titleSprites, this.titlePos[0], this.titlePos[1], 3, (int)-1);
                this.drawGrid(g, 55, 0, GameCanvas.screenWidth - 55, GameCanvas.screenHeight, 7, 4063366);
                this.drawVectorSprite(g, this.bgSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0, (int)-1);
                g.setColor(16777215);
                int i = 0;
                while (i < this.game.roundWins.length) {
                    // Each of the five rows shows text block 10 and the block 11 line chosen by
                    // roundWins; values 2 and 3 also draw marker frames 1 and 2 at that row's
                    // slot.
                    g.drawString(this.getString(10, i) + this.getString(11, this.game.roundWins[i]), 30, this.slotPos[i][1] + 4, 20);
                    if (this.game.roundWins[i] == 2) {
                        this.drawVectorSprite(g, this.mainSprites, this.slotPos[i][0], this.slotPos[i][1], 1, (int)-1);
                    } else if (this.game.roundWins[i] == 3) {
                        this.drawVectorSprite(g, this.mainSprites, this.slotPos[i][0], this.slotPos[i][1], 2, (int)-1);
                    }
                    ++i;
                }
                this.drawVectorSprite(g, this.mainSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0, (int)-1);
                String s = this.getString(8, 3);
                GameCanvas.drawShadowText(s, this.labelPos[0] - 8, this.labelPos[1], g, 4991744, 14830080);
                break;
            }
            case 109: {
                g.setColor(1704000);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                this.drawGrid(g, 55, 0, GameCanvas.screenWidth - 55, GameCanvas.screenHeight, 7, 4063366);
                this.drawVectorSprite(g, this.bgSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0, (int)-1);
                this.drawVectorSprite(g, this.mainSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.game.setIndex, (int)-1);
                String s = this.getString(8, 5);
                GameCanvas.drawShadowText(s, this.labelPos[0] - 8, this.labelPos[1], g, 4991744, 14830080);
                int i = 0;
                while (i < this.values.length - 1) {
                    g.setColor(16157696);
                    g.drawString(this.getString(12, i), 35, 33 + this.font.getHeight() * i + 4 * i, 20);
                    if (i != this.cursor) {
                        // Rows 0 and 3 are highlighted in a different colour once more than nine
                        // matches have been played.
                        if (this.game.matches > 9 && (i == 0 || i == 3)) {
                            g.setColor(16711680);
                        } else {
                            g.setColor(12105912);
                        }
                    } else {
                        g.setColor(16777215);
                    }
                    // Only values 0 to 3 are shown; the loop stops one short of the array's five
                    // entries.
                    g.drawString(String.valueOf(this.values[i]), (GameCanvas.screenWidth >> 1) + 35, 33 + this.font.getHeight() * i + 4 * i, 20);
                    if (i == this.cursor) {
                        if (this.lastAction == -3) {
                            this.drawVectorSprite(g, this.mainSprites, (GameCanvas.screenWidth >> 1) + 35, 33 + this.font.getHeight() * i + 4 * i, 3, (int)-1);
                        } else if (this.lastAction == -4) {
                            this.drawVectorSprite(g, this.mainSprites, (GameCanvas.screenWidth >> 1) + 35, 33 + this.font.getHeight() * i + 4 * i, 2, (int)-1);
                        } else {
                            this.drawVectorSprite(g, this.mainSprites, (GameCanvas.screenWidth >> 1) + 35, 33 + this.font.getHeight() * i + 4 * i, 1, (int)-1);
                        }
                    }
                    ++i;
                }
                g.setColor(16157696);
                // The pool of points left to spend is shown under the stat rows.
                g.drawString(this.getString(8, 12), 35, 33 + this.font.getHeight() * 4 + 16, 20);
                g.setColor(47904);
                g.drawString(String.valueOf(this.game.total), (GameCanvas.screenWidth >> 1) + 35, 33 + this.font.getHeight() * 4 + 16, 20);
            }
        }
        // The loading overlay covers the whole screen. With screenWidth 128 the bar is 128/10*7 =
        // 84 pixels wide at x = (128 - 84) >> 1 = 22, and progress 50 clips the gradient to 42
        // pixels.
        if (this.progress > 0 && this.progressVisible) {
            g.setColor(1704000);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            this.drawGrid(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 7, 4063366);
            String s = this.getLine(this.texts[4], 6);
            int w = GameCanvas.screenWidth / 10 * 7;
            int x = GameCanvas.screenWidth - w >> 1;
            int y = GameCanvas.screenHeight - this.lineHeight - 16;
            g.setColor(7405568);
            g.fillRect(x, y, w, 3);
            int[] gradient = new int[]{16315673, 16303129, 16285209, 16276249, 15669535, 12065095, 7477626};
            g.setClip(x, y, w * this.progress / 100, 3);
            int h = 0;
            while (h < gradient.length) {
                g.setColor(gradient[h]);
                // The seven gradient bands are each w / 7 pixels wide, 12 for an 84 pixel bar.
                g.fillRect(x + h * w / gradient.length, y, w / gradient.length, 3);
                ++h;
            }
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(12105912);
            g.drawRect(x, y, w, 3);
            g.setColor(16777215);
            g.drawString(s, GameCanvas.screenWidth / 2, y - 2 * this.font.getHeight(), 17);
        }
        // Draws black bands of thickness wipeStep every 10 pixels: direction 0 runs from the left,
        // 2 from the right, 1 from the top and 3 from the bottom. The loop ends once offset + 10
        // reaches the edge, so a 128 pixel side gets 13 bands.
        if (this.wipeDirection >= 0) {
            boolean running = true;
            int offset = 0;
            while (running) {
                int x = 0;
                int y = 0;
                int w = 0;
                int h = 0;
                switch (this.wipeDirection) {
                    case 1:
                    case 3: {
                        if (offset + 10 >= GameCanvas.screenHeight) {
                            running = false;
                        }
                        y = this.wipeDirection == 1 ? offset : GameCanvas.screenHeight - offset - this.wipeStep;
                        w = GameCanvas.screenWidth;
                        h = this.wipeStep;
                        break;
                    }
                    default: {
                        if (offset + 10 >= GameCanvas.screenWidth) {
                            running = false;
                        }
                        x = this.wipeDirection == 0 ? offset : GameCanvas.screenWidth - offset - this.wipeStep;
                        w = this.wipeStep;
                        h = GameCanvas.screenHeight;
                    }
                }
                g.setColor(0);
                g.fillRect(x, y, w, h);
                offset += 10;
            }
        }
    }

    /**
     * Reads text block `index`: a short name count, a short record count, that many names and
     * ints, then a short string count and a short int count per record. Each record adds a
     * String[] and then an int[] to v. A failure leaves v partly filled, and true is returned
     * either way.
     */
    final boolean loadTextBlock(int index, Vector v) {
        v.removeAllElements();
        ByteArrayInputStream mInput = new ByteArrayInputStream(this.resourceData);
        DataInputStream dataInput = new DataInputStream(mInput);
        try {
            int itemCount;
            int i;
            // Offsets count from the start of the file because resourceData keeps the header's
            // space.
            dataInput.skip(this.offsets[1][index]);
            int nCount = dataInput.readShort();
            int bCount = dataInput.readShort();
            String[] names = (String[])this.readArray(dataInput, nCount, 0);
            int[] buttons = (int[])this.readArray(dataInput, nCount, 1);
            v.addElement(names);
            v.addElement(buttons);
            nCount = dataInput.readShort();
            int tCount = dataInput.readShort();
            i = 0;
            while (i < bCount) {
                String[] texts = new String[nCount];
                itemCount = 0;
                while (itemCount < nCount) {
                    texts[itemCount] = dataInput.readUTF();
                    ++itemCount;
                }
                v.addElement(texts);
                int[] numbers = new int[tCount];
                itemCount = 0;
                while (itemCount < tCount) {
                    numbers[itemCount] = dataInput.readInt();
                    ++itemCount;
                }
                v.addElement(numbers);
                ++i;
            }
        }
        catch (Exception e) {}
        try {
            dataInput.close();
        }
        catch (Exception e) {
            return true;
        }
        return true;
    }

    /**
     * Returns the short-length-prefixed bytes at table 2 entry `index`, or null if reading fails
     * before the array is made.
     */
    final byte[] loadBlob(int index) {
        ByteArrayInputStream mInput = new ByteArrayInputStream(this.resourceData);
        DataInputStream dataInput = new DataInputStream(mInput);
        byte[] blob = null;
        try {
            dataInput.skip(this.offsets[2][index]);
            blob = new byte[dataInput.readShort()];
            dataInput.read(blob);
        }
        catch (Exception e) {}
        try {
            dataInput.close();
        }
        catch (Exception e) {
            return blob;
        }
        return blob;
    }

    /**
     * Replaces v with sprite set `index`, its short[] image list and int[] frame list, and adds
     * one reference to each listed image. With render false the images are only counted and
     * progress goes up, so several such calls can share the single load pass run by a later call
     * with render true.
     */
    final boolean loadSprites(int index, Vector v, boolean render) {
        this.flushVector(v);
        ByteArrayInputStream mInput = new ByteArrayInputStream(this.resourceData);
        DataInputStream dataInput = new DataInputStream(mInput);
        short[] imgIdx = null;
        try {
            dataInput.skip(this.offsets[4][index]);
            imgIdx = (short[])this.readArray(dataInput, 0, 2);
            int[] regions = (int[])this.readArray(dataInput, 0, 1);
            v.addElement(imgIdx);
            v.addElement(regions);
        }
        catch (Exception e) {}
        try {
            dataInput.close();
            // Flags 1 only add references; 3 add references and then run the load pass.
            this.applyImageRefs(imgIdx, !render ? 1 : 3);
            if (!render) {
                this.progress = (byte)(this.progress + 1);
                this.repaintNow();
            }
        }
        catch (Exception e) {
            return true;
        }
        return true;
    }

    // bit 0 adds (or else releases) references; bit 1 frees unreferenced images and loads the missing ones
    final void applyImageRefs(short[] indices, int flags) {
        int loadCount;
        DataInputStream di;
        // Indices outside the image table are ignored; bit 0 picks increment or decrement.
        if (indices != null) {
            int i = 0;
            while (i < indices.length) {
                int idx = indices[i];
                if (idx >= 0 && idx < this.images.length) {
                    if ((flags & 1) != 0) {
                        ++this.refCounts[idx];
                    } else {
                        --this.refCounts[idx];
                    }
                }
                ++i;
            }
        }
        // Without bit 1, counts change but no image is loaded or dropped.
        if ((flags & 2) == 0) {
            return;
        }
        // First pass: slots with no references are dropped, and referenced slots that are still
        // empty are counted.
        loadCount = 0;
        int i = 0;
        while (i < this.refCounts.length) {
            if (this.refCounts[i] <= 0) {
                this.images[i] = null;
            } else if (this.images[i] == null) {
                ++loadCount;
            }
            ++i;
        }
        if (loadCount > 0) {
            int loaded = 0;
            int base = 0;
            // Progress during the load is scaled from at least 10 to 100. With base 10 and four
            // images it goes to 32, 55, 77 and 100 as each one is made.
            if (this.state >= 1) {
                if (this.progress < 10) {
                    this.progress = (byte)10;
                }
                base = this.progress;
                this.repaintNow();
            }
            try {
                InputStream iResource = this.getClass().getResourceAsStream(this.imagePath);
                di = new DataInputStream(iResource);
                // The image file is read in slot order from the first image's offset, so every
                // slot before the last one must either be read or skipped.
                di.skipBytes(this.offsets[3][0]);
                i = 0;
                while (i < this.refCounts.length) {
                    if (this.refCounts[i] > 0 && this.images[i] == null) {
                        short size;
                        byte[] data;
                        // Each image is a short length followed by PNG bytes; slot 16's bytes are
                        // also kept in cachedImages.
                        if (this.cachedImages[i] == null) {
                            size = di.readShort();
                            data = new byte[size];
                            di.readFully(data);
                            if (i == 16) {
                                this.cachedImages[i] = data;
                            }
                        } else {
                            // A cached slot still has its bytes in the stream, so they are stepped
                            // over to keep the read position in line.
                            data = this.cachedImages[i];
                            size = (short)data.length;
                            di.readShort();
                            di.skipBytes(size);
                        }
                        // A random row is chosen when no palette is selected; images 3 and 4
                        // refine this below.
                        if (this.selection < 0) {
                            this.selectedIndex = this.randomInt(this.palettes.length);
                        } else {
                            this.selectedIndex = this.selection;
                        }
                        if (i == 4) {
                            if (this.selection < 0) {
                                // With a random choice, the loop draws again until the row differs
                                // from image 3's pendingIndex, then clears pendingIndex and stops.
                                while (this.pendingIndex >= 0) {
                                    this.selectedIndex = this.randomInt(this.palettes.length);
                                    if (this.selectedIndex == this.pendingIndex) continue;
                                    this.pendingIndex = -1;
                                }
                            } else {
                                this.selectedIndex = this.selection;
                            }
                            data = this.remapColors(data, this.palettes[this.selectedIndex], this.blueTones);
                        } else if (i == 3) {
                            // The loop draws pendingIndex until it differs from selectedIndex,
                            // then clears selectedIndex and stops, so image 3 never uses the same
                            // row as the choice it started from.
                            while (this.selectedIndex >= 0) {
                                this.pendingIndex = this.randomInt(this.palettes.length);
                                if (this.selectedIndex != this.pendingIndex) {
                                    this.selectedIndex = -1;
                                }
                            }
                            data = this.remapColors(data, this.palettes[this.pendingIndex], this.redTones);
                        } else if (i == 21) {
                            if (this.game != null) {
                                if (this.game.mode == 0) {
                                    data = this.remapColors(data, this.altPalettes[0], this.greenTones);
                                } else if (this.game.mode == 1) {
                                    data = this.remapColors(data, this.altPalettes[1], this.greenTones);
                                }
                            }
                        } else if (i == 7 && this.game.mode == 0) {
                            data = this.remapColors(data, this.colors, this.colorMap);
                        }
                        // size is the length of the possibly recoloured array, because the
                        // recolouring methods return an array of the same length.
                        this.images[i] = Image.createImage(data, 0, size);
                        ++loaded;
                        if (this.state >= 1) {
                            this.progress = (byte)(base + (100 - base) * loaded / loadCount);
                            this.repaintNow();
                        }
                    } else if (i + 1 < this.refCounts.length) {
                        // Skips the gap to the next slot using table 3; the offsets include each
                        // image's length prefix.
                        di.skipBytes(this.offsets[3][i + 1] - this.offsets[3][i]);
                    }
                    ++i;
                }
                // Once the pass finishes, the overlay goes away.
                if (this.progress > 0) {
                    this.progress = 0;
                    this.repaintNow();
                }
                di.close();
            }
            catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Plays the startup sound, runs the splash countdown, finishes loading, then loops until
     * exiting. Each pass polls keys for the current state, changes state and sprite sets,
     * repaints, and waits so a pass takes at least 50 ms.
     */
    public final void run() {
        byte[] bgm;
        // Blob 0 is played once as a sound if it exists.
        if ((bgm = this.loadBlob(0)) != null) {
            Sound snd = new Sound(bgm, 1);
            snd.setGain(240);
            snd.play(1);
        }
        // Ten half-second ticks, cut short when keyPressed drops the count to 1.
        this.countdown = 10;
        while (this.countdown > 0) {
            --this.countdown;
            this.sleepMs(500);
            this.repaintNow();
        }
        // State 1 from here on keeps further key presses from touching the splash countdown, and
        // each loading step raises progress so the overlay shows.
        this.state = 1;
        this.progress = (byte)(this.progress + 1);
        // The help text is wrapped once to screen width minus 40, and its source string is
        // dropped.
        this.helpText = this.wrapText(this.texts[3], GameCanvas.screenWidth - 40);
        this.texts[3] = null;
        this.progress = (byte)(this.progress + 1);
        this.game = new Match(this, this.offsets[5] == null ? 0 : this.offsets[5].length);
        this.progress = (byte)(this.progress + 1);
        this.game.loadSounds();
        // The first two sets only add references; the third, with render true, loads the images
        // for all three in one pass.
        this.loadSprites(2, this.smallDigitSprites, false);
        this.loadSprites(1, this.mainSprites, false);
        this.loadSprites(42, this.bigDigitSprites, true);
        this.state = 99;
        this.repaintNow();
        int loopCount = 0;
        try {
            long timeStart = System.currentTimeMillis();
            while (!this.exiting) {
                if (this.hidden) {
                    this.sleepMs(50);
                } else {
                    switch (this.state) {
                        case 99: {
                            // Every second pass advances the title frame.
                            if (++loopCount > 100) {
                                loopCount = 0;
                            }
                            if (loopCount % 2 == 0) {
                                ++this.cursor;
                                // After the last frame the animation jumps back six frames, so the
                                // final six frames loop.
                                if (this.cursor > GameCanvas.getSpriteCount(this.mainSprites) - 1) {
                                    this.cursor = GameCanvas.getSpriteCount(this.mainSprites) - 6;
                                }
                            }
                            this.lastAction = this.pollAction();
                            // Any key, or the -1000 of a held one, leaves the title for the main
                            // menu and loads its four sprite sets in a single load pass.
                            if (this.lastAction != 0) {
                                this.menuIndex = 0;
                                this.state = 100;
                                this.loadSprites(30, this.bgSprites, false);
                                this.loadSprites(31, this.mainSprites, false);
                                this.computeVectorBounds(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.mainSprites, this.menuIndex, this.cursorPos, 15);
                                this.loadSprites(33, this.titleSprites, false);
                                this.computeVectorBounds(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.titleSprites, this.randomInt(3), this.titlePos, -1);
                                this.loadSprites(29, this.overlaySprites, true);
                                this.game.playMusic();
                            }
                            this.repaintNow();
                            break;
                        }
                        case 100:
                        case 104: {
                            this.lastAction = this.pollAction();
                            // The title sprite drifts down one pixel per tick and gets a random
                            // new frame after leaving the bottom.
                            this.titlePos[1] = (short)(this.titlePos[1] + 1);
                            this.titlePos[3] = (short)(this.titlePos[3] + 1);
                            if (this.titlePos[1] >= GameCanvas.screenHeight) {
                                this.computeVectorBounds(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.titleSprites, this.randomInt(3), this.titlePos, -1);
                            }
                            // The cursor animation frame wraps back to 0 after the overlay set's
                            // last frame.
                            if (this.countdown > GameCanvas.getSpriteCount(this.overlaySprites) - 1) {
                                this.countdown = 0;
                            }
                            switch (this.lastAction) {
                                case -6:
                                case -5: {
                                    // Submenu: item 0 opens the name form, item 1 loads a saved
                                    // career, and any other item returns to the main menu.
                                    if (this.state == 104) {
                                        if (this.menuIndex == 0) {
                                            this.enterState(5);
                                            break;
                                        }
                                        if (this.menuIndex == 1) {
                                            this.enterState(6);
                                            break;
                                        }
                                        this.menuIndex = 0;
                                        this.state = 100;
                                        this.loadSprites(31, this.mainSprites, true);
                                        this.computeVectorBounds(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.mainSprites, this.menuIndex, this.cursorPos, 15);
                                        break;
                                    }
                                    // The main menu item number doubles as the enterState target,
                                    // 0 to 4.
                                    this.enterState(this.menuIndex);
                                    break;
                                }
                                case -4:
                                case -2: {
                                    ++this.menuIndex;
                                    // -2 and -4, the down and right codes, move forward with
                                    // wrap-around; -1 and -3 move back.
                                    if (this.menuIndex > GameCanvas.getSpriteCount(this.mainSprites) - 1) {
                                        this.menuIndex = 0;
                                    }
                                    if (this.state == 104) {
                                        // The submenu anchors its cursor to layer 9 and the main
                                        // menu to layer 15.
                                        this.computeVectorBounds(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.mainSprites, this.menuIndex, this.cursorPos, 9);
                                        break;
                                    }
                                    this.computeVectorBounds(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.mainSprites, this.menuIndex, this.cursorPos, 15);
                                    break;
                                }
                                case -3:
                                case -1: {
                                    --this.menuIndex;
                                    if (this.menuIndex < 0) {
                                        this.menuIndex = GameCanvas.getSpriteCount(this.mainSprites) - 1;
                                    }
                                    if (this.state == 104) {
                                        this.computeVectorBounds(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.mainSprites, this.menuIndex, this.cursorPos, 9);
                                        break;
                                    }
                                    this.computeVectorBounds(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.mainSprites, this.menuIndex, this.cursorPos, 15);
                                }
                            }
                            this.resetInput();
                            this.repaintNow();
                            break;
                        }
                        case 101: {
                            this.lastAction = this.pollAction();
                            // Nothing changes until game.processInput returns true; resources are
                            // then read again and the result decides the next screen.
                            if (!this.game.processInput(this.lastAction)) break;
                            this.reloadResources();
                            this.progress = (byte)(this.progress + 1);
                            this.menuIndex = 0;
                            // A resumed career with a non-negative game state goes to the summary
                            // in state 106, after evaluateMatch when the game state is 3. Game
                            // state -1 returns to the menu, and any other result also goes to the
                            // summary.
                            if (this.game.resumed && this.game.state >= 0) {
                                if (this.game.state == 3) {
                                    this.game.evaluateMatch();
                                }
                                this.loadSprites(36, this.mainSprites, true);
                                this.state = 106;
                                this.computeVectorBounds(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.mainSprites, 0, this.labelPos, 0);
                                break;
                            }
                            if (this.game.state == -1) {
                                this.state = 100;
                                if (this.game.resumed) {
                                    this.menuIndex = 1;
                                }
                                this.loadSprites(30, this.bgSprites, false);
                                this.loadSprites(31, this.mainSprites, false);
                                this.computeVectorBounds(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.mainSprites, this.menuIndex, this.cursorPos, 15);
                                this.loadSprites(33, this.titleSprites, false);
                                this.loadSprites(29, this.overlaySprites, true);
                                break;
                            }
                            this.state = 106;
                            this.loadSprites(36, this.mainSprites, true);
                            this.computeVectorBounds(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.mainSprites, 0, this.labelPos, 0);
                            break;
                        }
                        case 102: {
                            // The countdown only runs once the exit sprite set has both its
                            // elements.
                            while (this.countdown > 0) {
                                if (this.mainSprites.size() >= 2) {
                                    --this.countdown;
                                }
                                this.sleepMs(500);
                                this.repaintNow();
                            }
                            this.exiting = true;
                            CatMID.exitApp();
                            break;
                        }
                        case 103: {
                            this.lastAction = this.pollAction();
                            this.titlePos[1] = (short)(this.titlePos[1] + 1);
                            this.titlePos[3] = (short)(this.titlePos[3] + 1);
                            if (this.titlePos[1] >= GameCanvas.screenHeight) {
                                this.computeVectorBounds(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.titleSprites, this.randomInt(3), this.titlePos, -1);
                            }
                            switch (this.lastAction) {
                                case -6:
                                case -5: {
                                    // Every menu set is released before play so its images can be
                                    // dropped when play loads its own.
                                    this.flushVector(this.bgSprites);
                                    this.flushVector(this.mainSprites);
                                    this.flushVector(this.titleSprites);
                                    this.flushVector(this.overlaySprites);
                                    this.flushVector(this.popupSprites);
                                    this.selection = -1;
                                    this.state = 101;
                                    // The coloured slot 16 image is restored in case the grey copy
                                    // was showing.
                                    if (this.cachedImages[16] != null) {
                                        this.images[16] = Image.createImage(this.cachedImages[16], 0, this.cachedImages[16].length);
                                    }
                                    // Row 0's value and row 1's value plus 1 go to startGame.
                                    this.game.startGame(this.menuState[0][1], this.menuState[1][1] + 1, false, this.playerName);
                                    break;
                                }
                                case -3: {
                                    if (this.menuState[0][0] >= 0) {
                                        --this.menuState[0][1];
                                        if (this.menuState[0][1] < 0) {
                                            // Row 0 wraps over 0 to 3 and row 1 over 0 to 5.
                                            this.menuState[0][1] = 3;
                                        }
                                    } else {
                                        --this.menuState[1][1];
                                        if (this.menuState[1][1] < 0) {
                                            this.menuState[1][1] = 5;
                                        }
                                    }
                                    break;
                                }
                                case -2: {
                                    this.menuState[0][0] = -1;
                                    this.menuState[1][0] = 0;
                                    // Focus on row 1 shows slot 16 in grey; this relies on its
                                    // bytes being in cachedImages.
                                    byte[] gray = this.applyGrayscale(this.cachedImages[16]);
                                    this.images[16] = Image.createImage(gray, 0, gray.length);
                                    break;
                                }
                                case -1: {
                                    this.menuState[0][0] = 0;
                                    this.menuState[1][0] = -1;
                                    this.images[16] = Image.createImage(this.cachedImages[16], 0, this.cachedImages[16].length);
                                    break;
                                }
                                case -4: {
                                    if (this.menuState[0][0] >= 0) {
                                        ++this.menuState[0][1];
                                        if (this.menuState[0][1] > 3) {
                                            this.menuState[0][1] = 0;
                                        }
                                        break;
                                    }
                                    ++this.menuState[1][1];
                                    if (this.menuState[1][1] > 5) {
                                        this.menuState[1][1] = 0;
                                    }
                                }
                            }
                            this.resetInput();
                            this.repaintNow();
                            break;
                        }
                        case 105:
                        case 106: {
                            this.lastAction = this.pollAction();
                            this.titlePos[1] = (short)(this.titlePos[1] + 1);
                            this.titlePos[3] = (short)(this.titlePos[3] + 1);
                            if (this.titlePos[1] >= GameCanvas.screenHeight) {
                                this.computeVectorBounds(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.titleSprites, this.randomInt(3), this.titlePos, -1);
                            }
                            switch (this.lastAction) {
                                case -6:
                                case -5: {
                                    this.resetInput();
                                    this.flushVector(this.bgSprites);
                                    this.flushVector(this.mainSprites);
                                    this.flushVector(this.titleSprites);
                                    this.flushVector(this.overlaySprites);
                                    this.flushVector(this.popupSprites);
                                    // Confirming the summary routes a resumed career by
                                    // game.state: 2 to palette selection, 3 to round results,
                                    // anything else back into play. A career that is not resumed
                                    // returns to the main menu.
                                    if (this.state == 106) {
                                        if (this.game.resumed) {
                                            if (this.game.state == 2) {
                                                this.state = 105;
                                                this.cursor = this.game.setIndex;
                                                this.loadSprites(30, this.bgSprites, false);
                                                this.loadSprites(33, this.titleSprites, false);
                                                this.loadSprites(44, this.mainSprites, true);
                                                this.computeVectorBounds(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.mainSprites, 0, this.labelPos, 0);
                                                this.computeVectorBounds(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.mainSprites, 0, this.labelPos2, 1);
                                                this.selection = 0;
                                                break;
                                            }
                                            if (this.game.state == 3) {
                                                this.state = 108;
                                                this.cursor = this.game.setIndex;
                                                this.loadSprites(30, this.bgSprites, false);
                                                this.loadSprites(33, this.titleSprites, false);
                                                this.loadSprites(45, this.mainSprites, true);
                                                this.computeVectorBounds(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.mainSprites, 0, this.labelPos, 0);
                                                int i = 0;
                                                while (i < this.slotPos.length) {
                                                    // Layers 1 to 5 of frame 0 give the five row
                                                    // positions.
                                                    this.computeVectorBounds(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.mainSprites, 0, this.slotPos[i], i + 1);
                                                    ++i;
                                                }
                                                break;
                                            }
                                            this.state = 101;
                                            if (this.cachedImages[16] != null) {
                                                this.images[16] = Image.createImage(this.cachedImages[16], 0, this.cachedImages[16].length);
                                            }
                                            this.game.startGame(this.game.setIndex, 3, true, this.playerName);
                                            break;
                                        }
                                        this.state = 100;
                                        this.loadSprites(30, this.bgSprites, false);
                                        this.loadSprites(31, this.mainSprites, false);
                                        this.loadSprites(33, this.titleSprites, false);
                                        this.loadSprites(29, this.overlaySprites, true);
                                        if (this.game.resumed) {
                                            this.menuIndex = 1;
                                            this.computeVectorBounds(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.mainSprites, this.menuIndex, this.cursorPos, 15);
                                        }
                                        break;
                                    }
                                    this.state = 101;
                                    if (this.cachedImages[16] != null) {
                                        this.images[16] = Image.createImage(this.cachedImages[16], 0, this.cachedImages[16].length);
                                    }
                                    this.game.startGame(this.game.setIndex, 3, true, this.playerName);
                                    break;
                                }
                                case -2:
                                case -4: {
                                    // The palette choice wraps over all eight rows.
                                    ++this.selection;
                                    if (this.selection <= this.palettes.length - 1) break;
                                    this.selection = 0;
                                    break;
                                }
                                case -1:
                                case -3: {
                                    --this.selection;
                                    if (this.selection >= 0) break;
                                    this.selection = (byte)(this.palettes.length - 1);
                                }
                            }
                            this.resetInput();
                            this.repaintNow();
                            break;
                        }
                        case 107: {
                            this.lastAction = this.pollAction();
                            if (this.lastAction == -6 || this.lastAction == -5) {
                                // Before 12 matches, confirm leads to stat allocation; after that
                                // the match count drops by one and the menu returns.
                                if (this.game.matches < 12) {
                                    this.state = 109;
                                    int i = 0;
                                    while (i < this.game.stats.length) {
                                        this.values[i] = this.game.stats[i];
                                        ++i;
                                    }
                                    this.cursor = 0;
                                    this.cursor = this.game.setIndex;
                                    this.loadSprites(36, this.mainSprites, true);
                                    this.computeVectorBounds(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.mainSprites, 0, this.labelPos, 0);
                                } else {
                                    --this.game.matches;
                                    this.menuIndex = 0;
                                    this.state = 100;
                                    this.loadSprites(31, this.mainSprites, false);
                                    this.computeVectorBounds(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.mainSprites, this.menuIndex, this.cursorPos, 15);
                                    this.loadSprites(33, this.titleSprites, false);
                                    this.computeVectorBounds(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.titleSprites, this.randomInt(3), this.titlePos, -1);
                                    this.loadSprites(29, this.overlaySprites, true);
                                }
                                // Round results are cleared for the next set in both branches.
                                this.game.roundWins = new byte[5];
                                this.resetInput();
                            }
                            this.repaintNow();
                            break;
                        }
                        case 108: {
                            this.lastAction = this.pollAction();
                            this.titlePos[1] = (short)(this.titlePos[1] + 1);
                            this.titlePos[3] = (short)(this.titlePos[3] + 1);
                            if (this.titlePos[1] >= GameCanvas.screenHeight) {
                                this.computeVectorBounds(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.titleSprites, this.randomInt(3), this.titlePos, -1);
                            }
                            if (this.lastAction == -6 || this.lastAction == -5) {
                                this.state = 107;
                                this.loadSprites(36, this.mainSprites, true);
                                this.computeVectorBounds(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.mainSprites, 0, this.labelPos, 0);
                                // The title is moved left by one font height on this screen.
                                this.labelPos[0] = (short)(this.labelPos[0] - this.font.getHeight());
                                // From 12 matches on, the ending text is chosen by gameOver and
                                // wrapped for state 107.
                                if (this.game.matches >= 12) {
                                    String ending;
                                    if (this.game.gameOver) {
                                        ending = this.getString(15, 1);
                                    } else {
                                        ending = this.getString(15, 0);
                                    }
                                    this.endingLines = this.wrapText(ending, GameCanvas.screenWidth - 40);
                                }
                                this.resetInput();
                            }
                            this.repaintNow();
                            break;
                        }
                        case 109: {
                            this.lastAction = this.pollAction();
                            switch (this.lastAction) {
                                case -6:
                                case -5: {
                                    this.state = 105;
                                    this.loadSprites(44, this.mainSprites, true);
                                    this.computeVectorBounds(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.mainSprites, 0, this.labelPos, 0);
                                    this.computeVectorBounds(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.mainSprites, 0, this.labelPos2, 1);
                                    this.selection = 0;
                                    int i = 0;
                                    // Confirm commits all five working values to game.stats, which
                                    // become the new floor for each stat.
                                    while (i < this.values.length) {
                                        this.game.stats[i] = this.values[i];
                                        ++i;
                                    }
                                    break;
                                }
                                case -4: {
                                    // spend a point from the pool on the selected stat
                                    if (--this.game.total < 0) {
                                        this.game.total = 0;
                                        break;
                                    }
                                    // A stat is capped at 99, and the point is refunded if the cap
                                    // is hit. With 10 points and a stat at 50, one press gives 9
                                    // points and 51.
                                    if (++this.values[this.cursor] > 99) {
                                        this.values[this.cursor] = 99;
                                        this.game.total++;
                                    }
                                    break;
                                }
                                case -3: {
                                    // A stat cannot drop below its committed value; only a
                                    // decrease that stays at or above the floor refunds a point.
                                    if (--this.values[this.cursor] < this.game.stats[this.cursor]) {
                                        this.values[this.cursor] = this.game.stats[this.cursor];
                                        break;
                                    }
                                    this.game.total++;
                                    break;
                                }
                                case -2: {
                                    ++this.cursor;
                                    // The cursor wraps over the four editable rows, 0 to 3.
                                    if (this.cursor <= 3) break;
                                    this.cursor = 0;
                                    break;
                                }
                                case -1: {
                                    --this.cursor;
                                    if (this.cursor >= 0) break;
                                    this.cursor = 3;
                                }
                            }
                            this.resetInput();
                            this.repaintNow();
                        }
                    }
                }
                // Pads each pass to 50 ms; a pass that took 30 ms sleeps 20.
                long now = System.currentTimeMillis();
                if (now - timeStart < 50L) {
                    Thread.sleep(50L - (now - timeStart));
                }
                timeStart = System.currentTimeMillis();
                // Runs every pass, so countdown works as a frame counter for the menu animations.
                ++this.countdown;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // flags: 1 = left/right keys, 2 = up/down keys, 4 = wrap around
    static final int adjustIndex(int index, int itemCount, int action, int flags) {
        // Moves forward on -2 when flag 2 is set or on -4 when flag 1 is set. With itemCount 3 at
        // index 2, flags 2 stays at 2 while flags 6 wraps to 0.
        if (action == -2 && (flags & 2) != 0 || action == -4 && (flags & 1) != 0) {
            if (index + 1 < itemCount) {
                ++index;
            } else if ((flags & 4) != 0) {
                index = 0;
            }
        }
        if (action == -1 && (flags & 2) != 0 || action == -3 && (flags & 1) != 0) {
            if (index > 0) {
                --index;
            } else if ((flags & 4) != 0) {
                index = itemCount - 1;
            }
        }
        return index;
    }

    /**
     * Blocks the run thread in its own 50 ms loop, scrolling cursor with up and down, until -5, -6
     * or -8 is pressed. It then sets state to nextState and reloads the main menu set if that
     * state is 100.
     */
    private void runMenu(int itemCount, byte nextState) {
        boolean running;
        int action;
        this.itemCount = (short)itemCount;
        this.cursor = 0;
        running = true;
        // countdown restarts at 0 and counts the loop's ticks, giving the frame for paint in state
        // 3.
        this.countdown = 0;
        this.repaintNow();
        while (running) {
            if ((action = this.pollAction()) != 0) {
                // Flags 2 allows up and down only, without wrap-around, so the cursor stays within
                // 0 to itemCount - 1.
                this.cursor = GameCanvas.adjustIndex(this.cursor, itemCount, action, 2);
                switch (action) {
                    case -8:
                    case -6:
                    case -5: {
                        running = false;
                        this.state = nextState;
                        if (this.state == 100) {
                            this.loadSprites(31, this.mainSprites, true);
                        }
                        this.resetInput();
                        // Flags every part of the game view for redrawing, which relies on game
                        // having been created in run.
                        this.game.redrawFlags = 127;
                    }
                }
                this.repaintNow();
            }
            ++this.countdown;
            // Each iteration waits 50 ms, the same tick as the main loop.
            this.sleepMs(50);
        }
    }

    /**
     * Needs midlet to be set before the first call.
     */
    final void setScreen(Displayable d) {
        Display.getDisplay(this.midlet).setCurrent(d);
    }

    // greys the PNG palette chunk (length byte at 36, colours from 41) and rewrites its CRC
    public final byte[] applyGrayscale(byte[] img) {
        byte paletteLength = img[36];
        byte[] dstImg = new byte[img.length];
        // Returns null when the length is not a multiple of three, so callers get no image data.
        if (paletteLength % 3 != 0) {
            return null;
        }
        System.arraycopy(img, 0, dstImg, 0, dstImg.length);
        int i2 = 0;
        while (i2 < paletteLength) {
            int red = dstImg[41 + (i2 + 0)] & 255;
            int green = dstImg[41 + (i2 + 1)] & 255;
            int blue = dstImg[41 + (i2 + 2)] & 255;
            // Weights 30, 59 and 11 percent; red 200, green 100 and blue 50 give 60 + 59 + 5 =
            // 124.
            byte grey = (byte)(red * 30 / 100 + green * 59 / 100 + blue * 11 / 100);
            dstImg[41 + (i2 + 0)] = grey;
            dstImg[41 + (i2 + 1)] = grey;
            dstImg[41 + (i2 + 2)] = grey;
            i2 += 3;
        }
        // The chunk CRC covers the type and the colours, 4 + paletteLength bytes from byte 37. It is
        // stored right after them, at 41 + paletteLength.
        int i3 = this.crc(dstImg, 41 - 4, 4 + paletteLength);
        int i4 = 41 + paletteLength;
        dstImg[i4 + 0] = (byte)(i3 >> 24 & 255);
        dstImg[i4 + 1] = (byte)(i3 >> 16 & 255);
        dstImg[i4 + 2] = (byte)(i3 >> 8 & 255);
        dstImg[i4 + 3] = (byte)(i3 & 255);
        // The table is dropped after each use and rebuilt on the next CRC.
        this.crcTable = null;
        return dstImg;
    }

    // replaces palette entries matching oldColors with the colour at the same index in newColors
    public final byte[] remapColors(byte[] img, int[] newColors, int[] oldColors) {
        // Only the low byte of the PLTE length is read, as in applyGrayscale.
        byte paletteLength = img[36];
        byte[] dstImg = new byte[img.length];
        if (paletteLength % 3 != 0) {
            return null;
        }
        System.arraycopy(img, 0, dstImg, 0, dstImg.length);
        int i3 = 0;
        int i4 = 0;
        while (i4 < paletteLength / 3) {
            int i5 = -1;
            int i6 = 0;
            while (i6 < oldColors.length) {
                // An entry is replaced only when all three bytes equal one of oldColors; the first
                // match wins.
                if (dstImg[i4 * 3 + 41] == (byte)(oldColors[i6] >> 16 & 255) && dstImg[i4 * 3 + 41 + 1] == (byte)(oldColors[i6] >> 8 & 255) && dstImg[i4 * 3 + 41 + 2] == (byte)(oldColors[i6] & 255)) {
                    i5 = i6;
                    break;
                }
                ++i6;
            }
            if (i5 >= 0) {
                dstImg[i4 * 3 + 41] = (byte)(newColors[i5] >> 16 & 255);
                dstImg[i4 * 3 + 41 + 1] = (byte)(newColors[i5] >> 8 & 255);
                dstImg[i4 * 3 + 41 + 2] = (byte)(newColors[i5] & 255);
                // The scan stops once as many entries have been replaced as oldColors has colours;
                // with four old colours, the fifth and later matches are left unchanged.
                if (++i3 > oldColors.length - 1) {
                    break;
                }
            }
            ++i4;
        }
        // The PLTE CRC is rewritten so the PNG decoder accepts the edited palette.
        int i7 = this.crc(dstImg, 41 - 4, 4 + paletteLength);
        int i8 = 41 + paletteLength;
        dstImg[i8 + 0] = (byte)(i7 >> 24 & 255);
        dstImg[i8 + 1] = (byte)(i7 >> 16 & 255);
        dstImg[i8 + 2] = (byte)(i7 >> 8 & 255);
        dstImg[i8 + 3] = (byte)(i7 & 255);
        this.crcTable = null;
        return dstImg;
    }

    /**
     * Forces the game to redraw its background and all parts after the canvas is shown again.
     */
    protected final void showNotify() {
        this.hidden = false;
        if (this.game != null) {
            this.game.redrawFlags = 127;
            this.game.backgroundDrawn = false;
        }
    }

    /**
     * Interruptions are ignored and the sleep simply ends early.
     */
    final void sleepMs(int ms) {
        try {
            Thread.sleep(ms);
        }
        catch (Exception e) {}
    }

    /**
     * Wraps per character by pixel width, and '\n' forces a break. A character that would push a
     * line past wPixels starts the next line, and a trailing empty line is not added.
     */
    final String[] wrapText(String str, int wPixels) {
        Vector out = new Vector();
        int len = str.length();
        String line = "";
        int i = 0;
        while (i < len) {
            char ch;
            if ((ch = str.charAt(i)) == '\n') {
                out.addElement(line);
                line = "";
            } else {
                String temp = line + ch;
                if (this.font.stringWidth(temp) > wPixels) {
                    out.addElement(line);
                    line = "" + ch;
                } else {
                    line = temp;
                }
            }
            ++i;
        }
        if (line.length() > 0) {
            out.addElement(line);
        }
        String[] result = new String[out.size()];
        int j = 0;
        while (j < out.size()) {
            result[j] = (String)out.elementAt(j);
            ++j;
        }
        out.removeAllElements();
        return result;
    }

    final String[] splitLines(String s) {
        Vector v = new Vector();
        int pos = 0;
        // Splits on '\n' while the newline is past position 0; a newline at position 0 stops the
        // split, and the rest stays in the last element.
        while ((pos = s.indexOf('\n')) > 0) {
            v.addElement(s.substring(0, pos));
            s = s.substring(pos + 1);
        }
        v.addElement(s);
        String[] result = new String[v.size()];
        pos = 0;
        while (pos < v.size()) {
            result[pos] = (String)v.elementAt(pos);
            ++pos;
        }
        v.removeAllElements();
        return result;
    }

    /**
     * serviceRepaints waits until paint has run, so each frame is drawn before the loop changes
     * state again.
     */
    final void repaintNow() {
        this.repaint();
        this.serviceRepaints();
    }

    // field descriptor: low byte = type (0 text), then slot, bit offset and bit count
    final int readBitField(Vector v, int rawData, int header, int value, String[] textIO, boolean write) {
        // In a Vector from loadTextBlock, record r keeps its strings at element 2 + 2r and its
        // ints at 3 + 2r.
        int valueIdx = rawData * 2 + 2;
        int textField = valueIdx;
        if (textField + 1 >= v.size()) {
            return 0;
        }
        int[] info = (int[])v.elementAt(1);
        if (header >= info.length) {
            return 0;
        }
        // Bits 8 to 15 hold the slot, 16 to 23 the bit offset and 24 to 31 the bit count; a low
        // byte of 0 marks a text field, which swaps a string through textIO[0].
        int field = info[header];
        int offset = field >> 8 & 255;
        int bitOffset = field >> 16 & 255;
        int bitCount = field >> 24 & 255;
        if ((field & 255) == 0) {
            if (textIO != null) {
                if (write) {
                    ((String[])v.elementAt(textField))[offset] = textIO[0];
                } else {
                    textIO[0] = ((String[])v.elementAt(textField))[offset];
                }
            }
        } else {
            int[] values = (int[])v.elementAt(valueIdx + 1);
            if (write) {
                if (bitCount >= 32) {
                    values[offset] = value;
                } else {
                    // Count 4 at offset 8 gives mask 15; writing 31 stores 15 in bits 8 to 11 and
                    // leaves the other bits alone.
                    int mask = (1 << bitCount) - 1;
                    int newVal = value & mask;
                    values[offset] &= ~(mask << bitOffset);
                    values[offset] |= newVal << bitOffset;
                }
            } else {
                // Reading shifts the field down and masks it, unless the count covers the whole
                // int.
                int result = values[offset] >> bitOffset;
                if (bitCount < 32) {
                    result &= (1 << bitCount) - 1;
                }
                return result;
            }
        }
        // Writes and text fields return 0; only numeric reads return a value.
        return 0;
    }

    /**
     * Writes a short length and then the elements, in the types and order readArray expects. A
     * null array writes length 0, which readArray reads back as null.
     */
    protected final void writeArray(DataOutputStream dataOutput, Object struct, int elementType) throws Exception {
        if (struct == null) {
            dataOutput.writeShort(0);
            return;
        }
        switch (elementType) {
            case 1: {
                int[] arrn = (int[])struct;
                dataOutput.writeShort(arrn.length);
                int i = 0;
                while (i < arrn.length) {
                    dataOutput.writeInt(arrn[i]);
                    ++i;
                }
                break;
            }
            case 2: {
                short[] arrs = (short[])struct;
                dataOutput.writeShort(arrs.length);
                int i = 0;
                while (i < arrs.length) {
                    dataOutput.writeShort(arrs[i]);
                    ++i;
                }
                break;
            }
            case 0: {
                String[] arrs2 = (String[])struct;
                dataOutput.writeShort(arrs2.length);
                int i = 0;
                while (i < arrs2.length) {
                    dataOutput.writeUTF(arrs2[i]);
                    ++i;
                }
                break;
            }
            case 3: {
                byte[] arrby = (byte[])struct;
                dataOutput.writeShort(arrby.length);
                dataOutput.write(arrby);
            }
        }
    }
}
