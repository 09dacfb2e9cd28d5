/*
 * Drives quick matches against the computer inside the emulated phone and checks scoring, faults,
 * walls, strokes, sets and the overlays. Each test starts at the main menu and opens a match
 * through quickMatch, which fills the shared fields game and ball. Most tests then pause, so the
 * match loop waits in its pause selector while the test writes ball and racer fields and calls
 * settle, update, applyMove or refreshPlayers directly. Banners are recorded by a watcher thread
 * in banners, which samples game.event while game.animating is set, and stop ends the canvas loop
 * after every test.
 */
package jdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A quick match against the computer. Rules are driven through the match's own objects while its
 * loop waits in the pause selector, as it does when the player pauses.
 */
public class MatchTest {

    /**
     * Key codes of the 7 and 8 keys (MIDP KEY_NUM7 and KEY_NUM8): 7 is pressed to strike, 8 asks
     * for a lob.
     */
    static final int KEY_HIT = 55, KEY_LOB = 56;

    Phone phone;
    Match game;
    Ball ball;

    @Before
    public void start() {
        phone = new Phone().toMenu();
    }

    @After
    public void stop() {
        phone.close();
    }

    /** Opens the quick-match setup, presses the keys given there and starts the match. */
    void quickMatch(int... setupKeys) {
        phone.press(Phone.FIRE);
        // 103 is the setup screen the first menu row opens; 101, awaited below, is the match once
        // FIRE confirms the settings.
        phone.await(103);
        phone.press(setupKeys);
        phone.press(Phone.FIRE);
        phone.await(101);
        game = phone.game();
        // Waits for the opening banner to finish and a ball to exist, so no test reads a null ball
        // or writes fields while the banner runs.
        assertTrue(Phone.within(10000, () -> !game.animating && game.ball != null));
        ball = game.ball;
    }

