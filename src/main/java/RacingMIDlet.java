import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The class the phone starts: shows the race canvas full screen and runs its frame loop on a
 * thread of its own until the MIDlet is destroyed.
 */
public final class RacingMIDlet extends MIDlet {
    protected void startApp() {
        if (Game.running) return;
        try {
            Game game = new Game(this);
            Display.getDisplay(this).setCurrent(game);
            Game.running = true;
            new Thread(game).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        Game.running = false;
    }
}
