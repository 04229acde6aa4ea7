/*
 * MIDlet lifecycle hooks that create one BattleCanvas, publish it and the MIDlet through static
 * fields, and pass start, pause and destroy on to it.
 */
import javax.microedition.midlet.MIDlet;

public class GTSMIDlet extends MIDlet{
    public static BattleCanvas game;
    public static GTSMIDlet instance;

    public GTSMIDlet() {
        instance = this;
        game = new BattleCanvas();
    }

    public final void startApp() {
        game.refreshDisplay();
    }

    public final void pauseApp() {
        game.requestRedisplay();
    }

    public final void destroyApp(boolean unconditional) {
        BattleCanvas.releaseDisplay();
        notifyDestroyed();
    }
}
