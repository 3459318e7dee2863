import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/*
 * The MIDlet. The first startApp hands over to SplashCanvas, which calls xConst() and then
 * xCont() after its delay; the game canvas then runs its own loop until quit or exitApp.
 */
public class TwinSpin3 extends MIDlet {

    /**
     * Set by destroyApp; GameView.paint draws nothing once it is true.
     */
    public static boolean destroyed;

    /**
     * The encoded splash image that SplashCanvas decodes.
     */
    public byte[] xBbt;

    private GameView game;

    protected void startApp() {
        if (game == null) {
            new SplashCanvas(this);
        } else {
            Display.getDisplay(this).setCurrent(game);
        }
    }

    /**
     * Builds the game canvas: settings, level data and layout.
     */
    public void xConst() {
        game = new GameView(this);
    }

    /**
     * Shows the game canvas and starts its loop.
     */
    public void xCont() {
        Display.getDisplay(this).setCurrent(game);
        game.startThread();
    }

    /**
     * Ends the game loop; run() then leaves it and calls exitApp().
     */
    public void quit() {
        game.stopThread();
    }

    public void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        destroyed = true;
    }
}
