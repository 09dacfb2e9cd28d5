/*
 * Runs one match between the player and an opponent, and keeps the series progress and settings
 * that outlast it. startGame loads the sprite sets, builds the two Racer objects and the Ball, and
 * clears the per-set tally. It then stores 4 in packed slot 0, so each processInput call drives
 * refreshPlayers, which updates the player, the opponent and the ball and flags a repaint.
 * finishRound credits points, and applyMove records a won unit in tally, alternates the serving
 * side and closes a set at target; two sets end the match through finish. The blocking loops in
 * handleKey, runMenu, animateScore and runTransition set the flags that paint reads (inMenu,
 * inSelection, animating, overlayVisible) and call repaintNow on each step. Settings and progress
 * are written to one RecordStore, by saveSettings and saveState, and read back by loadSettings and
 * loadState.
 */
package jdev;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class Match {
    protected GameCanvas canvas;
    Vector panelBackingSprites;
    int score;
    Vector opponentRight;
    Vector opponentWalk;
    Vector menuSprites;
    Vector markerSprites;
    Vector playerOverhead;
    Vector opponentReady;
    Vector playerReadyStep;
    Vector opponentForehand;
    Vector opponentBackhand;
    Vector playerForehand;
    Vector playerBackhand;
    Vector opponentIdle;
    Vector playerIdle;
    Vector opponentLeft;
    Vector playerRight;
    Vector playerWalk;
    Vector playerLeft;
    Vector ballSprites;
    Vector playerReady;
    Vector opponentOverhead;
    Vector gaugeSprites;
    Vector scorePanelSprites;
    Vector selectorSprites;
    Vector numberSprites;
    Vector backdrop;
    
    Vector opponentServe;
    Vector playerServe;
    Vector leftButtons;
    
    Sound musicClip;
    Sound effectClip;

    /**
     * Drawn by paintCounter; startGame sets it to 0.
     */
    int serveSpeed;
    /**
     * Progress code: startGame sets 0, applyMove sets 1, 2 or 3 when a match ends, and quitting
     * from the pause selector sets -1.
     */
    byte state;
    /**
     * Count that either side's tally entry must reach to close a set; applyMove requires no
     * winning margin.
     */
    int target;
    /**
     * Three opponent rows picked by randomDistinct(3); -1 in slot 0 means no rows have been picked
     * yet. setupRound indexes it by roundWins[setIndex], so each win at the same setIndex moves on
     * to the next row.
     */
    byte[] choices;
    /**
     * Starts at 150; evaluateMatch replaces it, and the value is persisted with the progress
     * record.
     */
    int level;
    protected String playerName;
    /**
     * Three menu toggles, each 0 or 1; options[1] gates the target marker and options[2] gates all
     * sound.
     */
    byte[] options;
    /**
     * packed[0] counts processInput calls and drives marker animation; packed[1] and packed[2] are
     * bit-packed slots accessed through packedField.
     */
    protected int[] packed;
    /**
     * Bits 0 and 1 are set by refreshPlayers and tell paint to draw the counter and the racers;
     * paint clears the field at its end.
     */
    protected byte redrawFlags;
    /**
     * Marker offset from screen centre; paintCursor subtracts offsets[1], so positive y moves the
     * marker up.
     */
    int[] offsets;
    /**
     * Five entries, one per setIndex, each counting matches won there; applyMove advances setIndex
     * once an entry passes 2, so each entry stays within 0..3.
     */
    byte[] roundWins;
    /**
     * Snapshot of roundWins that saveState persists and loadState reads back into roundWins.
     */
    byte[] lastWins;
    /**
     * Whether the translucent dim layer is already on screen; paintSelector and paintResults draw
     * it only while this is false.
     */
    boolean backgroundDrawn;
    boolean showTarget;
    /**
     * Flipped after each decided unit; it picks which racer calls swapSide and where the serve
     * marker sits on the score panel.
     */
    boolean isRightTurn;
    boolean inSelection;
    /**
     * While false, the next paint redraws the whole backdrop and then sets it true; the modal
     * loops clear it so their overlays get erased.
     */
    boolean needsRedraw;
    /**
     * Sum of roundWins, recomputed by updateTotals; setupRound resets it to 0.
     */
    int total;
    /**
     * Set by finish; from then on paint draws nothing and processInput returns true.
     */
    boolean exiting;
    /**
     * Set true by the record-store read methods and cleared only by startGame; while it is true,
     * paint draws nothing.
     */
    private boolean storeBusy;
    boolean animating;
    boolean overlayVisible;
    boolean inMenu;
    int menuIndex;
    int event;
    int lastKey;
    short[] leftScoreBox;
    short[] rightScoreBox;
    byte[][] tally;
    Ball ball;
    int playerHits;
    /**
     * Index of the set in play within tally; applyMove raises it when a set closes.
     */
    int round;
    /**
     * Completed five-slot series; once it is above 9, updateTotals lowers two stats each time.
     */
    byte matches;
    Racer player;
    Racer opponent;
    /**
     * Opponent names collected by evaluateMatch for its five sampled rows.
     */
    String[] labels;
    /**
     * Bounds from frame 7 of the backdrop, filled by setupRound; paintCounter anchors the speed
     * number to them.
     */
    short[] counterBox;
    int settingsRecordId;
    /**
     * -1 means no progress record exists yet; saveState then adds one and stores the new id here.
     */
    int stateRecordId;
    /**
     * Horizontal travel of the score-banner stripes, from 0 up to twice the screen width.
     */
    int slideX;
    int scale;
    int frames;
    /**
     * Step of the score-panel slide, 0 to 4, advanced by runTransition and read by paintResults.
     */
    int phase;
    /**
     * Court variant 0..3; it picks the marker sprite set and the backdrop resource in setupRound.
     */
    int mode;
    /**
     * Slot of roundWins in use, 0..4; passing 4 ends a series and wraps it to 0.
     */
    byte setIndex;
    int selection;
    /**
     * Two numbers that paintScores shows when event is negative.
     */
    int[] scores;
    /**
     * Thirteen rectangles from the score-panel sprite; setupRound fills only indexes 1 to 12, so
     * index 0 stays null.
     */
    short[][] layout;
    /**
     * When true, match results update roundWins and setIndex, and finish saves the progress
     * record.
     */
    boolean resumed;
    boolean gameOver;
    /**
     * Only counts[2] is written here; finishRound raises it when the player wins a point while
     * serveCount is below 1.
     */
    int[] counts;
    /**
     * Five player stats; setupRound divides each by 10 with rounding before handing them to the
     * player Racer.
     */
    byte[] stats;

    private String storeName;

    /**
     * Sets defaults and then calls loadSettings, which may overwrite options, stats, both record
     * ids and canvas.playerName with stored values.
     */
    public Match(final GameCanvas canvas, final int param) {
    	 options = new byte[]{0, 1, 1};
    	 gameOver = false;
    	 choices = new byte[] { -1, -1, -1 };
    	 counterBox = new short[4];
         backdrop = new Vector();
         opponentServe = new Vector();
         playerServe = new Vector();
         leftButtons = new Vector();
         opponentOverhead = new Vector();
         playerOverhead = new Vector();
         opponentReady = new Vector();
         playerReadyStep = new Vector();
         opponentForehand = new Vector();
         opponentBackhand = new Vector();
         playerForehand = new Vector();
         playerBackhand = new Vector();
         opponentIdle = new Vector();
         playerIdle = new Vector();
         opponentLeft = new Vector();
         opponentRight = new Vector();
         opponentWalk = new Vector();
         playerLeft = new Vector();
         playerRight = new Vector();
         playerWalk = new Vector();
         ballSprites = new Vector();
         playerReady = new Vector();
         gaugeSprites = new Vector();
         scorePanelSprites = new Vector();
         panelBackingSprites = new Vector();
         numberSprites = new Vector();
         selectorSprites = new Vector();
         menuSprites = new Vector();
         markerSprites = new Vector();
         tally = null;
         this.score = 0;
         this.isRightTurn = false;
         this.level = 150;
         this.stats = new byte[] { 70, 70, 70, 70, 70 };
         this.counts = new int[5];
         this.storeName = "s";
         this.playerName = "\u73a9\u5bb6";//玩家
         // Nonzero so the first paint draws the counter and the racers.
         this.redrawFlags = Byte.MAX_VALUE;
         this.packed = new int[3];
         this.storeBusy = false;
         this.inMenu = false;
         this.menuIndex = 0;
         this.lastKey = 0;
         this.inSelection = false;
         this.selection = 0;
         this.roundWins = new byte[5];
         this.lastWins = new byte[5];
         this.state = 0;
         this.leftScoreBox = new short[4];
         this.rightScoreBox = new short[4];
         this.layout = new short[13][];
         this.round = 0;
         this.resumed = false;
         this.showTarget = false;
         this.mode = 0;
         this.total = 0;
         this.labels = new String[5];
         this.settingsRecordId = 1;
         this.stateRecordId = -1;
         this.needsRedraw = false;
         this.slideX = 0;
         this.scale = 1;
         this.frames = 0;
         this.event = 0;
         this.animating = false;
         this.overlayVisible = false;
         this.phase = 0;
         this.backgroundDrawn = false;
         this.offsets = new int[2];
         this.musicClip = null;
         this.effectClip = null;
         this.canvas = canvas;
         this.loadSettings();
    }
    
    /**
     * Sums roundWins into total; past nine matches it also lowers stats[0] and stats[3] by 15 in
     * total, split at random: a draw of 6 takes 6 from stats[0] and 9 from stats[3].
     */
    final void updateTotals() {
        this.total = 0;
        for (int i = 0; i < this.roundWins.length; ++i) {
            this.total += this.roundWins[i];
        }
        if (this.matches > 9) {
            final int penalty = this.canvas.randomInt(16);
            this.stats[0] -= penalty;
            this.stats[3] -= 15 - penalty;
        }
    }
    
    /**
     * With ball.side 2 a score credits the opponent; otherwise a score credits the
     * player. counts[2] grows only when the player wins the point with serveCount below 1. Both
     * serveCounts restart at 0.
     */
    final void finishRound(final boolean scored) {
        if (this.ball.side == 2) {
            if (scored) {
                this.opponent.addPoint();
            }
            else {
                if (this.player.serveCount < 1) {
                    ++this.counts[2];
                }
                this.player.addPoint();
            }
        }
        else if (scored) {
            if (this.player.serveCount < 1) {
                ++this.counts[2];
            }
            this.player.addPoint();
        }
        else {
            this.opponent.addPoint();
        }
        this.player.serveCount = 0;
        this.opponent.serveCount = 0;
    }
    
    /**
     * Flushes each sprite vector that setupRound loads, then calls applyImageRefs; finish calls it
     * after dropping both racers.
     */
    final void releaseSprites() {
        this.canvas.flushVector(this.opponentServe);
        this.canvas.flushVector(this.playerServe);
        this.canvas.flushVector(this.leftButtons);
        this.canvas.flushVector(this.opponentOverhead);
        this.canvas.flushVector(this.playerOverhead);
        this.canvas.flushVector(this.opponentReady);
        this.canvas.flushVector(this.playerReadyStep);
        this.canvas.flushVector(this.opponentForehand);
        this.canvas.flushVector(this.playerForehand);
        this.canvas.flushVector(this.opponentBackhand);
        this.canvas.flushVector(this.playerBackhand);
        this.canvas.flushVector(this.opponentIdle);
        this.canvas.flushVector(this.playerIdle);
        this.canvas.flushVector(this.opponentLeft);
        this.canvas.flushVector(this.playerLeft);
        this.canvas.flushVector(this.opponentRight);
        this.canvas.flushVector(this.playerRight);
        this.canvas.flushVector(this.opponentWalk);
        this.canvas.flushVector(this.playerWalk);
        this.canvas.flushVector(this.ballSprites);
        this.canvas.flushVector(this.playerReady);
        this.canvas.flushVector(this.gaugeSprites);
        this.canvas.flushVector(this.scorePanelSprites);
        this.canvas.flushVector(this.panelBackingSprites);
        this.canvas.flushVector(this.numberSprites);
        this.canvas.flushVector(this.selectorSprites);
        this.canvas.flushVector(this.markerSprites);
        this.canvas.flushVector(this.backdrop);
        this.canvas.flushVector(this.menuSprites);
        this.canvas.applyImageRefs(null, 3);
    }
    
    /**
     * Grows bounds, laid out as left, top, right, bottom, until it encloses other; for example
     * {10,10,50,40} with {5,20,60,30} becomes {5,10,60,40}.
     */
    static final void unionBounds(final short[] bounds, final short[] other) {
        if (other[0] < bounds[0]) {
            bounds[0] = other[0];
        }
        if (other[1] < bounds[1]) {
            bounds[1] = other[1];
        }
        if (other[2] > bounds[2]) {
            bounds[2] = other[2];
        }
        if (other[3] > bounds[3]) {
            bounds[3] = other[3];
        }
    }
    
    /**
     * A positive point is the player's, a negative point the opponent's. It checks whether one
     * more win would bring that side's count in the current set to target, then counts earlier
     * sets each side closed at exactly target. Example: target 6, tally[0]={6,3}, tally[1]={5,2},
     * point 1 gives event 13, because the player already holds a set; without that earlier set it
     * would be event 12.
     */
    final void checkMatchPoint(final byte point) {
        int atPoint = 0;
        boolean decisive = false;
        if (point > 0) {
            if (this.tally[this.round][0] + 1 == this.target) {
                atPoint = 1;
            }
        }
        else if (point < 0 && this.tally[this.round][1] + 1 == this.target) {
            atPoint = 1;
        }
        // Scans only sets before round; a set still in play never counts.
        final int[] setsAtTarget = new int[2];
        for (int i = 0; i < this.round; ++i) {
            if (this.tally[i][0] == this.target) {
                ++setsAtTarget[0];
            }
            else if (this.tally[i][1] == this.target) {
                ++setsAtTarget[1];
            }
        }
        if (setsAtTarget[0] == 1 && atPoint != 0 && point > 0) {
            decisive = true;
        }
        else if (setsAtTarget[1] == 1 && atPoint != 0 && point < 0) {
            decisive = true;
        }
        if (decisive) {
            this.animateScore(13, null);
        }
        else if (atPoint != 0) {
            this.animateScore(12, null);
        }
    }
    
    /**
     * Adds the unit to the current set, shows the score panel, and closes the set at target. A
     * zero point changes neither the tally nor the serving side, but still resets the ball and
     * swaps a side.
     */
    final void applyMove(final byte point) {
        if (point > 0) {
            ++this.tally[this.round][0];
        }
        else if (point < 0) {
            ++this.tally[this.round][1];
        }
        if (point!=0) {
            // Serving alternates after every decided unit, and both racers return to their start
            // positions.
            this.isRightTurn = !this.isRightTurn;
            this.player.reset();
            this.opponent.reset();
            // Shows the score panel without waiting for a key, while the racers keep animating.
            this.runTransition(false);
            if (this.tally[this.round][0] >= this.target || this.tally[this.round][1] >= this.target) {
                ++this.round;
                final int[] setsWon = new int[2];
                // Scans all three sets, including unplayed ones; an unplayed set is 0 to 0 and
                // counts for neither side.
                for (int i = 0; i < this.tally.length; ++i) {
                    if (this.tally[i][0] > this.tally[i][1]) {
                        ++setsWon[0];
                    }
                    else if (this.tally[i][1] > this.tally[i][0]) {
                        ++setsWon[1];
                    }
                }
                byte winner = 0;
                // Two sets decide the match, so the third set, when played, always yields a winner
                // and round never needs a fourth row.
                if (setsWon[0] == 2) {
                    winner = 1;
                }
                else if (setsWon[1] == 2) {
                    winner = -1;
                }
                if (winner > 0) {
                    if (this.resumed) {
                        // A win adds to the slot's count; a third win in the same slot moves to
                        // the next slot and forces a fresh set of three opponents.
                        ++this.roundWins[this.setIndex];
                        this.state = 1;
                        if (this.roundWins[this.setIndex] > 2) {
                            ++this.setIndex;
                            this.state = 2;
                            this.choices = new byte[] { -1, -1, -1 };
                        }
                    }
                    this.animateScore(15, null);
                }
                else if (winner < 0) {
                    if (this.resumed) {
                        // A loss moves straight on to the next slot.
                        ++this.setIndex;
                        this.state = 2;
                        this.choices = new byte[] { -1, -1, -1 };
                    }
                    this.animateScore(18, null);
                }
                // Copies all five entries. saveState writes lastWins, so this snapshot is what
                // gets persisted.
                System.arraycopy(this.roundWins, 0, this.lastWins, 0, this.roundWins.length);
                // All five slots are used up: the series ends, its totals are applied, and slot
                // state starts over.
                if (this.setIndex > 4) {
                    this.updateTotals();
                    ++this.matches;
                    this.choices = new byte[] { -1, -1, -1 };
                    this.setIndex = 0;
                    this.lastWins = new byte[5];
                    this.state = 3;
                }
                // On a decided match, finish saves and frees everything, so the ball and racer
                // calls below must not run.
                if (winner != 0) {
                    this.finish(false);
                    return;
                }
            }
        }
        // With no winner yet, the ball restarts and the side chosen by isRightTurn calls swapSide.
        this.ball.reset();
        if (this.isRightTurn) {
            this.player.swapSide();
        }
        else {
            this.opponent.swapSide();
        }
    }
    
    /**
     * Code -7 shows the score panel until -7 comes again. Code -6 opens a pause selector that
     * blocks here until it closes: selection 0 resumes, 1 opens the settings menu, and 2 calls
     * finish and sets state to -1.
     */
    final void handleKey(final int key) {
        switch (key) {
        	case -7:{
        		this.canvas.resetInput();
                this.runTransition(true);
                this.inSelection = false;
                this.needsRedraw = false;
                break;
        	}
            case -6: {
                this.inSelection = true;
                this.backgroundDrawn = false;
                this.canvas.resetInput();
                // Music plays while the selector is open; stopSounds at the end of the case stops
                // it again.
                this.playMusic();
                while (this.inSelection) {
                    final int pollAction = this.canvas.pollAction();
                    switch (pollAction) {
                    	case -7:{
                    		this.inSelection = false;
                            this.needsRedraw = false;
                            break;
                    	}
                        case -6: {
                            if (this.selection == 0) {
                                this.inSelection = false;
                                this.needsRedraw = false;
                                break;
                            }
                            if (this.selection == 1) {
                                this.runMenu();
                                break;
                            }
                            if (this.selection == 2) {
                                this.finish(false);
                                this.state = -1;
                                this.inSelection = false;
                            	break;
                            }
                            break;
                        }
                        case -1:
                        case -3: {
                            // -1 and -3 move up and -2 and -4 move down, wrapping within 0..2.
                            --this.selection;
                            if (this.selection < 0) {
                                this.selection = 2;
                                break;
                            }
                            break;
                        }
                        case -2:
                        case -4: {
                            ++this.selection;
                            if (this.selection > 2) {
                                this.selection = 0;
                                break;
                            }
                            break;
                        }
                        default: {
                        	break;
                        }
                    }
                    this.canvas.resetInput();
                    this.canvas.sleepMs(50);
                    this.canvas.repaintNow();
                }
                this.stopSounds();
                break;
            }
        }
    }
    
    /**
     * Checks run in a fixed order: nothing is drawn after finish or during store access, the
     * settings menu takes the whole screen, the backdrop is redrawn once after each overlay, and
     * the selector hides everything else. The counter and racers are drawn only when
     * refreshPlayers has set bits 0 or 1 since the last paint; during animateScore the banner
     * replaces the plain racer draw.
     */
    final void paint(final Graphics graphics) {
        if (this.exiting) {
            return;
        }
        if (this.storeBusy) {
            return;
        }
        if (this.inMenu) {
            this.paintMenu(graphics);
            return;
        }
        if (!this.needsRedraw) {
            paintBackdrop(graphics,null);
            this.needsRedraw = true;
        }
        if (this.inSelection) {
        	 this.paintSelector(graphics);
            return;
        }
        if ((this.redrawFlags & 0x3) != 0x0) {
            this.paintCounter(graphics);
            if (!this.animating) {
                this.paintPlayers(graphics);
            }
            if (this.animating) {
                this.paintScores(graphics);
            }
        }
        if (this.overlayVisible) {
            this.paintResults(graphics);
        }
        this.redrawFlags = 0;
    }
    
    /**
     * Draws the settings menu. Frame 0 of menuSprites places the title, frames 3 to 5 place the
     * three rows, and the selected row shows frame 2 or 3 when the last key was -3 or -4, else
     * frame 1. Each row's value text is table entry 3 when the option is on and 4 when it is off,
     * centred between the row's left and right bounds.
     */
    final void paintMenu(final Graphics graphics) {//画菜单
        graphics.setColor(1704000);//底色
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        canvas.drawGrid(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 7, 4063366);
        canvas.drawVectorSprite(graphics, this.menuSprites, GameCanvas.screenWidth>>1, GameCanvas.screenHeight>>1, 0, -1, null);
        final short[] bounds = new short[4];
        this.canvas.computeVectorBounds(GameCanvas.screenWidth>>1, GameCanvas.screenHeight>>1, this.menuSprites, 0, bounds, 0);
        GameCanvas.drawShadowText(this.canvas.getString(8, 9), bounds[0], bounds[1], graphics, 4991744, 14830080);
        for (int i = 0; i < 3; ++i) {
            this.canvas.computeVectorBounds(GameCanvas.screenWidth>>1, GameCanvas.screenHeight>>1, this.menuSprites, 0, bounds, i + 3);
            graphics.setColor(16157696);
            graphics.drawString(this.canvas.getString(16, i), 20, bounds[1], 20);
            if (i == this.menuIndex) {
                graphics.setColor(16777215);
                if (this.lastKey== -3) {
                    this.canvas.drawVectorSprite(graphics, this.menuSprites, bounds[0], bounds[1], 2, -1);
                }
                else if (this.lastKey== -4) {
                    this.canvas.drawVectorSprite(graphics, this.menuSprites, bounds[0], bounds[1], 3, -1);
                }
                else {
                    this.canvas.drawVectorSprite(graphics, this.menuSprites, bounds[0], bounds[1], 1, -1);
                }
            }
            else {
                graphics.setColor(10987431);
            }
            graphics.drawString((this.options[i] > 0) ? this.canvas.getString(16, 3) : this.canvas.getString(16, 4), (bounds[0] + bounds[2]) / 2 + 3, bounds[1], 17);
        }
    }
    
    /**
     * Shows the target marker only while showTarget is set and options[1] is on. It first repaints
     * the backdrop under the marker's bounds to erase the previous frame. The frame is packed[0] %
     * 8 / 2, so it cycles through 0..3 and holds each frame for two processInput calls: at
     * packed[0] = 13, frame 2.
     */
    final void paintCursor(final Graphics graphics) {
        if (!this.showTarget) {
            return;
        }
        if (this.options[1] == 0) {
            return;
        }
        final int centerX = GameCanvas.screenWidth / 2;
        final int centerY = GameCanvas.screenHeight / 2 + 2;
        final short[] bounds = new short[4];
        this.canvas.computeVectorBounds(centerX + this.offsets[0], centerY - this.offsets[1], this.markerSprites, 0, bounds);
        this.paintBackdrop(graphics, bounds);
        this.canvas.drawVectorSprite(graphics, this.markerSprites, centerX + this.offsets[0], centerY - this.offsets[1], this.packed[0] % 8 / 2, -1);
    }
    
    /**
     * Restores a band 24*scale tall across the screen centre, redraws the racers, then draws
     * twelve one-scale stripe pairs. One colour enters from the left at slideX - width, the other
     * from the right at width - slideX, so the band is fully covered at slideX == width and clear
     * again at twice the width. Text shows only while the band is covered: a negative event shows
     * scores, 17 shows both names, 15 and 18 name the winner, and other codes index string table
     * 14.
     */
    final void paintScores(final Graphics graphics) {
        this.paintBackdrop(graphics, new short[] { 0, (short)(GameCanvas.screenHeight / 2 - 12 * this.scale), GameCanvas.screenWidth, (short)(GameCanvas.screenHeight / 2 + 12 * this.scale) });
        
        this.paintPlayers(graphics);
        for (int i = 0; i < 12; ++i) {
            graphics.setColor(4063366);
            graphics.fillRect(this.slideX - GameCanvas.screenWidth, GameCanvas.screenHeight / 2 - 12 * this.scale + 2 * this.scale * i, GameCanvas.screenWidth, this.scale);
            graphics.setColor(1704000);
            graphics.fillRect(GameCanvas.screenWidth - this.slideX, GameCanvas.screenHeight / 2 - 11 * this.scale + 2 * this.scale * i, GameCanvas.screenWidth, this.scale);
        }
        if (this.slideX >= GameCanvas.screenWidth) {
            if (this.event < 0) {
                this.canvas.drawVectorSprite(graphics, this.numberSprites, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 1, -1);
                this.canvas.drawNumber(graphics, this.leftScoreBox[0], this.leftScoreBox[1], String.valueOf(this.scores[0]), true, this.canvas.bigDigitSprites, 9);
                this.canvas.drawNumber(graphics, this.rightScoreBox[0], this.rightScoreBox[1], String.valueOf(this.scores[1]), false, this.canvas.bigDigitSprites, 9);
                graphics.setColor(16777215);
            }
            else if (this.event == 17) {
                graphics.setColor(16777215);
                graphics.drawString(this.player.name + " " + "VS" + " " + this.opponent.name, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - this.canvas.font.getHeight() / 2, 17);
            }
            else if (this.event == 15) {
                graphics.setColor(16777215);
                graphics.drawString(this.player.name + this.canvas.getString(14, 15), GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - this.canvas.font.getHeight() / 2, 17);
            }
            else if (this.event == 18) {
                graphics.setColor(16777215);
                graphics.drawString(this.opponent.name + this.canvas.getString(14, 15), GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - this.canvas.font.getHeight() / 2, 17);
            }
            else {
                graphics.setColor(16777215);
                graphics.drawString(this.canvas.getString(14, this.event), GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - this.canvas.font.getHeight() / 2, 17);
            }
        }
    }
    
    /**
     * Callers pass null for a full draw, or a rectangle to redraw only the area under an element
     * that moves or is being refreshed.
     */
    public final void paintBackdrop(final Graphics graphics,final short[] bounds) {
        this.canvas.drawVectorSprite(graphics, this.backdrop, GameCanvas.screenWidth>>1, GameCanvas.screenHeight>>1, 0, -1, bounds);
    }
    
    /**
     * Dims the screen once after each opening, because handleKey and runMenu reset
     * backgroundDrawn; the selector frame equals selection.
     */
    final void paintSelector(final Graphics graphics) {
        final short[] bounds = new short[4];
        if (!this.backgroundDrawn) {
            this.clipFill(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            this.backgroundDrawn = true;
        }
        this.canvas.computeVectorBounds(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.selectorSprites, 0, bounds);
        this.canvas.drawVectorSprite(graphics, this.selectorSprites, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.selection, -1, bounds);
    }
    
    final void paintPlayers(final Graphics graphics) {
        this.opponent.draw(graphics);
        this.player.draw(graphics);
    }
    
    // fills the rectangle with a translucent black overlay
    private void clipFill(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Integer.MIN_VALUE is 0x80000000, which in DirectGraphics ARGB is alpha 0x80 over RGB 0.
        final int color = Integer.MIN_VALUE;
        final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        // The first four entries are x coordinates and the last four are y; fillPolygon reads the
        // same array at offsets 0 and 4.
        final int[] points = { x, x + width, x + width, x, y, y, y + height, y + height };
        directGraphics.fillPolygon(points, 0, points, 4, 4, color);
    }
    
    /**
     * Places serveSpeed 7 pixels left of the right edge and 3 below the top of counterBox.
     */
    final void paintCounter(final Graphics graphics) {
        this.canvas.drawNumber(graphics, this.counterBox[2] - 7, this.counterBox[1] + 3, String.valueOf(this.serveSpeed), true, this.canvas.smallDigitSprites, 6);
    }
    
    /**
     * The panel's upward shift depends on phase: 25 at phases 0 and 4, 12 at 1 and 3, and 0 at 2.
     * As runTransition steps through phases 1 to 4, the panel slides in, rests, and slides out.
     * Each set i reads layout[2i+1] and layout[2i+2]; layout 7 and 8 place the point scores, 9 and
     * 10 the names, and 11 or 12 the serve marker.
     */
    final void paintResults(final Graphics graphics) {
        if (!this.backgroundDrawn) {
            this.clipFill(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.setColor(16777215);
            this.canvas.drawVectorSprite(graphics, this.panelBackingSprites, GameCanvas.screenWidth>>1, GameCanvas.screenHeight>>1, 11, -1, null);
            this.backgroundDrawn = true;
        }
        // Maps points 0 to 4 to the displayed score; points above 4 have no entry.
        final int[] points = {0, 15, 30, 40, 45};
        int lift = 0;
        if (this.phase == 0 || this.phase == 4) {
            lift = 25;
        }
        else if (this.phase == 1 || this.phase == 3) {
        	lift = 12;
        }
        final short[] bounds = new short[4];
        // Restores the backdrop under frame 2 of the panel so the previous slide position is
        // erased before redrawing.
        this.canvas.computeVectorBounds(GameCanvas.screenWidth>>1, GameCanvas.screenHeight>>1, this.scorePanelSprites, 2, bounds);
        this.paintBackdrop(graphics, bounds);
        this.canvas.drawVectorSprite(graphics, this.scorePanelSprites, GameCanvas.screenWidth>>1, GameCanvas.screenHeight>>1, this.phase, -1);
        for (int i = 0; i < this.tally.length; ++i) {
            this.canvas.drawNumber(graphics, this.layout[i * 2 + 1][0], this.layout[i * 2 + 1][1] - lift, String.valueOf(this.tally[i][0]), false, this.canvas.smallDigitSprites, 4);
            this.canvas.drawNumber(graphics, this.layout[i * 2 + 2][0], this.layout[i * 2 + 2][1] - lift, String.valueOf(this.tally[i][1]), false, this.canvas.smallDigitSprites, 4);
        }
        this.canvas.drawNumber(graphics, this.layout[7][2], this.layout[7][1] - lift, String.valueOf(points[this.player.points]), true, this.canvas.smallDigitSprites, 5);
        this.canvas.drawNumber(graphics, this.layout[8][2], this.layout[8][1] - lift, String.valueOf(points[this.opponent.points]), true, this.canvas.smallDigitSprites, 5);
        graphics.setColor(3122944);
        graphics.drawString(this.player.name, this.layout[9][0], this.layout[9][1] - lift, 20);
        graphics.drawString(this.opponent.name,this.layout[10][0], this.layout[10][1] - lift, 20);
        if (this.isRightTurn) {
            this.canvas.drawVectorSprite(graphics, this.scorePanelSprites, this.layout[11][0], this.layout[11][1] - lift, 6, -1);
        }
        else {
            this.canvas.drawVectorSprite(graphics, this.scorePanelSprites, this.layout[12][0], this.layout[12][1] - lift, 6, -1);
        }
    }
    
    /**
     * Returns the sign of root*root - value: root 3 against 10 gives -1, against 9 gives 0, and
     * against 8 gives 1.
     */
    static final long compareSquare(final long root, final long value) {
        final long product = root * root;
        if (product - value > 0L) {
            return 1L;
        }
        if (product - value < 0L) {
            return -1L;
        }
        return 0L;
    }
    
    // reads or writes a byte (index < 4) or a 16-bit slot of the packed words
    final int packedField(final int index, final int value, final boolean write) {
        int result = 0;
        if (write) {
            if (index < 4) {
                final int shift = index * 8;
                // The value is not masked, so it must fit in 8 bits here, or it spills into the
                // next slot.
                this.packed[1] &= ~(255 << shift);
                this.packed[1] |= value << shift;
            }
            else {
                // Java keeps only the low five bits of an int shift, so index 4 shifts by 0 and
                // index 5 by 16, selecting the low and high halves of packed[2].
                final int shift = index * 16;
                this.packed[2] &= ~(65535 << shift);
                this.packed[2] |= value << shift;
            }
        }
        else if (index < 4) {
            final int shift = index * 8;
            result = (this.packed[1] >> shift & 0xFF);
        }
        else {
            final int shift = index * 16;
            result = (this.packed[2] >> shift & 0xFFFF);
        }
        return result;
    }
    
    /**
     * Loads each sprite set from its resource id, picks the marker set by mode and the backdrop by
     * stage, and builds both racers and the ball. Layout boxes come from the sprites, so these
     * loads must happen before the bounds are computed.
     */
    final void setupRound(final int stage) {
        this.canvas.loadSprites(8, this.opponentServe, false);
        this.canvas.loadSprites(46, this.menuSprites, false);
        if (this.mode == 1) {
            this.canvas.loadSprites(48, this.markerSprites, false);
        }
        else if (this.mode == 2) {
            this.canvas.loadSprites(49, this.markerSprites, false);
        }
        else {
            this.canvas.loadSprites(47, this.markerSprites, false);
        }
        this.canvas.loadSprites(17, this.playerServe, false);
        this.canvas.loadSprites(18, this.leftButtons, false);
        this.canvas.loadSprites(9, this.opponentOverhead, false);
        this.canvas.loadSprites(19, this.playerOverhead, false);
        this.canvas.loadSprites(10, this.opponentReady, false);
        this.canvas.loadSprites(20, this.playerReadyStep, false);
        this.canvas.loadSprites(11, this.opponentForehand, false);
        this.canvas.loadSprites(21, this.playerForehand, false);
        this.canvas.loadSprites(12, this.opponentBackhand, false);
        this.canvas.loadSprites(22, this.playerBackhand, false);
        this.canvas.loadSprites(13, this.opponentIdle, false);
        this.canvas.loadSprites(23, this.playerIdle, false);
        this.canvas.loadSprites(14, this.opponentLeft, false);
        this.canvas.loadSprites(24, this.playerLeft, false);
        this.canvas.loadSprites(15, this.opponentRight, false);
        this.canvas.loadSprites(25, this.playerRight, false);
        this.canvas.loadSprites(16, this.opponentWalk, false);
        this.canvas.loadSprites(26, this.playerWalk, false);
        this.canvas.loadSprites(28, this.ballSprites, false);
        this.canvas.loadSprites(38, this.playerReady, false);
        this.canvas.loadSprites(27, this.gaugeSprites, false);
        this.canvas.loadSprites(39, this.scorePanelSprites, false);
        this.canvas.loadSprites(40, this.panelBackingSprites, false);
        this.canvas.loadSprites(41, this.numberSprites, false);
        this.canvas.loadSprites(43, this.selectorSprites, false);
        this.canvas.loadSprites(4 + stage, this.backdrop, true);
        this.canvas.computeVectorBounds(GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, this.backdrop, 0, this.counterBox, 7);
        final byte[] playerStats = new byte[5];
        for (int i = 0; i < playerStats.length; ++i) {
            // roundDiv(x, 1) divides by 10 with half rounding up: 70 becomes 7, 65 becomes 7, 64
            // becomes 6.
            playerStats[i] = (byte)roundDiv(this.stats[i], 1);
        }
        this.player = new Racer(this, playerStats, this.playerName, true);
        this.player.setAnimation(0);
        final String[] opponentName = new String[1];
        final Vector<String> vector = new Vector<>();
        this.canvas.loadTextBlock(0, vector);
        this.canvas.resourceData = null;
        // Opponent rows are drawn once per slot and kept; applyMove and startGame reset them to -1
        // to force a new draw.
        if (this.choices[0] < 0) {
            this.choices = this.randomDistinct(3);
        }
        // Field 0 of the chosen row is the opponent's name, and fields 1 to 5 its five stats.
        this.canvas.readBitField(vector, this.choices[this.roundWins[this.setIndex]], 0, 0, opponentName, false);
        final byte[] opponentStats = new byte[5];
        for (int j = 0; j < 5; ++j) {
            opponentStats[j] = (byte)this.canvas.readBitField(vector, this.choices[this.roundWins[this.setIndex]], j + 1, 0, null, false);
        }
        this.opponent = new Racer(this, opponentStats, opponentName[0], false);
        this.opponent.setAnimation(0);
        // isRightTurn must be set before this call; startGame sets it to true first.
        if (this.isRightTurn) {
            this.player.swapSide();
        }
        else {
            this.opponent.swapSide();
        }
        this.canvas.computeVectorBounds(GameCanvas.screenWidth>>1, GameCanvas.screenHeight>>1, this.numberSprites, 0, this.leftScoreBox, 0);
        this.canvas.computeVectorBounds(GameCanvas.screenWidth>>1, GameCanvas.screenHeight>>1, this.numberSprites, 0, this.rightScoreBox, 2);
        // Starts at 1, leaving layout[0] null, which paintResults never reads.
        for (int k = 1; k < this.layout.length; ++k) {
            this.layout[k] = new short[4];
            this.canvas.computeVectorBounds(GameCanvas.screenWidth>>1, GameCanvas.screenHeight>>1, this.scorePanelSprites, 5, this.layout[k], k);
        }
        this.ball = new Ball(this);
        this.total = 0;
    }
    
    final boolean isPlayer(final Racer racer) {
        if (racer == this.player) {
            return true;
        }
        return false;
    }
    
    /**
     * Reads fields in the order saveState writes them. It returns false when no progress record id
     * is known, when the record is null, or when parsing fails; on a parse failure the fields read
     * before the error keep their new values.
     */
    final boolean loadState(final boolean ignored) {
        boolean loaded = false;
        RecordStore recordStore = null;
        try {
            this.storeBusy = true;
            recordStore = RecordStore.openRecordStore(this.storeName, true);
            if (this.stateRecordId < 0) {
                recordStore.closeRecordStore();
                return false;
            }
            final byte[] record = recordStore.getRecord(this.stateRecordId);
            if (record == null) {
                recordStore.closeRecordStore();
                return false;
            }
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record, 0, record.length);
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            try {
                // What saveState wrote from lastWins comes back as roundWins.
                this.roundWins = (byte[])this.canvas.readArray(dataInputStream, 0, 3);
                this.stats = (byte[])this.canvas.readArray(dataInputStream, 0, 3);
                this.choices = (byte[])this.canvas.readArray(dataInputStream, 0, 3);
                this.playerName = dataInputStream.readUTF();
                this.matches = dataInputStream.readByte();
                this.setIndex = dataInputStream.readByte();
                this.level = dataInputStream.readInt();
                this.score = dataInputStream.readInt();
                this.gameOver = dataInputStream.readBoolean();
                loaded = true;
            }
            catch (Exception inner) {}
            dataInputStream.close();
            recordStore.closeRecordStore();
            System.gc();
        }
        catch (Exception ex) {}
        return loaded;
    }
    
    /**
     * Settings always sit at record 1. An empty store is seeded by saveSettings with the current
     * defaults. A parse failure keeps whatever fields were read up to that point.
     */
    final void loadSettings() {
        RecordStore recordStore = null;
        try {
            this.storeBusy = true;
            recordStore = RecordStore.openRecordStore(this.storeName, true);
            if (recordStore.getNumRecords() <= 0) {
                recordStore.closeRecordStore();
                this.saveSettings();
            }
            else {
                final byte[] record = recordStore.getRecord(1);
                if (record == null) {
                    recordStore.closeRecordStore();
                    return;
                }
                final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record, 0, record.length);
                final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                try {
            		this.options = (byte[])this.canvas.readArray(dataInputStream, 0, 3);
                	this.stats = (byte[])this.canvas.readArray(dataInputStream, 0, 3);
                	// Both ids are stored as one byte each, written with write and read back with
                	// readByte, so they round-trip only within -128..127; a stateRecordId of -1
                	// returns as -1.
                	this.settingsRecordId = dataInputStream.readByte();
                    this.stateRecordId = dataInputStream.readByte();
                    this.canvas.playerName = dataInputStream.readUTF();
                }
                catch (Exception inner) {}
                recordStore.closeRecordStore();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sound resources 1 and 2 back the music and effect clips; if either load fails, the exception
     * is printed and the clip fields may stay null.
     */
    final void loadSounds() {
        try {
            final byte[] musicData = this.canvas.loadBlob(1);
            this.musicClip = new Sound(musicData, 1);
            this.musicClip.setGain(128);
            final byte[] effectData = this.canvas.loadBlob(2);
            this.effectClip = new Sound(effectData, 1);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * With roundDiv in setupRound, these give the player stats 6, 6, 6, 6 and 8.
     */
    final void resetStats() {
        this.stats = new byte[] {60, 60, 60, 60, 80};
    }
    
    /**
     * Resets all per-match state, then blocks through one or two banners before play. A mode above
     * 3 falls back to 0. Unless resumed, opponents are chosen afresh. Writing 4 into packed slot 0
     * is what lets processInput run live updates. When resumed, the first banner shows
     * string-table entry roundWins[setIndex], one of 0 to 2. The method returns true in every
     * case.
     */
    final boolean startGame(final int mode, final int target, final boolean resumed, final String playerName) {
        this.playerName = playerName;
        if (!resumed) {
            this.choices = new byte[] { -1, -1, -1 };
        }
        // Set before setupRound, which uses it to decide which racer swaps side.
        this.isRightTurn = true;
        if (mode > 3) {
            this.mode = 0;
        }
        else {
            this.mode = mode;
        }
        this.setupRound(this.mode);
        this.target = target;
        this.state = 0;
        this.serveSpeed = 0;
        this.round = 0;
        this.counts = new int[5];
        this.tally = new byte[3][2];
        this.resumed = resumed;
        this.showTarget = false;
        for (int i = 0; i < this.packed.length; ++i) {
            this.packed[i] = 0;
        }
        this.exiting = false;
        this.needsRedraw = false;
        this.packedField(0, 4, true);
        this.storeBusy = false;
        if (resumed) {
            this.animateScore(this.roundWins[this.setIndex], null);
        }
        this.animateScore(17, null);
        this.stopSounds();
        return true;
    }
    
    final void playMusic() {
        if (this.options[2] == 0) {
            return;
        }
        // Passes 3 as the loop count; playEffect passes 1.
        this.musicClip.play(3);
    }
    
    final void playEffect() {
        if (this.options[2] == 0) {
            return;
        }
        this.effectClip.play(1);
    }
    
    /**
     * Writes progress only for resumed play; settings are written after it, so a progress record
     * id that saveState has just created is also persisted. exiting then stops paint, processInput
     * and refreshPlayers.
     */
    final boolean finish(final boolean ignored) {
    	if (this.resumed) {
            this.saveState(0);
        }
        this.saveSettings();
        this.player = null;
        this.opponent = null;
        this.releaseSprites();
        this.exiting = true;
        return true;
    }
    
    /**
     * Fills count slots with canvas.randomInt(20) values and redraws any slot equal to an earlier
     * one. The do-while rescans the whole prefix after a redraw, because the new value can match
     * an entry already passed: [4, 4] redraws 4 to 9 and scans again. count must not exceed the
     * number of distinct values randomInt(20) can return, or the loop never ends.
     */
    final byte[] randomDistinct(final int count) {
        final byte[] picks = new byte[count];
        for (int i = 0; i < picks.length; ++i) {
            picks[i] = (byte)this.canvas.randomInt(20);
            boolean repeated;
            do {
                repeated = false;
                for (int j = 0; j < i; ++j) {
                    if (picks[j] == picks[i]) {
                        picks[i] = (byte)this.canvas.randomInt(20);
                        repeated = true;
                    }
                }
            } while (repeated);
        }
        return picks;
    }
    
    /**
     * Drops one decimal digit per step and rounds half away from zero at each step: (-65, 1) gives
     * -7. Rounding twice can differ from rounding once: (145, 2) gives 15 and then 2.
     */
    static final int roundDiv(final long value, final int digits) {
        final int sign = (value >= 0L) ? 1 : -1;
        long abs = Math.abs(value);
        for (int i = 0; i < digits; ++i) {
            if (abs % 10L >= 5L) {
                abs = abs / 10L + 1L;
            }
            else {
                abs /= 10L;
            }
        }
        return (int)abs * sign;
    }
    
    /**
     * Advances the frame counter, lets handleKey run any modal loop, and returns true once finish
     * has run. Otherwise it runs a live update when packed slot 0 holds 4, and repaints only if
     * something set redrawFlags.
     */
    final boolean processInput(final int key) {
        ++this.packed[0];
        this.handleKey(key);
        if (this.exiting) {
            return true;
        }
        final int packedField = this.packedField(0, 0, false);
        switch (packedField) {
        	case 0:{
        		break;
        	}
            case 4: {
                this.refreshPlayers(true, key);
                break;
        	}
        	default:{
        		break;
        	}
        }
        
        if (this.redrawFlags != 0) {
            this.canvas.repaintNow();
        }
        return false;
    }
    
    /**
     * Updates in a fixed order: player, opponent, ball. exiting is checked after each step, so if
     * an update has reached finish, nothing touches the racers it set to null. Live updates pass
     * the key; animation loops pass false and 0.
     */
    final void refreshPlayers(final boolean live, final int key) {
        this.player.update(key, live);
        if (this.exiting) {
            return;
        }
        this.opponent.update(key, live);
        if (this.exiting) {
            return;
        }
        this.ball.update(live);
        if (!this.exiting) {
            this.redrawFlags |= 0x3;
        }
    }
    
    /**
     * Writes lastWins, not roundWins, in the order loadState reads. An error while serialising
     * still stores the bytes written so far. When no progress record exists yet, a new one is
     * added and its id kept in stateRecordId.
     */
    final boolean saveState(final int ignored) {//保存状态
        boolean saved = false;
        RecordStore recordStore = null;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            try {
                this.canvas.writeArray(dataOutputStream, this.lastWins, 3);
                this.canvas.writeArray(dataOutputStream, this.stats, 3);
                this.canvas.writeArray(dataOutputStream, this.choices, 3);
                dataOutputStream.writeUTF(this.playerName);
                dataOutputStream.writeByte(this.matches);
                dataOutputStream.writeByte(this.setIndex);
                dataOutputStream.writeInt(this.level);
                dataOutputStream.writeInt(this.score);
                dataOutputStream.writeBoolean(this.gameOver);
            }
            catch (Exception inner) {}
            dataOutputStream.close();
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            recordStore = RecordStore.openRecordStore(this.storeName, true);
            if (this.stateRecordId < 0) {
                this.stateRecordId = recordStore.addRecord(byteArray, 0, byteArray.length);
            }
            else {
                recordStore.setRecord(this.stateRecordId, byteArray, 0, byteArray.length);
            }
            recordStore.closeRecordStore();
            saved = true;
        }
        catch (Exception ex) {
        }
        return saved;
    }
    
    /**
     * On an empty store the first added record gets id 1, which is where loadSettings reads;
     * otherwise record settingsRecordId is overwritten. Returns false if the store cannot be
     * written.
     */
    final boolean saveSettings() {
        boolean saved = false;
        RecordStore recordStore = null;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            try {
            	this.canvas.writeArray(dataOutputStream, this.options, 3);
                this.canvas.writeArray(dataOutputStream, this.stats, 3);
                dataOutputStream.write(this.settingsRecordId);
                dataOutputStream.write(this.stateRecordId);
                dataOutputStream.writeUTF(this.canvas.playerName);//主角玩家名
            }
            catch (Exception inner) {
            	dataOutputStream.close();
            }
            dataOutputStream.close();
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            recordStore = RecordStore.openRecordStore(this.storeName, true);
            if (recordStore.getNumRecords() <= 0) {
                this.settingsRecordId = recordStore.addRecord(byteArray, 0, byteArray.length);
            }
            else {
                recordStore.setRecord(this.settingsRecordId, byteArray, 0, byteArray.length);
            }
            recordStore.closeRecordStore();
            saved = true;
        }
        catch (Exception ex) {
        }
        return saved;
    }
    
    /**
     * Blocks until code -6 or -5 comes, polling every 50 ms. -3 and -4 flip the highlighted
     * option, and -1 and -2 move the highlight with wrap. Leaving clears needsRedraw and
     * backgroundDrawn so the selector underneath is fully redrawn.
     */
    final void runMenu() {
        this.inMenu = true;
        this.menuIndex = 0;
        if (this.options[2] == 1) {
            this.playMusic();
        }
        while (this.inMenu) {
            this.lastKey = this.canvas.pollAction();
            switch (this.lastKey) {
                case -6:
                case -5: {
                    this.inMenu = false;
                    this.needsRedraw = false;
                    this.backgroundDrawn = false;
                    break;
                }
                case -4:
                case -3: {
                    this.options[this.menuIndex] = (byte)((this.options[this.menuIndex] > 0) ? 0 : 1);
                    // Sound follows options[2] at once, so turning it off silences music while
                    // still in the menu.
                    if (this.options[2] == 1) {
                        this.playMusic();
                    }
                    else {
                        this.stopSounds();
                    }
                    break;
            	}
                case -2: {
                    ++this.menuIndex;
                    if (this.menuIndex > 2) {
                        this.menuIndex = 0;
                    }
                    break;
            	}
                case -1: {
                    --this.menuIndex;
                    if (this.menuIndex < 0) {
                        this.menuIndex = 2;
                    }
                    break;
            	}
                default: {
                	break;
                }
            }
            this.canvas.resetInput();
            this.canvas.sleepMs(50);
            this.canvas.repaintNow();
        }
        if (this.options[2] == 0) {
            this.stopSounds();
        }
    }
    
    /**
     * Blocks while banner stripes slide in, hold, and slide out, keeping racers and ball animated
     * through refreshPlayers(false, 0). Each step adds a quarter of the screen width: with width
     * 176 the steps are 44, 88, 132 and 176. Then frames counts held passes until it exceeds 10,
     * and four more steps carry slideX to 352. Each pass sleeps 50 ms.
     */
    final void animateScore(final int event, final int[] scores) {//分数动画
        this.slideX = 0;
        this.frames = 0;
        this.event = event;
        this.animating = true;
        this.scores = scores;
        while (true) {
            this.refreshPlayers(false, 0);
            this.canvas.repaintNow();
            this.slideX += GameCanvas.screenWidth / 4;
            if (this.slideX >= GameCanvas.screenWidth) {
                this.slideX = GameCanvas.screenWidth;
                if (++this.frames > 10) {
                    while (this.slideX < GameCanvas.screenWidth * 2) {
                        this.slideX += GameCanvas.screenWidth / 4;
                        this.refreshPlayers(false, 0);
                        this.canvas.repaintNow();
                        this.canvas.sleepMs(50);
                    }
                    this.needsRedraw = false;
                    this.animating = false;
                    this.canvas.resetInput();
                    return;
                }
            }
            this.canvas.sleepMs(50);
        }
    }
    
    /**
     * Shows the score panel and blocks while phase steps from 1 to 4, holding at phase 2. Without
     * waitForKey the hold lasts 10 frames and the racers keep animating; with it, polling
     * continues until code -7. waitForKey also decides whether paintResults draws the dim layer
     * first.
     */
    final void runTransition(final boolean waitForKey) {//回合过渡动画
        this.overlayVisible = true;
        if (waitForKey) {
            this.backgroundDrawn = false;
        }
        else {
            this.backgroundDrawn = true;
        }
        while (true) {
            if (!waitForKey) {
                this.refreshPlayers(false, 0);
            }
            // Checked before the increment, so the loop exits only after phase 4 has been painted.
            if (this.phase > 3) {
                break;
            }
            ++this.phase;
            if (this.phase == 2) {
                this.frames = 0;
                if (!waitForKey) {
                	while (this.frames < 10) {
                        ++this.frames;
                        this.refreshPlayers(false, 0);
                        this.canvas.repaintNow();
                        this.canvas.sleepMs(50);
                    }
                }
                else {
                    while (this.canvas.pollAction() != -7) {
                    	this.canvas.repaintNow();
                        this.canvas.sleepMs(50);
                    }
                    this.canvas.resetInput();
                }
            }
            this.canvas.repaintNow();
            this.canvas.sleepMs(50);
        }
        // Resets phase and forces a full backdrop redraw so the panel leaves no trace.
        this.needsRedraw = false;
        this.phase = 0;
        this.overlayVisible = false;
        this.canvas.resetInput();
    }
    
    // integer square root by bisection, keeping the sign of the input
    static final int sqrtLong(final long value) {
        final int sign = (value >= 0L) ? 1 : -1;
        final long abs = Math.abs(value);
        long low = 0L;
        long high = abs;
        long mid = (low + high) / 2L;
        // Keeps the root between low and high: a sign change of mid*mid - value between low and
        // mid moves high down, otherwise low moves up. For 10 the range ends at 3 and 4, and since
        // 4*4 is not 10 the result is mid, 3. For 9 it ends with high 3, an exact root.
        while (high - low > 1L) {
            if (compareSquare(low, abs) * compareSquare(mid, abs) <= 0L) {
                high = mid;
                mid = (low + high) / 2L;
            }
            else {
                low = mid;
                mid = (mid + high) / 2L;
            }
        }
        return (int)(sign * (compareSquare(high, abs) == 0L ? high : mid));
    }
    
    final void stopSounds() {
        // Only musicClip is tested; both clips are stopped after it.
        if (this.musicClip == null) {
            return;
        }
        this.musicClip.stop();
        this.effectClip.stop();
    }
    
    /**
     * Adds a bonus per slot by its win count: 0 wins gives -100, 1 gives 10, 2 gives 50, 3 gives
     * 200. For example, {3,3,1,0,0} adds 210. The score is then compared with five random distinct
     * opponents, each rated by the sum of its five stat fields times 10 plus 500.
     */
    final void evaluateMatch() {
        final int[] bonus = {-100, 10, 50, 200};
        for (int i = 0; i < this.roundWins.length; ++i) {
            this.score += bonus[this.roundWins[i]];
        }
        final byte[] picks = this.randomDistinct(5);
        final Vector<String> vector = new Vector<>();
        this.canvas.loadTextBlock(0, vector);
        int best = 0;
        int worst = 1000;
        final String[] name = new String[1];
        for (int j = 0; j < picks.length; ++j) {
            // Stats 7, 6, 8, 5 and 9 sum to 35, giving 850.
            final int strength = (this.canvas.readBitField(vector, picks[j], 1, 0, null, false) + this.canvas.readBitField(vector, picks[j], 2, 0, null, false)
            + this.canvas.readBitField(vector, picks[j], 3, 0, null, false) + this.canvas.readBitField(vector, picks[j], 4, 0, null, false)
            + this.canvas.readBitField(vector, picks[j], 5, 0, null, false)) * 10 + 500;
            this.canvas.readBitField(vector, picks[j], 0, 0, name, false);
            this.labels[j] = name[0];
            if (strength < worst) {
                worst = strength;
            }
            if (strength > best) {
                best = strength;
            }
        }
        // Beating the strongest sample ends the game with level 1; beating only the weakest gives
        // level 2 plus a random draw.
        if (this.score >= best) {
            this.level = 1;
            this.gameOver = true;
        }
        else if (this.score > worst) {
            this.level = 2+this.canvas.randomInt(3);
        }
        else {
        	// A score of 210 gives level 158.
        	this.level =(1000-this.score)/5;
        }
    }
}
