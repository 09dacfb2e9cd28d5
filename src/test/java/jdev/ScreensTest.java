/*
 * Boots the MIDlet fresh for each test and walks the main menu to each screen, checking the canvas
 * state, fields read through Phone and the colours of chosen pixels. The menu wraps: UP from the
 * first of five rows reaches Exit, UP twice reaches About.
 */
package jdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.IntPredicate;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The MIDlet starts in the host and every main-menu item opens its screen. */
public class ScreensTest {

    Phone phone;

    @Before
    public void start() {
        // Left at the splash, not moved to the menu, so the first test can see state 0.
        phone = new Phone();
    }

    @After
    public void stop() {
        phone.close();
    }

    @Test
    public void splashIntroAndMainMenu() {
        assertEquals(0, phone.state());
        phone.toMenu();
        // five rows, the first one lit
        assertEquals(0xE0A020, Phone.pixel(115, 50));
        assertEquals(0x4060A0, Phone.pixel(115, 80));
        phone.press(Phone.DOWN);
        assertEquals(0x4060A0, Phone.pixel(115, 50));
        assertEquals(0xE0A020, Phone.pixel(115, 80));
    }

    @Test
    public void quickMatchSetupGreysTheInactiveRowAndStartsTheMatch() {
        phone.toMenu().press(Phone.FIRE);
        phone.await(103);
        // After RIGHT, DOWN, RIGHT the row at (92, 58) is grey and the match starts with mode 1
        // and target 2.
        assertEquals(0x40A040, Phone.pixel(92, 58));
        phone.press(Phone.RIGHT, Phone.DOWN, Phone.RIGHT);
        assertEquals("0x40A040 greyed", 0x787878, Phone.pixel(92, 58));
        phone.press(Phone.FIRE);
        phone.await(101);
        assertEquals(1, phone.game().mode);
        assertEquals(2, phone.game().target);
    }

    @Test
    public void careerMenuOpensTheNameFormWhichRefusesAnEmptyName() {
        phone.toMenu().press(Phone.DOWN, Phone.FIRE);
        phone.await(104);
        assertEquals(0xE0A020, Phone.pixel(115, 70));
        phone.press(Phone.UP, Phone.FIRE); // back
        phone.await(100);
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.await(104);
        // FIRE on the career screen brings up a Form. An empty name leaves it showing; a real name
        // takes the canvas to state 109 with all five values at 99.
        phone.press(Phone.FIRE);
        assertTrue(Phone.display().getCurrent() instanceof Form);
        phone.enterName("");
        assertTrue(Phone.display().getCurrent() instanceof Form);
        phone.enterName("CYK");
        phone.await(109);
        assertEquals("CYK", phone.canvas.playerName);
        assertArrayEquals(new byte[] {99, 99, 99, 99, 99}, phone.canvas.values);
    }

    @Test
    public void helpTextScrollsAndClosesToTheMenu() {
        phone.toMenu().press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.await(2);
        // Masking the low four bits of each channel lets any text shade from 0xD0D0D0 to 0xDFDFDF
        // match.
        assertTrue(screenHas(c -> (c & 0xF0F0F0) == 0xD0D0D0, 28, 28, 88, 88));
        phone.press(Phone.DOWN);
        assertEquals(1, phone.get(phone.canvas, "cursor"));
        phone.press(Phone.FIRE);
        phone.await(100);
    }

    @Test
    public void aboutShowsItsPictureAndText() {
        phone.toMenu().press(Phone.UP, Phone.UP, Phone.FIRE);
        phone.await(3);
        assertEquals(0x2A2A70, Phone.pixel(88, 74));
        assertTrue(screenHas(c -> (c & 0xF0F0F0) == 0xF0F0E0, 0, 90, 176, 100));
        phone.press(Phone.FIRE);
        phone.await(100);
    }

    @Test
    public void exitThanksTheUserAndDestroysTheMidlet() {
        // Captured first so that its replacement in the bridge, polled for up to 8 s, shows the
        // exit screen destroyed it.
        Object midlet = MIDletBridge.getCurrentMIDlet();
        phone.toMenu().press(Phone.UP, Phone.FIRE);
        phone.await(102);
        assertEquals(0x60A0E0, Phone.pixel(88, 80));
        assertTrue(screenHas(c -> c != 0xFFFFFF, 0, 115, 176, 30));
        long end = System.currentTimeMillis() + 8000;
        while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < end) {
            Phone.sleep(50);
        }
        assertTrue(MIDletBridge.getCurrentMIDlet() != midlet);
    }

    /** Whether a pixel in the rectangle matches, e.g. the colour of text drawn there. */
    static boolean screenHas(IntPredicate colour, int x, int y, int w, int h) {
        // Column by column, stopping at the first match; each check reads one pixel, so a miss
        // costs w*h reads, 7744 for the help test's 88 by 88 box.
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                if (colour.test(Phone.pixel(i, j))) {
                    return true;
                }
            }
        }
        return false;
    }
}
