package jdev;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The device calls startApp on launch and on each resume; the canvas is built with the object, so
 * a resume shows the same canvas again.
 */
public class CatMID extends MIDlet
{
    // our canvas
    private GameCanvas screen = new GameCanvas();
    // the instance
    private static CatMID instance;

    /**
     * exitApp reaches the MIDlet through this static reference, so it works only after
     * construction and only once, since it clears the reference afterwards.
     */
    public CatMID() { CatMID.instance = this; }

    // called when our app gets closed; nothing to do here.
    public final void destroyApp(boolean unconditional) {}

    // called when the device wants to pause our app; nothing to do here.
    public final void pauseApp() {}

    // our exit function
    public static final void exitApp()
    {
        // let the environment know we are done.
	   CatMID.instance.notifyDestroyed();
	   // clean up our instance reference.
	   CatMID.instance = null;
    }

    // called when the app is started or resumed.
    public final void startApp()
    {
	   // so we don't do repeated starts..
	   if (this.screen == null) this.screen = new GameCanvas();
	   // pass the MIDlet down.
	   this.screen.midlet = CatMID.instance;
	   // get the display
	   Display display = Display.getDisplay( this );
	   // and set the canvas as the current view.
	   display.setCurrent( this.screen );
    }

}
