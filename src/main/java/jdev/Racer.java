/*
 * Models one racer, either the key-driven player or the computer opponent, on a court measured in
 * column and depth units. Each update call first runs key handling (handleCommand) or the
 * computer's movement (updateMove), then advances the animation and fixed-point position for the
 * current state, and finally derives column, depth and screen position. Every call goes through
 * the shared Match: its ball, canvas, animation vectors, options and the other racer. The computer
 * waits in phase 0, plans a target with planTarget, walks to it in phase 15, then uses decide and
 * handleCommand to start a swing. While swinging, tryIntercept calls ball.hit. The player serves
 * through the ready state, the gauge state 14 drawn by drawGauge, and serve state 5; draw relies
 * on the screen position that update set.
 */
package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Racer {
    /**
     * Fixed-point x, 100 per column unit. update derives column from it every tick, so code that
     * sets column directly must also set xFixed, or the next update overwrites column.
     */
    int xFixed;
    /**
     * Fixed-point depth, like xFixed. The walking clamps in update keep the player's value at
     * -2290 or below and the computer's at 2290 or above.
     */
    int yFixed;
    /**
     * Shot aim: sideways in [0] and along depth in [1]. It is clamped by nudgeAim and passed to
     * ball.hit and ball.launchServe. The player's [1] values are positive; the computer's are zero
     * or negative.
     */
    int[] aimState = new int[2];
    /**
     * Direction the serve gauge level moves; drawGauge reverses it at either end of the level
     * range.
     */
    boolean gaugeRising;
    boolean targetPlanned;
    /**
     * Set when the serve is launched, so the next draw repaints the gauge area once and resets
     * gaugeFrame.
     */
    boolean eraseGauge;
    /**
     * Cleared by key 56; while it is false, shot choice uses states 16 and 18 instead of 9 and 17.
     * decide's state-6 case and swapSide set it back to true.
     */
    boolean inFront;
    /**
     * Flipped by each swapSide of this racer; it picks the mirrored serve spots, the serve aim
     * signs and the ready-step clamp bands.
     */
    boolean facingRight;
    /**
     * Screen rectangle the sprite covered on the last draw; it is repainted before the next sprite
     * is drawn.
     */
    short[] prevBounds;
    /**
     * Counts 0 to 10 and then wraps. setAnimation zeroes it, so the tick % 2 and tick % 4 pacing
     * in update restarts with each new state.
     */
    int tick;
    protected Match game;
    /**
     * Spot {column, depth} that updateMove walks toward while phase is 15.
     */
    int[] target;
    /**
     * Animation state set by setAnimation. update's switch moves and animates by it, and
     * handleCommand reads it to decide what a key does.
     */
    byte state;
    /**
     * Only stats[3] (speed bonus) and stats[4] (wait before replanning, and aim spread) are read
     * here.
     */
    protected byte[] stats;
    /**
     * Current frame of animations; most states wrap it using frameCount.
     */
    byte animFrame;
    /**
     * Gauge level frame, kept between 0 and the gauge sprite count minus 3.
     */
    byte gaugeFrame;
    /**
     * Tick counter shared by the waiting phase of updateMove and the swing states. In aimRandom it
     * widens the random sideways aim. It is zeroed after each plan and each hit.
     */
    int wanderOffset;
    int points;
    /**
     * When zero, aimRandom uses the first-serve power range; swapSide wraps it back to 0 once it
     * reaches 2.
     */
    byte serveCount;
    /**
     * Serve strength: the gauge level for the player, a random value from aimRandom for the
     * computer.
     */
    int servePower;
    /**
     * Fixed-point movement rate. Sidesteps add speed/2 to xFixed per tick, and depth walks add
     * speed*2 on even ticks.
     */
    int speed = 300;
    /**
     * Last shot state recorded by setAnimation for modes 6, 9, 16, 17 and 18.
     */
    byte lastAction;
    /**
     * updateMove only waits or plans in phase 0 and only walks in phase 15. The 5 and 19 set by
     * decide and chooseAction fall to its default, so nothing moves until a state end, a non-live
     * update or swapSide resets phase to 0.
     */
    byte phase;
    String name;
    // Element 1 holds the frame table.
    Vector animations;
    /**
     * Court x, derived from xFixed at the end of each update.
     */
    int column;
    /**
     * Screen position from Ball.projectToScreen, offset from the screen centre; draw uses the
     * values from the latest update.
     */
    int screenX;
    /**
     * Court depth: negative on the player's half, positive on the computer's.
     */
    int depth;
    int screenY;
    /**
     * Passed to Ball.projectToScreen; the shown code only ever sets it to 0.
     */
    int heading;

    static {
        int[] values = {273678753, 689963808, -1991245422};
    }

    /**
     * Places the racer at its start spot (player at column 27, depth -134; computer mirrored) with
     * the idle animation and aim defaults that depend on side and turn. It then derives speed and
     * the fixed-point position; both racers start facingRight.
     */
    public Racer(Match game, byte[] stats, String name, boolean playerSide) {
        target = new int[2];
        servePower = 0;
        targetPlanned = false;
        inFront = true;
        prevBounds = new short[4];
        gaugeFrame = 0;
        gaugeRising = true;
        this.game = game;
        this.stats = stats;

        if (playerSide) {
            animations = this.game.playerIdle;
            column = 27;
            depth = -134;
            heading = 0;
            facingRight = true;

            // The aim default each side gets is swapped while game.isRightTurn is set.
            if (this.game.isRightTurn) {
                setAimDefaults(true, playerSide);
            } else {
                setAimDefaults(false, playerSide);
            }

        } else {
            animations = this.game.opponentIdle;
            column = -27;
            depth = 134;
            heading = 0;
            facingRight = true;

            if (this.game.isRightTurn) {
                setAimDefaults(false, playerSide);
            } else {
                setAimDefaults(true, playerSide);
            }
        }

        // Each point of stats[3] adds 20 to speed; stats[3] of 5 gives 300 + 100 = 400.
        speed += stats[3] * 20;
        // The fixed-point copies must match column and depth, because update derives those back
        // from them.
        xFixed = column * 100;
        yFixed = depth * 100;
        this.name = name;
    }

    final void addPoint() {
        points++;
    }

    /**
     * Contact check run from update during swing states and at the end of state 20. It returns at
     * once when ball.side is 1 for the player or 2 for the computer. Otherwise, with the ball near
     * this depth and low, it starts state 20, projects the ball's x at this depth, and calls
     * ball.hit if that x is within 18 columns.
     */
    final void tryIntercept() {
        if (game.isPlayer(this) && game.ball.side == 1 || !this.game.isPlayer(this) && game.ball.side == 2) {
            return;
        }

        // A hit is tried only when the ball is within one stepY step of this depth and lower than
        // 40.
        if (Math.abs(game.ball.posY - depth) < Math.abs(game.ball.stepY) && game.ball.posZ < 40) {
            setAnimation(20);
            // Sideways travel while the ball covers the remaining fine depth gap, using the
            // velX/velY ratio. A gap of 1000 with velX 30 and velY -100 gives |30000 / -100| =
            // 300, which is added or subtracted according to the sign of velX.
            int driftX = Math.abs(((game.ball.fineY - (depth * 100)) * game.ball.velX) / game.ball.velY);
            int ballX;

            if (game.ball.velX > 0) {
                ballX = game.ball.fineX + driftX;
            } else {
                ballX = game.ball.fineX - driftX;
            }

            // Brings the projected fixed-point x back to column units so it can be compared with
            // column.
            ballX = Match.roundDiv(ballX, 2);

            if (game.isPlayer(this)) {
                if (Math.abs(ballX - column) <= 18) {
                    // Contact height is posZ plus half a vertical step. wanderOffset is zeroed so
                    // the next random aim spread starts narrow.
                    game.ball.hit(ballX, depth, (game.ball.posZ + (game.ball.stepZ / 2)), this, aimState);
                    wanderOffset = 0;
                }
            } else {
                // The computer picks its random return aim before the reach test, so aimState
                // changes even when the ball is out of reach.
                aimRandom(false);

                if (Math.abs(ballX - column) <= 18) {
                    game.ball.hit(ballX, depth, (game.ball.posZ + (game.ball.stepZ / 2)), this, aimState);
                    wanderOffset = 0;
                }
            }
        }
    }

    final void reset() {
        points = 0;
        facingRight = true;
    }

    /**
     * Chooses the next shot. The computer idles, starts the serve, or works over two calls: the
     * first plans a target and returns, the second consumes targetPlanned and sends a shot key.
     * The player picks a swing animation from checkSide straight away.
     */
    final void decide() {
        if (!game.isPlayer(this)) {
            if (game.ball.side == 2) {
                phase = 0;
                handleCommand(0);
            } else if (game.ball.side == 0) {
                phase = 5;
                setAnimation(5);
            } else if (game.ball.isOutOfBounds(game.ball.landing)) {
                phase = 0;
                handleCommand(0);
            } else {
                int targ = game.ball.side;

                if (!targetPlanned) {
                    planTarget((byte) targ);

                    return;
                }

                targetPlanned = false;

                // When the player's depth is above -60, a randomInt(100) draw below 30 sends key
                // 56. That key clears inFront, so chooseAction uses state 16 or 18 for this shot.
                if (game.player.depth > -60) {
                    if (game.canvas.randomInt(100) < 30) {
                        targ = 56;
                    } else {
                        targ = 55;
                    }
                } else {
                    targ = 55;
                }

                handleCommand(targ);
            }
        } else {
            phase = 0;
            game.canvas.resetInput();
            // A result of 1 leads to state 9 or 16, 0 to state 6 with inFront restored, and -1 to
            // state 17 or 18. The value 3 matches no case.
            int temp = checkSide();

            switch (temp) {
                default:
                    break;

                case 1:
                    if (inFront) {
                        setAnimation(9);
                    } else {
                        setAnimation(16);
                    }

                    return;

                case 0:
                    inFront = true;
                    setAnimation(6);

                    return;

                case -1:
                    if (inFront) {
                        setAnimation(17);
                    } else {
                        setAnimation(18);
                    }

                    return;
            }

            return;
        }
    }

    /**
     * Random aim for the computer. A return gets a sideways offset of random sign, bounded by
     * wanderOffset * stats[4] / 2 and clamped to ±45, with [1] fixed at -104. A serve randomises
     * both parts and servePower, taking the sideways sign from facingRight.
     */
    final void aimRandom(boolean serve) {
        int rnd = 0;

        if (!serve) {
            rnd = game.canvas.randomInt(2);

            if (rnd == 0) {
                // With wanderOffset 6 and stats[4] 5, the bound passed to randomInt is 6 * 5 / 2 =
                // 15.
                aimState[0] = 0 - game.canvas.randomInt((wanderOffset * stats[4]) / 2);

                if (aimState[0] < -45) {
                    aimState[0] = -45;
                }
            } else {
                aimState[0] = 0 + game.canvas.randomInt((wanderOffset * stats[4]) / 2);

                if (aimState[0] > 45) {
                    aimState[0] = 45;
                }
            }

            aimState[1] = -104;
        } else {

            if (facingRight) {
                aimState[0] = 0 + game.canvas.randomInt(45);
                aimState[1] = -60 + game.canvas.randomInt(30);
            } else {
                aimState[0] = 0 - game.canvas.randomInt(45);
                aimState[1] = -60 + game.canvas.randomInt(30);
            }

            // The first serve (serveCount 0) uses 7 + randomInt(4); later ones use 5 +
            // randomInt(6).
            if (serveCount == 0) {
                servePower = 7 + game.canvas.randomInt(4);
            } else {
                servePower = 5 + game.canvas.randomInt(6);
            }
        }
    }

    /**
     * Maps checkSide the same way as decide's player branch, but sets phase 19, which updateMove
     * ignores, so the racer stands still for the swing. The parameter shadows the field, and the
     * state-6 case leaves inFront unchanged.
     */
    final void chooseAction(boolean inFront) {
        switch (checkSide()) {
            case -1:
                phase = 19;

                if (inFront) {
                    setAnimation(17);
                } else {
                    setAnimation(18);
                }

                return;

            case 0:
                phase = 19;
                setAnimation(6);

                return;

            case 1:
                phase = 19;

                if (inFront) {
                    setAnimation(9);
                } else {
                    setAnimation(16);
                }

                return;

        }
    }

    /**
     * Sets target and phase 15 according to the given side. Side 2 moves the computer toward the
     * centre; for the player it runs the side 1 prediction instead. Side 1 predicts where the ball
     * can be played and sets targetPlanned. Side 0 walks the computer to a spot at depth 114.
     */
    final void planTarget(byte side) {
        int endX = 0;
        int endY = 0;
        int temp = 0;

        switch (side) {
            case 2:
                if (!game.isPlayer(this)) {
                    // Within 20 columns of the centre the computer stays put. Otherwise it picks a
                    // random x near 0 at its current depth.
                    if (Math.abs(column) <= 20) {
                        return;
                    } else {
                        temp = game.canvas.randomInt(2);

                        if (temp == 0) {
                            target[0] = (0 - game.canvas.randomInt(20));
                        } else {
                            target[0] = game.canvas.randomInt(20);
                        }

                        target[1] = depth;

                        // Moves shorter than speed/100 columns are skipped; at speed 300 that is
                        // 3.
                        if (Math.abs(target[0] - column) < (speed / 100)) {
                            return;
                        }

                        phase = 15;
                    }
                } else {
                    // The player handles side 2 as a prediction, the same as side 1.
                    planTarget((byte) 1);
                }

                return;

            // Predict where the ball can be reached
            case 1:
                // Steps until gravity uses up stepZ, then the height at that point. A height
                // above 27 goes through the bounce simulation; lower shots are aimed from the
                // landing spot instead.
                int stepsToTop = Math.abs(game.ball.stepZ / Ball.gravity);
                // With stepZ 12 and gravity -2, for example, stepsToTop is 6 and topZ = posZ + 72
                // - 36. A ball at posZ 10 reaches 46 and takes the simulation branch.
                int topZ = game.ball.posZ + (game.ball.stepZ * stepsToTop) + ((Ball.gravity * stepsToTop * stepsToTop) / 2);

                {
                    int steps;
                    int velZ = game.ball.velZ;

                    int heightZ;
                    int val;

                    if (Math.abs(topZ) > 27) {
                        steps = 0;
                        heightZ = game.ball.fineZ;

                        // Step the bounce simulation until the ball comes down low enough
                        do {
                            // Gravity is scaled by 100 so it applies in the same units as fineZ
                            // and velZ.
                            velZ += Ball.gravity * 100;
                            heightZ += velZ;

                            // Stops once the ball is falling and within one velZ step of fine
                            // height 3000. The step count then gives the travel used for endX and
                            // endY.
                            if ((heightZ - 3000) < Math.abs(velZ)) {
                                if (velZ <= 0) {
                                    break;
                                }
                            }

                            // Bounce: the vertical speed is reversed and two thirds of it kept, so
                            // -30 becomes 20.
                            if (heightZ <= 0) {
                                heightZ = 0;
                                val = -1 * velZ;
                                velZ = (val * 2) / 3;
                            }

                            steps++;
                        } while (true);

                        // The simulated steps of travel are added to the fixed-point position
                        // before it is scaled back to the units of column and depth.
                        int roundVal = game.ball.fineY + (game.ball.velY * steps);
                        endY = Match.roundDiv(roundVal, 2);
                        roundVal = game.ball.fineX + (game.ball.velX * steps);
                        endX = Match.roundDiv(roundVal, 2);
                    } else {
                        // Low shots: before the first bounce, aim one velocity step past the
                        // landing spot; after it, one step on from the current fine position.
                        if (game.ball.bounces < 1) {
                            endX = game.ball.landing[0] + Match.roundDiv(game.ball.velX, 2);
                            endY = game.ball.landing[1] + Match.roundDiv(game.ball.velY, 2);
                        } else {
                            int fine = game.ball.fineX + game.ball.velX;
                            endX = Match.roundDiv(fine, 2);
                            fine = game.ball.fineY + game.ball.velY;
                            endY = Match.roundDiv(fine, 2);
                        }

                        // The target is pulled 8 columns toward the racer's own column, so it
                        // stops beside the ball's line rather than on it.
                        if (endX <= column) {
                            endX += 8;
                        } else {
                            endX -= 8;
                        }
                    }
                }

                target[0] = endX;
                target[1] = endY;
                // targetPlanned marks that a shot target was planned; decide() consumes it once and
                // picks key 55 or 56 instead of forwarding the ball side.
                targetPlanned = true;
                phase = 15;

                return;

            case 0:
                // Only the computer, and only while game.isRightTurn is false, walks here. Its x
                // side comes from facingRight. The case then falls through to default and returns.
                if (!game.isPlayer(this) && !game.isRightTurn) {
                    if (facingRight) {
                        target[0] = -10 - game.canvas.randomInt(25);
                    } else {
                        target[0] = 10 + game.canvas.randomInt(25);
                    }

                    target[1] = 114;

                    phase = 15;
                }

            default:
                return;
        }
    }

    /**
     * Computer movement; the player also uses it while phase is 15. Phase 0 pins target to the
     * current spot and replans after a wait. Phase 15 steps one axis per call through
     * handleCommand, x before depth, and snaps to target once both axes are within tolerance.
     */
    final void updateMove() {
        int amount = 0;
        int temp = 0;

        switch (phase) {
            // Waiting
            case 0:
                target = new int[] {column, depth};

                if (game.ball.serving) {
                    planTarget(game.ball.side);
                    wanderOffset = 0;

                    return;
                }

                // stats[4] of 5 gives 10, so planning happens on the 11th waiting call after a
                // reset; a higher stats[4] replans sooner.
                int waitTicks = 15 - stats[4];
                wanderOffset++;

                if (wanderOffset > waitTicks) {
                    planTarget(game.ball.side);
                    wanderOffset = 0;
                }

                return;

            // Moving
            case 15:
                // When the ball is fewer than two stepY steps from this depth, stop walking and
                // pick a shot. A zero stepY skips this check.
                amount = Math.abs((depth - game.ball.posY));

                if (game.ball.stepY != 0) {
                    temp = amount / Math.abs(game.ball.stepY);

                    if (temp < 2) {
                        decide();

                        return;
                    }
                }

                // Per-axis tolerance: a target closer than this is reached by the snap below
                // rather than by walking.
                amount = Match.roundDiv(speed, 2);

                if ((target[0] - column) >= amount) {
                    // For a side-0 ball the racer sidesteps in the ready poses (states 10 to 12)
                    // instead of walking. The state tests avoid restarting an animation that is
                    // already playing.
                    if (game.ball.side == 0) {
                        if (state != 12) {
                            setAnimation(10);
                        }
                    } else {
                        if (state != 2) {
                            setAnimation(0);
                        }
                    }

                    handleCommand(-4);

                    return;
                }

                if ((target[0] - column) <= (-amount)) {
                    if (game.ball.side == 0) {
                        if (state != 11) {
                            setAnimation(10);
                        }
                    } else {
                        if (state != 1) {
                            setAnimation(0);
                        }
                    }

                    handleCommand(-3);

                    return;
                }

                if ((target[1] - depth) > amount) {
                    if (state != 3) {
                        setAnimation(0);
                    }

                    handleCommand(-1);

                    return;
                }

                if ((target[1] - depth) < (-amount)) {
                    if (state != 4) {
                        setAnimation(0);
                    }

                    handleCommand(-2);

                    return;
                }

                // Within tolerance on both axes: snap exactly to target, keep xFixed and yFixed in
                // step, then hand over to decide.
                column = target[0];
                xFixed = column * 100;
                depth = target[1];
                yFixed = depth * 100;
                setAnimation(0);
                decide();

                return;

            default:
                return;
        }
    }

    /**
     * Turns a key code, or a negative move code from updateMove, into a state change or an aim
     * nudge, depending on the current state. It does nothing unless game.packedField(0, 0, false)
     * is 4.
     */
    final void handleCommand(int command) {
        if (game.packedField(0, 0, false) != 4) {
            return;
        }

        // 49 to 56 are the Canvas.KEY_NUM1 to KEY_NUM8 key codes. The negative commands also come
        // from updateMove.
        switch (command) {
            case 49:
            case -3:

                // move left
                if (state == 0 || state == 2 || state == 3 || state == 4) {
                    setAnimation(1);

                    break;
                }

                if (state == 10) {
                    setAnimation(11);

                    break;
                }

                if (state == 17 || state == 18 || state == 16 || state == 9 || state == 6) {
                    nudgeAim((byte) 0, false);

                    return;
                }

                if (state == 5) {
                    nudgeAim((byte) (0), true);

                    return;
                }

                // Any other state changes only when its animation is at frame 0.
                if (animFrame != 0) {
                    return;
                }

                if (state == 12 || state == 11) {
                    setAnimation(11);

                    return;
                }

                if (state != 14) {
                    setAnimation(1);

                    return;
                }

                return;

            case 51:
            case -4:

                // move right
                if (state == 0 || state == 1 || state == 3 || state == 4) {
                    setAnimation(2);

                    break;
                }

                if (state == 9 || state == 16 || state == 17 || state == 18 || state == 6) {
                    nudgeAim((byte) 1, false);

                    return;
                }

                if (state == 10) {
                    setAnimation(12);

                    return;
                }

                if (state == 5) {
                    nudgeAim((byte) (1), true);

                    return;
                }

                if (animFrame != 0) {
                    return;
                }

                if (state == 12 || state == 11) {
                    setAnimation(12);

                    return;
                }

                if (state != 14) {
                    setAnimation(2);

                    return;
                }

                return;

            // Up and down never leave the ready states 10 to 12 or the gauge state 14.
            case -1:
            case 50:
                // up
                if (state == 0 || state == 1 || state == 2 || state == 4) {
                    setAnimation(3);
                } else {
                    if (state == 9 || state == 16 || state == 17 || state == 18 || state == 6) {
                        nudgeAim((byte) (2), false);

                        return;
                    }

                    if (state == 5) {
                        nudgeAim((byte) (2), true);

                        return;
                    }

                    if (state == 12 || state == 11 || state == 10) {
                        return;
                    }

                    if (state == 14) {
                        return;
                    }

                    if (animFrame != 0) {
                        return;
                    }

                    setAnimation(3);
                }

                return;

            case -2:
            case 53:

                // down
                if (state == 0 || state == 1 || state == 2 || state == 3) {
                    setAnimation(4);
                } else {
                    if (state == 9 || state == 16 || state == 17 || state == 18 || state == 6) {
                        nudgeAim((byte) (3), false);

                        return;
                    }

                    if (state == 5) {
                        nudgeAim((byte) (3), true);

                        return;
                    }

                    if (state == 12 || state == 11 || state == 10) {
                        return;
                    }

                    if (state == 14) {
                        return;
                    }

                    if (animFrame != 0) {
                        return;
                    }

                    setAnimation(4);
                }

                return;

            // No key
            case 0:
                // With no key, walking stops at once, while a ready-step returns to the ready pose
                // only after its last frame.
                switch (state) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        setAnimation(0);

                        break;

                    case 12:
                    case 11:

                        if (animFrame >= (frameCount() - 1)) {
                            setAnimation(10);
                        }

                        return;

                    default:
                        break;
                }

                return;

            case 52:
                if (state == 9 || state == 16 || state == 17 || state == 18 || state == 6) {
                    nudgeAim((byte) (4), false);

                    return;
                }

                if (state == 5) {
                    nudgeAim((byte) (4), true);

                    return;
                }

                return;
            case 54:

                if (state == 9 || state == 16 || state == 17 || state == 18 || state == 6) {
                    nudgeAim((byte) (5), false);

                    return;
                }

                if (state == 5) {
                    nudgeAim((byte) (5), true);

                    return;
                }

                return;

            // 56 clears inFront and falls through to 55, so this shot uses the alternate swing
            // states 16 or 18.
            case 56:
                inFront = false;
            case 55:
                if (game.isPlayer(this)) {
                    if (state == 0 || state == 1 || state == 2 || state == 3 || state == 4) {
                        // In walking states, side 2 with a positive options[0] is
                        // re-dispatched as a command; otherwise decide() picks the shot animation.
                        if ((game.ball.side == 2) && (game.options[0] > 0)) {
                            planTarget(game.ball.side);
                        } else {
                            decide();
                        }
                    } else {
                        // Player serve sequence: a ready state starts the gauge (14), state 14
                        // commits to the serve (5), and a held swing state starts the
                        // follow-through (20).
                        if (state == 10 || state == 11 || state == 12) {
                            setAnimation(14);

                            return;
                        }

                        if (state == 14) {
                            setAnimation(5);

                            return;
                        }

                        if (state == 18 || state == 17 || state == 16 || state == 9 || state == 6) {
                            setAnimation(20);

                            return;
                        }

                        if (animFrame != 0) {
                            return;
                        }

                        chooseAction(inFront);
                    }
                } else {
                    // The computer goes straight to chooseAction without any state checks.
                    chooseAction(inFront);
                }

                return;

            default:
                return;
        }
    }

    /**
     * Redraws this racer and, depending on depth order, the ball. The backdrop is first repainted
     * over prevBounds after unionBounds is given the old and new rectangles, and the new rectangle
     * is saved for the next call. Each racer draws the ball only on its own half: the player while
     * posY is negative, the computer while it is zero or more.
     */
    final void draw(Graphics g) {
        short[] bounds = new short[4];
        game.canvas.computeVectorBounds(screenX, screenY, animations, animFrame, bounds);
        Match.unionBounds(prevBounds, bounds);
        game.paintBackdrop(g, prevBounds);

        if (game.isPlayer(this)) {
            if (game.offsets[1] < 0) {
                game.paintCursor(g);
            }

            // A ball with posY greater than depth is drawn before the sprite, and one with smaller
            // posY after it, so the two overlap in depth order.
            if (game.ball.posY > depth && game.ball.posY < 0) {
                game.ball.draw(g);
            }
        } else if (game.ball.posY > depth) {
            game.ball.draw(g);
        }

        game.canvas.drawVectorSprite(g, animations, screenX, screenY, animFrame, -1);

        if (!game.isPlayer(this) && game.ball.posY < depth && game.ball.posY >= 0) {
            game.ball.draw(g);
        } else if ((game.isPlayer(this) && game.ball.posY < depth)) {
            game.ball.draw(g);
        }

        if (state == 14) {
            drawGauge(g);
        } else if (eraseGauge) {
            short[] textBounds = new short[4];
            game.canvas.computeVectorBounds(screenX, screenY, game.gaugeSprites, 9, textBounds);
            game.paintBackdrop(g, textBounds);

            eraseGauge = false;
            gaugeFrame = 0;
        }

        prevBounds = bounds;
    }

    /**
     * Draws the serve gauge at the racer and advances its level. Within 15 pixels of the right
     * screen edge the last gauge sprite sets the box, elsewhere the second-last. Frames 0 to count
     * minus 3 are the levels, swept up and down.
     */
    final void drawGauge(Graphics g) {
        short[] bounds = new short[4];

        if (screenX > (GameCanvas.screenWidth - 15)) {
            game.canvas.computeVectorBounds(screenX, screenY, game.gaugeSprites,
                    GameCanvas.getSpriteCount(game.gaugeSprites) - 1, bounds);
        } else {
            game.canvas.computeVectorBounds(screenX, screenY, game.gaugeSprites,
                    GameCanvas.getSpriteCount(game.gaugeSprites) - 2, bounds);
        }

        g.setColor(0xdbdbdb);
        g.fillRect(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
        g.setColor(0);
        g.fillRect(bounds[0] + 1, bounds[1] + 1, bounds[2] - bounds[0] - 2, bounds[3] - bounds[1] - 2);
        game.canvas.drawVectorSprite(g, game.gaugeSprites, bounds[0], bounds[3], gaugeFrame, -1);
        // servePower takes the shown level, one-based, before the gauge steps.
        servePower = gaugeFrame + 1;

        if (gaugeRising) {
            gaugeFrame++;
        } else {
            gaugeFrame--;
        }

        // With 12 gauge sprites the levels run 0 to 9. At 9 the frame steps to 10, is clamped back
        // to 9 and turns, so each end level is shown for two draws in a row and servePower ranges
        // over 1 to 10.
        if (gaugeFrame > (GameCanvas.getSpriteCount(game.gaugeSprites) - 3)) {
            gaugeFrame = (byte) ((GameCanvas.getSpriteCount(game.gaugeSprites) - 3));
            gaugeRising = false;
        } else if (gaugeFrame < 0) {
            gaugeRising = true;
            gaugeFrame = 0;
        }
    }

    /**
     * Predicts the ball at this racer's depth and returns the swing side. It returns 0 when the
     * ball will be above 25, except for a side-0 ball. Otherwise it returns ±1 by comparing passX
     * with column, with the signs mirrored for the computer.
     */
    final byte checkSide() {
        int temp = 0;
        int passX = 0;
        temp = Math.abs(depth - game.ball.posY);

        int temp1 = 0;

        int velZ = game.ball.stepY;

        // A zero stepY would divide by zero below. 3 is returned instead, which no caller's
        // switch handles, so no shot animation is chosen.
        if (velZ == 0) {
            return 3;
        }

        velZ = game.ball.stepZ;
        int passZ = game.ball.posZ;
        // Steps until the ball reaches this racer's depth, computed scaled by 100 and then
        // truncated. A gap of 200 with stepY 30 gives 666, so 6 steps.
        passX = ((temp * 100) / game.ball.stepY);
        temp1 = Math.abs(passX);
        temp = temp1 / 100;
        passX = game.ball.posX + (game.ball.stepX * temp);

        // Steps the height forward with the same gravity and two-thirds bounce as planTarget, but
        // in whole units.
        while (temp > 0) {
            velZ += Ball.gravity;
            passZ += velZ;

            if (passZ <= 0) {
                velZ *= -1;
                velZ = (velZ * 2) / 3;
                passZ = 0;
            }

            temp--;
        }

        if (passZ <= 25 || game.ball.side == 0) {
            if (!game.isPlayer(this)) {
                if (passX < column) {
                    temp = 1;
                } else {
                    temp = -1;
                }
            } else {
                if (passX < column) {
                    temp = -1;
                } else {
                    temp = 1;
                }
            }
        } else {
            temp = 0;
        }

        return (byte) temp;
    }

    /**
     * Frames in the current animation; callers treat frameCount() - 1 as the last valid animFrame.
     */
    final int frameCount() {
        return ((int[]) animations.elementAt(1)).length;
    }

    // aim nudge
    final void nudgeAim(byte dir, boolean serve) {
        int step = 0;
        short[] limits;
        // Each nudge moves 10 units. limits holds {min x, max y, max x, min y}. Player aims stay
        // between 30 and 114 in y (60 when serving); computer aims stay between -114 (serve -60)
        // and 0.
        step = 10;

        if (game.isPlayer(this)) {
            if (serve) {
                if (facingRight) {
                    limits = new short[] {-45, 60, 0, 30};
                } else {
                    limits = new short[] {0, 60, 45, 30};
                }
            } else {
                limits = new short[] {-45, 114, 45, 30};
            }
        } else if (serve) {
            if (facingRight) {
                limits = new short[] {-45, 0, 0, -60};
            } else {
                limits = new short[] {0, 0, 45, -60};
            }
        } else {
            limits = new short[] {-45, 0, 45, -114};
        }

        // 0 left, 1 right, 2 raises [1], 3 lowers it, 4 left and down, 5 right and down. A player
        // return aim of {-40, 114} nudged with 4 becomes {-50, 104}, clamped to {-45, 104}.
        switch (dir) {
            // Left
            case 0:
                aimState[0] -= step;

                if (aimState[0] < limits[0]) {
                    aimState[0] = limits[0];
                }

                return;

            // Right
            case 1:
                aimState[0] += step;

                if (aimState[0] > limits[2]) {
                    aimState[0] = limits[2];
                }

                return;

            case 2:
                aimState[1] += step;

                if (aimState[1] > limits[1]) {
                    aimState[1] = limits[1];
                }

                return;

            case 3:
                aimState[1] -= step;

                if (aimState[1] < limits[3]) {
                    aimState[1] = limits[3];
                }

                return;

            case 4:
                aimState[0] -= step;
                aimState[1] -= step;

                if (aimState[0] < limits[0]) {
                    aimState[0] = limits[0];
                }

                if (aimState[1] < limits[3]) {
                    aimState[1] = limits[3];
                }

                return;

            case 5:
                aimState[0] += step;
                aimState[1] -= step;

                if (aimState[0] > limits[2]) {
                    aimState[0] = limits[2];
                }

                if (aimState[1] < limits[3]) {
                    aimState[1] = limits[3];
                }

                return;

            default:
                return;
        }
    }

    /**
     * serve selects the 27 and 60 pair, with the x sign from facingRight and the y sign from playerSide.
     * Otherwise x is 0 and y is 114 or -114.
     */
    final void setAimDefaults(boolean serve, boolean playerSide) {
        if (serve) {
            if (playerSide) {
                if (facingRight) {
                    aimState[0] = -27;
                    aimState[1] = 60;
                } else {
                    aimState[0] = 27;
                    aimState[1] = 60;
                }
            } else {
                if (facingRight) {
                    aimState[0] = -27;
                    aimState[1] = (-60);
                } else {
                    aimState[0] = 27;
                    aimState[1] = (-60);
                }
            }
        } else {
            if (playerSide) {
                aimState[0] = 0;
                aimState[1] = 114;
            } else {
                aimState[0] = 0;
                aimState[1] = (-114);
            }
        }
    }

    /**
     * Per-tick step: input or computer movement first, then the state's animation and movement,
     * then column, depth and screen position are derived. With live false the computer is held
     * idle and no contact checks run.
     */
    final void update(int key, boolean live) {
        tick++;

        if (tick > 10) {
            tick = 0;
        }

        if (!game.isPlayer(this)) {
            if (live) {
                updateMove();
            } else {
                phase = 0;
                setAnimation(0);
            }

        } else {
            if (phase == 15) {
                updateMove();
            } else {
                handleCommand(key);
            }
        }

        switch (state) {
            // Idle standing
            case 0:
                // Idle frames advance only on every fourth tick.
                if ((tick % 4) == 0) {
                    animFrame++;

                    if (animFrame > (frameCount() - 1)) {
                        animFrame = 0;
                    }
                }

                break;

            // Move left
            case 1:
                animFrame++;

                if (animFrame > (frameCount() - 1)) {
                    animFrame = 0;
                }

                // At speed 300 this moves 150 fixed units per tick, kept within ±11050.
                xFixed -= speed / 2;

                if (xFixed < -11050) {
                    xFixed = -11050;
                }

                break;

            // Move right
            case 2:
                animFrame++;

                if (animFrame > (frameCount() - 1)) {
                    animFrame = 0;
                }

                xFixed += (speed / 2);

                if (xFixed > 11050) {
                    xFixed = 11050;
                }

                break;
            case 3:
                if ((tick % 2) == 0) {
                    animFrame++;

                    if (animFrame > (frameCount() - 1)) {
                        animFrame = 0;
                    }

                    // At speed 300 a depth walk moves 600 on even ticks only. The clamps keep each
                    // racer on its own half.
                    yFixed += speed * 2;

                    if (game.isPlayer(this)) {
                        if (yFixed > -2290) {
                            yFixed = -2290;
                        }
                    } else if (yFixed > 15000) {
                        yFixed = 15000;
                    }
                }

                break;
            case 4:
                if ((tick % 2) == 0) {
                    animFrame++;

                    if (animFrame > (frameCount() - 1)) {
                        animFrame = 0;
                    }

                    yFixed -= speed * 2;

                    if (game.isPlayer(this)) {
                        if (yFixed < -15000) {
                            yFixed = -15000;
                        }
                    } else if (yFixed < 2290) {
                        yFixed = 2290;
                    }
                }

                break;
            case 5:
                {
                    if ((tick % 2) != 0) {
                        break;
                    }

                    animFrame++;

                    if (animFrame > (frameCount() - 1)) {
                        animFrame = 0;
                        setAnimation(0);
                        phase = 0;
                    } else {
                        // Breaks unless animFrame is 6, whichever side serves, so the serve is
                        // launched once, at frame 6.
                        if (!((animFrame == 6) && game.isPlayer(this)) && (!((animFrame == 6) && !game.isPlayer(this))))
                            break;

                        eraseGauge = true;

                        if (!game.isPlayer(this)) {
                            aimRandom(true);
                        }

                        // Launch height 23. The aim then falls back to the return defaults for the
                        // rally.
                        game.ball.launchServe(column, depth, 23, this, aimState);
                        setAimDefaults(false, game.isPlayer(this));
                    }
                }

                break;
            case 10:
                animFrame++;

                if (animFrame > (frameCount() - 1)) {
                    animFrame = 0;
                }

                break;

            case 16:
            case 17:
            case 18:
            case 6:
            case 9:
                {
                    // Held swing: each tick grows wanderOffset, checks contact when live, and pins
                    // animFrame at 1.
                    wanderOffset++;
                    if (live) {
                        tryIntercept();
                    }
                    animFrame++;

                    if (animFrame > 1) {
                        animFrame = 1;
                    }

                    break;
                }

            case 11:
                animFrame++;

                if (animFrame > (frameCount() - 1)) {
                    animFrame = 0;
                }

                xFixed -= speed / 2;

                // Ready-steps are clamped to a band: 1000 to 4000 for the player facing right,
                // -4000 to -1000 when facing left, and the reverse for the computer.
                if (game.isPlayer(this)) {
                    if (facingRight) {
                        if (xFixed < 1000) {
                            xFixed = 1000;
                        }
                    } else {
                        if (xFixed < -4000) {
                            xFixed = -4000;
                        }
                    }
                } else if (facingRight) {
                    if (xFixed < -4000) {
                        xFixed = -4000;
                    }
                } else {
                    if (xFixed < 1000) {
                        xFixed = 1000;
                    }
                }

                break;
            case 12:
                animFrame++;

                if (animFrame > (frameCount() - 1)) {
                    animFrame = 0;
                }

                xFixed += (speed / 2);

                if (game.isPlayer(this)) {
                    if (facingRight) {
                        if (xFixed > 4000) {
                            xFixed = 4000;
                        }
                    } else if (xFixed > -1000) {
                        xFixed = -1000;
                    }
                } else if (facingRight) {
                    if (xFixed > -1000) {
                        xFixed = -1000;
                    }
                } else {
                    if (xFixed > 4000) {
                        xFixed = 4000;
                    }
                }

                break;
            case 20:
                animFrame++;

                if (animFrame > (frameCount() - 1)) {
                    // At the end of the follow-through, a last contact check is made before
                    // returning to idle and phase 0.
                    if (live) {
                        tryIntercept();
                    }
                    animFrame = 0;
                    phase = 0;
                    setAnimation(0);
                }

                break;

            default:
                break;
        }

        column = Match.roundDiv(xFixed, 2);
        depth = Match.roundDiv(yFixed, 2);

        // Projected offsets are placed around the screen centre. Projected y is subtracted, so a
        // larger value draws higher, from a base 2 pixels below the centre.
        int[] temp = Ball.projectToScreen(column, depth, heading);
        screenX = (GameCanvas.screenWidth / 2) + temp[0];
        screenY = ((GameCanvas.screenHeight / 2) + 2) - temp[1];
    }

    /**
     * Sets up the next serve. The calling racer takes the ready pose at depth -119 (player) or 124
     * (computer), the other racer idles at the mirrored spot, and this racer's facingRight flips.
     * Both racers' fixed-point positions are rewritten to match.
     */
    final void swapSide() {
        if (serveCount >= 2) {
            serveCount = 0;
        }

        game.playerHits = 0;
        facingRight = !facingRight;

        // counts[0] rises only when the player serves with serveCount 0.
        if (game.isPlayer(this)) {
            if (serveCount == 0) {
                game.counts[0]++;
            }

            if (facingRight) {
                column = 27;
                game.opponent.column = (-27);
                game.opponent.depth = 124;
            } else {
                column = (-27);
                game.opponent.column = 27;
                game.opponent.depth = 124;
            }

            depth = -119;
            heading = 0;
            inFront = true;
            setAnimation(10);
            phase = 0;
            game.opponent.setAnimation(0);
            game.opponent.phase = 0;
            game.opponent.setAimDefaults(false, false);
            game.opponent.inFront = true;
            game.opponent.xFixed = game.opponent.column * 100;
            game.opponent.yFixed = game.opponent.depth * 100;
        } else {
            if (facingRight) {
                column = (-27);
                game.player.column = 27;
                game.player.depth = (-119);
            } else {
                column = 27;
                game.player.column = (-27);
                game.player.depth = (-119);
            }

            depth = 124;

            setAnimation(10);
            phase = 0;
            inFront = true;
            // Only the computer-serve branch resets ball.side to 0.
            game.ball.side = 0;
            game.player.setAnimation(0);
            game.player.phase = 0;
            game.player.setAimDefaults(false, true);
            game.player.inFront = true;
            game.player.xFixed = game.player.column * 100;
            game.player.yFixed = game.player.depth * 100;
        }

        xFixed = column * 100;
        yFixed = depth * 100;
        setAimDefaults(true, game.isPlayer(this));
    }

    /**
     * Resets tick and animFrame, stores mode as state, and loads this side's animation vector for
     * it. Modes without a case, such as 14 and 20, keep the current vector, and 14 also clears
     * input. Mode 10 resets the aim to serve defaults.
     */
    final void setAnimation(int mode) {
        tick = 0;
        animFrame = 0;
        state = (byte) (mode);

        switch (mode) {
            // Idle Standing
            case 0:
                if (game.isPlayer(this)) {
                    animations = game.playerIdle;
                } else {
                    animations = game.opponentIdle;
                }

                break;

            // Moving left
            case 1:
                if (game.isPlayer(this)) {
                    animations = game.playerLeft;
                } else {
                    animations = game.opponentLeft;
                }

                break;

            // Moving right
            case 2:
                if (game.isPlayer(this)) {
                    animations = game.playerRight;
                } else {
                    animations = game.opponentRight;
                }

                break;

            case 4:
            case 3:
                if (game.isPlayer(this)) {
                    animations = game.playerWalk;
                } else {
                    animations = game.opponentWalk;
                }

                break;

            case 10:
                if (game.isPlayer(this)) {
                    animations = game.playerReady;
                } else {
                    animations = game.opponentReady;
                }

                setAimDefaults(true, game.isPlayer(this));

                break;

            case 11:
            case 12:
                if (game.isPlayer(this)) {
                    animations = game.playerReadyStep;
                } else {
                    // The computer reuses its plain ready vector for ready-steps.
                    animations = game.opponentReady;
                }

                break;

            case 16:
            case 9:
                lastAction = (byte) mode;

                if (game.isPlayer(this)) {
                    animations = game.playerForehand;
                } else {
                    animations = game.opponentForehand;
                }

                break;

            case 17:
            case 18:
                lastAction = (byte) mode;

                if (game.isPlayer(this)) {
                    animations = game.playerBackhand;
                } else {
                    animations = game.opponentBackhand;
                }

                break;

            case 6:
                lastAction = (byte) mode;

                if (game.isPlayer(this)) {
                    animations = game.playerOverhead;
                } else {
                    animations = game.opponentOverhead;
                }

                break;

            case 14:
                game.canvas.resetInput();

                break;

            case 5:
                if (game.isPlayer(this)) {
                    animations = game.playerServe;
                } else {
                    animations = game.opponentServe;
                }

                break;

            default:
                break;
        }
    }

    final void removePoint() {
        points--;
    }
}
