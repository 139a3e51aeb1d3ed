/*
 * Creates the GameWorld canvas on the first startApp only, shows it full screen and loads level 0;
 * every startApp then resumes the world's loop thread, while pauseApp and destroyApp stop it.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: the game canvas, full screen, level 0, and its thread.
 */
public final class GameMIDlet extends MIDlet {
    private GameWorld world;

    protected final void startApp() {
        if (world == null) {
            world = new GameWorld();
            world.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(world);
            GameWorld.loadLevel(0);
        }
        world.start();
    }

    protected final void pauseApp() {
        world.stop();
    }

    protected final void destroyApp(final boolean unconditional) {
        if (world != null) {
            world.stop();
        }
    }
}