    /** The banners shown while the action runs, in order. */
    java.util.List<Integer> banners(Runnable action) {
        java.util.List<Integer> shown = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Polls every 5 ms on its own thread, adding game.event while a banner is showing and only
        // when it differs from the last entry. A banner shorter than one poll may be missed, and
        // the same event twice in a row is recorded once. The list is copy-on-write because this
        // thread writes it while the test thread reads it.
        Thread watch = new Thread(() -> {
            while (true) {
                if (game.animating && (shown.isEmpty() || shown.get(shown.size() - 1) != game.event)) {
                    shown.add(game.event);
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        watch.start();
        action.run();
        // action has already run to completion on this thread; the interrupt ends the watcher's
        // sleep and it returns.
        watch.interrupt();
        return shown;
    }

    java.util.List<Integer> settle(boolean out, boolean net, boolean noBounce) {
        return banners(() -> ball.settle(out, net, noBounce));
    }

    static java.util.List<Integer> list(Integer... events) {
        return java.util.Arrays.asList(events);
    }

    void rally(int side) {
        // side is who struck last: 1 the player, 2 the computer, as the point assertions in the
        // fault and deuce tests show.
        ball.serving = false;
        ball.side = (byte) side;
    }

    void serve(int side) {
        ball.serving = true;
        ball.side = (byte) side;
    }

    @Test
    public void theComputerReturnsAndServes() {
        quickMatch();
        Racer player = game.player;
        // Plays the player's side for up to a minute: whenever the racer is in state 10 the hit
        // key is pressed twice, and the wait ends once the ball is on side 2 and not a serve.
        boolean returned = Phone.within(60000, () -> {
            if (player.state == 10) {
                phone.press(KEY_HIT, KEY_HIT);
            }
            return ball.side == 2 && !ball.serving;
        });
        assertTrue("the computer returned a serve", returned);
        phone.pause();
        // With the loop held in the selector, applyMove(1) runs directly and the turn flag must be
        // off; RIGHT_SOFT then closes the selector so the loop can produce the computer's serve
        // (side 2, serving).
        game.applyMove((byte) 1);
        assertFalse(game.isRightTurn);
        phone.press(Phone.RIGHT_SOFT);
        assertTrue("the computer served", Phone.within(20000, () -> ball.serving && ball.side == 2));
    }

    @Test
    public void pointsDeuceAdvantageAndGame() {
        quickMatch(Phone.DOWN, Phone.LEFT); // six games a set
        phone.pause();
        Racer player = game.player, opponent = game.opponent;
        serve(1);
        ball.settle(false, false, false); // an ace
        assertEquals(1, player.points);
        assertEquals(1, game.counts[4]);
        assertEquals(-1, game.event);
        assertArrayEquals(new int[] {15, 0}, game.scores);
        // Trace from 3-2 to the server: opponent point makes 3-3, event 3; player point 4-3, event
        // 4; opponent point 4-4, stored again as 3-3; opponent point 3-4, event 14.
        player.points = 3;
        opponent.points = 2;
        rally(2);
        ball.settle(false, false, false);
        assertEquals(3, game.event); // deuce
        rally(1);
        ball.settle(false, false, false);
        assertEquals(4, game.event); // advantage to the server
        rally(2);
        ball.settle(false, false, false);
        assertEquals(3, game.event); // 4-4 goes back to deuce
        assertEquals(3, player.points);
        assertEquals(3, opponent.points);
        rally(2);
        ball.settle(false, false, false);
        assertEquals(14, game.event); // advantage to the receiver: break point
        // From 3-4, three player points: 4-4 folds to 3-3, then 4-3, then the game, which adds one
        // to tally[0][0], clears both point counts and clears isRightTurn.
        rally(1);
        ball.settle(false, false, false);
        rally(1);
        ball.settle(false, false, false);
        rally(1);
        ball.settle(false, false, false);
        assertEquals(1, game.tally[0][0]);
        assertFalse(game.isRightTurn);
        assertEquals(0, player.points);
        assertEquals(0, opponent.points);
    }

    @Test
    public void faultsOutNetAndAServeStruckBeforeItBounces() {
        quickMatch();
        phone.pause();
        Racer player = game.player, opponent = game.opponent;
        // Kept to show that a first fault leaves the court side alone and a double fault flips it.
        boolean court = player.facingRight;
        serve(1);
        // settle takes out, net and struck-before-bouncing, in that order.
        assertEquals(list(9), settle(true, false, false)); // first fault, no score shown
        assertEquals(1, player.serveCount);
        assertEquals("the second serve comes from the same side", court, player.facingRight);
        assertEquals(1, game.counts[1]);
        assertEquals(0, opponent.points);
        serve(1);
        assertEquals(list(10, -1), settle(false, true, false)); // double fault
        assertEquals(1, opponent.points);
        assertEquals(!court, player.facingRight);
        assertEquals(2, game.counts[3]);
        rally(2);
        assertEquals(list(6, -1), settle(true, false, false)); // the computer's ball out
        assertEquals(1, player.points);
        rally(1);
        assertEquals(list(8, -1), settle(false, true, false)); // the player's ball in the net
        assertEquals(2, opponent.points);
        assertEquals(3, game.counts[3]);
        serve(2);
        assertEquals(list(16, -1), settle(false, false, true)); // the serve struck before it bounced
        assertEquals("the point goes to the server", 2, player.points);
    }

    @Test
    public void wallsAndTheBounceSpotOfABallTravellingTowardThePlayer() {
        quickMatch();
        phone.pause();
        // fineX of 11050 on either side lies past a wall. With no bounce the striker's opponent
        // scores; after one bounce the striker wins the point.
        rally(1);
        ball.bounces = 0;
        ball.fineX = 11050;
        ball.fineZ = 3000;
        ball.tick = 1;
        assertEquals(list(6, -1), banners(() -> ball.update(true)));
        assertEquals("an unbounced ball into the wall is out", 1, game.opponent.points);
        rally(1);
        ball.bounces = 1;
        ball.fineX = -11050;
        ball.fineZ = 3000;
        ball.tick = 1;
        ball.update(true);
        assertEquals("a ball into the wall after its bounce wins the point", 1, game.player.points);
        // One update moves fineY by velY: -5000 - 300 = -5300. fineZ 50 with velZ -500 would pass
        // below zero in this step, and bounceSpot[1] is -50, the starting fineY in whole units,
        // since fine values are hundredths (fineY = posY * 100 in ballAtPlayer).
        rally(2);
        ball.bounces = 0;
        ball.fineX = 0;
        ball.velX = 0;
        ball.fineY = -5000;
        ball.velY = -300;
        ball.fineZ = 50;
        ball.velZ = -500;
        ball.tick = 1;
        ball.update(false);
        assertEquals(-5300, ball.fineY);
        assertEquals(-50, ball.bounceSpot[1]);
    }

    /** Puts the ball in the player's reach, coming from the computer. */
    void ballAtPlayer(Racer player) {
        // Five columns right of the racer and one row deeper, 20 units up (fineZ 2000), moving
        // only along Y at velY -2000, last struck by the computer.
        rally(2);
        ball.posX = player.column + 5;
        ball.posY = player.depth + 1;
        ball.fineY = ball.posY * 100;
        ball.fineX = player.column * 100;
        ball.posZ = 20;
        ball.fineZ = 2000;
        ball.stepY = -10;
        ball.velX = 0;
        ball.velY = -2000;
        ball.velZ = 0;
    }

    @Test
    public void keyEightAsksForALobAndNoBallIsHitDuringABanner() {
        quickMatch();
        phone.pause();
        Racer player = game.player;
        ballAtPlayer(player);
        // From animation 0 the lob key switches the racer to state 16 and clears inFront.
        player.setAnimation(0);
        player.handleCommand(KEY_LOB);
        assertFalse(player.inFront);
        assertEquals(16, player.state); // the forehand stance of a lob
        // With false as first argument no stroke connects, so side stays 2, and the same holds for
        // animation 20 on its last frame. Only animation 16 with true sends the ball to side 1
        // with apex at least 60 and sets inFront and showTarget.
        game.refreshPlayers(false, 0); // as the banners move the racers
        assertEquals(2, ball.side);
        ballAtPlayer(player);
        player.setAnimation(20);
        player.animFrame = (byte) (player.frameCount() - 1);
        game.refreshPlayers(false, 0);
        assertEquals(2, ball.side);
        ballAtPlayer(player);
        player.setAnimation(16);
        game.refreshPlayers(true, 0);
        assertEquals(1, ball.side);
        assertTrue("a lob flies high", ball.apex >= 60);
        assertTrue(player.inFront);
        assertTrue(game.showTarget);
    }

    @Test
    public void gamesMakeSetsAndTheMatchEndsWithItsStatistics() {
        // With two games a set, games go 1-0, 1-1, then 2-1 closes the first set, so round becomes
        // 1 and tally[0] reads {2, 1}. The next game leaves exiting off; the one after sets it.
        quickMatch(Phone.DOWN, Phone.RIGHT); // two games a set
        phone.pause();
        game.applyMove((byte) 1);
        game.applyMove((byte) -1);
        assertEquals(0, game.round);
        game.applyMove((byte) 1);
        assertEquals(1, game.round);
        assertArrayEquals(new byte[] {2, 1}, game.tally[0]);
        game.applyMove((byte) 1);
        assertFalse(game.exiting);
        game.applyMove((byte) 1);
        assertTrue(game.exiting);
        // 106 is the statistics screen; FIRE there returns to the main menu, state 100.
        phone.press(Phone.RIGHT_SOFT);
        phone.await(106);
        phone.press(Phone.FIRE);
        phone.await(100);
    }

    @Test
    public void aServeStruckBeforeItBouncesOnMatchPointEndsTheMatch() {
        quickMatch();
        phone.pause();
        game.applyMove((byte) -1); // the computer wins the first set and serves next
        Racer player = game.player;
        // Three points to the computer while it serves. The racer is put in animation 9 before a
        // serve that has not bounced, so once RIGHT_SOFT resumes the loop the match reaches state
        // 106 with tally[1][1] at 1.
        game.opponent.points = 3;
        ballAtPlayer(player);
        serve(2);
        ball.bounces = 0;
        player.setAnimation(9);
        phone.press(Phone.RIGHT_SOFT);
        phone.await(106);
        assertEquals(1, game.tally[1][1]);
    }

    @Test
    public void scorePanelAndPauseSelectorOpenAndClose() {
        quickMatch();
        // RIGHT_SOFT during play shows the score panel, whose colour appears at (30, 110); a
        // second press hides it.
        phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.within(2000, () -> game.overlayVisible));
        assertEquals(0x102040, Phone.pixel(30, 110));
        phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.within(2000, () -> !game.overlayVisible));
        phone.pause();
        // In the selector DOWN from row 0 gives 1 and two UP presses give 2; RIGHT_SOFT leaves the
        // selector and the canvas is back in match state 101.
        phone.press(Phone.DOWN);
        assertEquals(1, game.selection);
        phone.press(Phone.UP, Phone.UP);
        assertEquals(2, game.selection);
        phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.within(2000, () -> !game.inSelection));
        assertEquals(101, phone.state());
    }
}
