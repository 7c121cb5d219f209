/*
 * Entry point of the MIDlet: the constructor publishes itself through the static instance,
 * startApp builds the GameScreen and starts its thread, and the setDisplayable methods choose what
 * the Display shows.
 */
package Container;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

public class GameMIDlet extends MIDlet {

    public Display display = null;//Display
    public static GameScreen game = null; //GameScreen
    public static GameMIDlet instance = null;

    public GameMIDlet() {
        instance = this;
    }

    public void startApp() {
        display = Display.getDisplay(this);
        // startApp runs again when the MIDlet resumes, so each resume replaces game with a new
        // GameScreen.
        game = new GameScreen(this);
        game.startThread();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean flag) {
        game = null;
        instance = null;
    }

    public void quit() {
        notifyDestroyed();
    }

    public static GameMIDlet getInstance() {
        return instance;
    }

    public void setDisplayable(Displayable screen) {
        display.setCurrent(screen);
    }

    public void setDisplayableGame() {
        display.setCurrent(game);
    }
}
