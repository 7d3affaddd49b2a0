/*
 * Builds the GameScreen once in the constructor and makes it current in startApp; pause and
 * destroy do nothing.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MyMIDlet
        extends MIDlet {
    static MyMIDlet instance;
    GameScreen screen;
    
    public MyMIDlet() {
        instance = this;
        screen = new GameScreen(this);
        screen.init();
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(screen);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void shutdown() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        // Cleared only after notifyDestroyed, since both earlier calls go through it.
        instance = null;
    }
}
