/*
 * Drives a career through a scripted phone and checks the game's fields and screen pixels along
 * the way. Each test gets a fresh Phone at the main menu from start and closes it in stop, then
 * presses keys and awaits canvas states such as 104, 105 and 109. The helpers chain: career picks
 * a career-menu row, play enters a match from the hub, lose hands the computer six games, and
 * lastTournament and endSeason build on them. Tests that check saved data close the phone and open
 * a new one on Phone.store().
 */
package jdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A career from the name form through its matches and seasons, saved games and settings. */
public class CareerTest {

    Phone phone;

    @Before
    public void start() {
        phone = new Phone().toMenu();
    }

    @After
    public void stop() {
        phone.close();
    }

    Match game() {
        return phone.game();
    }

    /** Main menu, career, then new (row 0) or continue (row 1). */
    void career(int row) {
        // DOWN then FIRE takes the second main-menu row, which must lead to state 104 before the
        // row presses below.
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.await(104);
        for (int i = 0; i < row; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
    }

    /** From the career hub (105) into the match, once its opening banners are over. */
    void play() {
        phone.press(Phone.FIRE);
        phone.await(101);
        // Fails if the opening banners are still running or no player exists after 10000 ms.
        assertTrue(Phone.within(10000, () -> !game().animating && game().player != null));
    }

    /** The computer wins the match, two sets of three games; drawn then serves the game's dice. */
    void lose(Random drawn) {
        // Six games for the computer give the two sets of three that end the match, so exiting
        // must then be set.
        for (int i = 0; i < 6; i++) {
            game().applyMove((byte) -1);
        }
        assertTrue(game().exiting);
        // The dice are swapped into the canvas only now, so the draws made after the right soft
        // key use its picks.
        if (drawn != null) {
            phone.set(phone.canvas, "random", drawn);
        }
        phone.press(Phone.RIGHT_SOFT);
        phone.await(106);
    }

    @Test
    public void aNewCareerGoesFromPointsAndColourToItsMatchesAndTheNextTournament() {
        game().roundWins[0] = 3; // as left by a loaded career that won its first tournament
        career(0);
        assertTrue(Phone.display().getCurrent() instanceof Form);
        phone.enterName("ABC");
        phone.await(109);
        // A new career starts at 60 for four stats and 80 for the fifth, with 10 points to spend;
        // each RIGHT on a stat takes one point.
        assertArrayEquals(new byte[] {60, 60, 60, 60, 80}, phone.canvas.values);
        assertEquals(10, game().total);
        phone.press(Phone.RIGHT);
        assertEquals(61, phone.canvas.values[0]);
        assertEquals(9, game().total);
        phone.press(Phone.LEFT, Phone.LEFT);
        assertEquals("no point below the base", 60, phone.canvas.values[0]);
        assertEquals(10, game().total);
        // DOWN moves to the second stat and two RIGHTs raise it from 60 to 62, which the hub then
        // holds.
        phone.press(Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        phone.await(105);
        assertEquals(62, game().stats[1]);
        phone.press(Phone.RIGHT);
        play();
        assertTrue(game().resumed);
        assertEquals(3, game().target);
        // The hub's 62 shows up in the match's player as 6.
        assertEquals(6, game().player.stats[1]);
        Racer player = game().player;
        assertEquals("the chosen colour", 0xFFD900, Phone.pixel(player.screenX, player.screenY - 7));
        phone.pause();
        lose(null);
        phone.press(Phone.FIRE);
        phone.await(105);
        assertEquals(1, game().setIndex);
    }

    /** A new career's match, paused, played as the last tournament of its season. */
    void lastTournament() {
        career(0);
        phone.enterName("ABC");
        phone.await(109);
        phone.press(Phone.FIRE);
        phone.await(105);
        play();
        phone.pause();
        game().setIndex = 4;
    }

    /** A new career whose season ends with the loss of its last tournament. */
    void endSeason(int matches, Random drawn, byte... wins) {
        lastTournament();
        // With 11 seasons already counted, this season is the twelfth.
        game().matches = (byte) matches;
        System.arraycopy(wins, 0, game().roundWins, 0, wins.length);
        lose(drawn);
        assertEquals(3, game().state);
    }

    @Test
    public void aSeasonEndsWithItsResultsAndARankingOfTheOpponentsDrawn() {
        Random drawn = new Random() {
            // The first five draws return 7 to 11, so the ranking lists opponents 7 to 11 of the
            // twenty, in that order.
            int[] picks = {7, 8, 9, 10, 11};
            int next;

            public int nextInt() {
                return next < picks.length ? picks[next++] : super.nextInt();
            }
        };
        // Round wins of 3 and 2 in the first two tournaments mark them champion and runner-up.
        endSeason(0, drawn, (byte) 3, (byte) 2, (byte) 0, (byte) 1);
        assertArrayEquals(new String[] {"孙浩", "周杰", "吴刚", "郑伟", "王强"}, game().labels);
        phone.press(Phone.FIRE);
        phone.await(108);
        // Results rows sit at screen y 34 + 26 * row, and the medal box is 8 lower: 42 for row 0,
        // 68 for row 1.
        assertEquals("champion", 0xFFD700, Phone.pixel(156, 42));
        assertEquals("runner-up", 0xC0C0C0, Phone.pixel(156, 68));
        phone.press(Phone.FIRE);
        phone.await(107);
        phone.press(Phone.FIRE);
        phone.await(109);
        assertEquals(6, game().total);
        // The next season starts with 6 points and no round wins.
        assertArrayEquals(new byte[5], game().roundWins);
    }

    @Test
    public void theTwelfthSeasonEndsTheCareerAndAQuickMatchStillStarts() {
        endSeason(11, null, (byte) 3);
        phone.press(Phone.FIRE);
        phone.await(108);
        phone.press(Phone.FIRE);
        phone.await(107);
        assertNotNull(phone.get(phone.canvas, "endingLines"));
        phone.press(Phone.FIRE);
        phone.await(100);
        phone.press(Phone.FIRE);
        phone.await(103);
        phone.press(Phone.FIRE);
        phone.await(101);
        assertTrue(Phone.within(10000, () -> game().opponent != null && !game().animating));
    }

    @Test
    public void winsInTheLastTournamentOfASeasonAreSaved() {
        lastTournament();
        for (int i = 0; i < 6; i++) {
            game().applyMove((byte) 1);
        }
        // One won match in the fifth tournament is kept through the restart below.
        assertEquals(1, game().roundWins[4]);
        phone.close();
        phone = new Phone(Phone.store()).toMenu();
        career(1);
        phone.await(105);
        assertEquals(1, game().roundWins[4]);
    }

    @Test
    public void aSavedCareerAndTheSettingsSurviveARestart() {
        // With nothing saved, continue falls back to the name form.
        career(1); // continue, with nothing saved
        assertTrue(Phone.display().getCurrent() instanceof Form);
        phone.enterName("ABC");
        phone.await(109);
        phone.press(Phone.RIGHT, Phone.FIRE);
        phone.await(105);
        play();
        phone.pause();
        phone.press(Phone.DOWN, Phone.LEFT_SOFT); // options
        assertTrue(Phone.within(2000, () -> game().inMenu));
        // Two LEFT presses on the second and third option rows, together with the DOWN moves,
        // leave all three options at 0.
        phone.press(Phone.DOWN, Phone.LEFT, Phone.DOWN, Phone.LEFT, Phone.FIRE);
        assertArrayEquals(new byte[] {0, 0, 0}, game().options);
        phone.press(Phone.DOWN, Phone.LEFT_SOFT); // quit
        phone.await(100);

        phone.close();
        phone = new Phone(Phone.store()).toMenu();
        assertArrayEquals(new byte[] {0, 0, 0}, game().options);
        assertEquals("ABC", phone.canvas.playerName);
        career(1);
        phone.await(105);
        assertEquals("ABC", game().playerName);
        assertEquals(61, game().stats[0]);
        assertEquals(1000, game().level);
    }
}
