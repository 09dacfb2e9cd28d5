package jdev;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.RecordStoreManager;

/**
 * Starts the MIDlet in MicroEmulator's headless host, presses its keys through the host's display
 * and reads back the canvas's state and what it drew.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final GameCanvas canvas;

    /** A phone with an empty memory record store. */
    Phone() {
        this(null);
    }

    /** A phone that keeps the record store of an earlier one, as a restart would. */
    Phone(RecordStoreManager store) {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "jdev.CatMID"});
        if (store != null) {
            ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(store);
        }
        long end = System.currentTimeMillis() + 10000;
        while (!(display().getCurrent() instanceof GameCanvas) && System.currentTimeMillis() < end) {
            sleep(20);
        }
        canvas = (GameCanvas) display().getCurrent();
    }

    static RecordStoreManager store() {
        return MIDletBridge.getRecordStoreManager();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A short press, released before the next frame reads it. */
    void press(int key) {
        display().keyPressed(key);
        sleep(20);
        display().keyReleased(key);
        sleep(200);
    }

    void press(int... keys) {
        for (int key : keys) {
            press(key);
        }
    }

    static Field field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    Object get(Object owner, String name) {
        try {
            return field(owner, name).get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    int state() {
        return (Byte) get(canvas, "state");
    }

    int progress() {
        return (Byte) get(canvas, "progress");
    }

    Match game() {
        return (Match) get(canvas, "game");
    }

    /** Waits until the canvas is in the state with no loading overlay, or fails. */
    void await(int state) {
        long end = System.currentTimeMillis() + 20000;
        while (!(state() == state && progress() == 0)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state() + " progress " + progress() + ", wanted " + state);
            }
            sleep(20);
        }
        sleep(150);
    }

    /** Waits up to the time given for the condition, checking it every few milliseconds. */
    static boolean within(long ms, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(10);
        }
        return false;
    }

    /** Opens the pause selector of the match; its loop then waits there for keys. */
    void pause() {
        press(LEFT_SOFT);
        if (!within(5000, () -> game().inSelection)) {
            throw new AssertionError("no pause selector");
        }
    }

    /** Skips the splash and the intro to the main menu. */
    Phone toMenu() {
        press(FIRE);
        await(99);
        press(FIRE);
        await(100);
        return this;
    }

    /** The colour of a pixel on the screen the host shows. */
    static int pixel(int x, int y) {
        J2SEDeviceDisplay d = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        int[] rgb = new int[1];
        ((J2SEMutableImage) d.getDisplayImage()).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** Types a name into the name form and confirms it as the OK soft key does. */
    void enterName(String name) {
        Displayable form = display().getCurrent();
        ((TextField) ((Form) form).get(0)).setString(name);
        display().commandAction((Command) get(canvas, "okCommand"), form);
        sleep(300);
    }

    /** Ends the canvas's loop so that it stops with this test. */
    void close() {
        set(canvas, "exiting", true);
    }
}
