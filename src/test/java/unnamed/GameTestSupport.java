/*
 * Boots a headless MicroEmulator once, then before every test resets the game's static state and
 * reloads level 0, so each test starts from the same place. Tests drive GameWorld directly: keys
 * go to the shared canvas, frames steps the loop, moveTo, add and count place or find actors in
 * GameWorld's table, and pixel reads the drawn screen back.
 */
package unnamed;

import java.util.Random;
import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Runs the real loop on level 0 inside a headless MicroEmulator, with keys sent to the canvas.
 */
public abstract class GameTestSupport {
    /**
     * Static, so the emulator and canvas are made only once per JVM and shared by every test
     * class.
     */
    static GameWorld world;

    @BeforeClass
    public static void startHost() {
        if (world == null) {
            Headless.main(new String[] {"--rms", "memory"});
            world = new GameWorld();
        }
    }

    @Before
    public void loadLevelZero() {
        // A fixed seed of 7 makes random choices repeat. Statics outlive each test, so every flag
        // is reset before the level loads.
        GameWorld.random = new Random(7);
        GameWorld.score = 0;
        GameWorld.coinCount = 0;
        GameWorld.hasDash = false;
        GameWorld.hasPush = false;
        GameWorld.hasSlide = false;
        GameWorld.hasDoubleJump = false;
        GameWorld.summonRequested = false;
        Actor.editMode = false;
        Actor.dragging = false;
        GameWorld.loadLevel(0);
        // Latching and then consuming drops any key state left by the previous test.
        GameWorld.latchInput();
        GameWorld.consumeInput();
    }

    /** randomInt answers its lowest value, or its highest. */
    static void fixRandom(final boolean lowest) {
        // Only nextInt(int) is overridden, so a bound of 10 answers 0 or 9.
        GameWorld.random = new Random(7) {
            public int nextInt(final int bound) {
                return lowest ? 0 : bound - 1;
            }
        };
    }

    static void frames(final int count) {
        for (int idx = 0; idx < count; ++idx) {
            GameWorld.frame();
        }
    }

    static void press(final int keyCode) {
        world.keyPressed(keyCode);
    }

    static void release(final int keyCode) {
        world.keyReleased(keyCode);
    }

    /** Down for one frame, then up. */
    static void tap(final int keyCode) {
        press(keyCode);
        GameWorld.frame();
        // The key is up before the next frame, so it is seen down for exactly one frame.
        release(keyCode);
    }

    static Actor player() {
        return GameWorld.playerRef;
    }

    static void moveTo(final Actor actor, final int x, final int y) {
        actor.posX = x;
        actor.posY = y;
        // The fractional positions carry 8 extra bits, so x = 400 gives xSub 102400. Setting both
        // keeps them in agreement, and updateBox rebuilds the box at the new spot.
        actor.xSub = x << 8;
        actor.ySub = y << 8;
        actor.updateBox();
    }

    /** A level record made into an actor and registered, as loadLevel does. */
    static Actor add(final int... fields) {
        final short[] record = new short[fields.length];
        for (int idx = 0; idx < fields.length; ++idx) {
            // Each value is cut to a short, so anything beyond 32767 wraps.
            record[idx] = (short) fields[idx];
        }
        final Actor actor = new Actor(record);
        GameWorld.register(actor);
        return actor;
    }

    static int count(final int type, final int anim) {
        int found = 0;
        for (int idx = 0; idx < GameWorld.actors.length; ++idx) {
            final Actor actor = GameWorld.actors[idx];
            // A negative anim matches every anim, and empty slots are skipped.
            if (actor != null && actor.type == type && (anim < 0 || actor.anim == anim)) {
                ++found;
            }
        }
        return found;
    }

    /** Runs frames until the player shows anim, at most limit; answers whether it did. */
    static boolean untilAnim(final Actor actor, final int anim, final int limit) {
        // The check runs before each frame, so an actor already in anim costs no frames.
        for (int idx = 0; idx < limit && actor.anim != anim; ++idx) {
            GameWorld.frame();
        }
        return actor.anim == anim;
    }

    static int pixel(final int x, final int y) {
        final int[] rgb = new int[1];
        GameWorld.screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off, leaving 0xRRGGBB to compare with colour constants.
        return rgb[0] & 0xFFFFFF;
    }

    static final int LEFT = Canvas.KEY_NUM4;
    static final int RIGHT = Canvas.KEY_NUM6;
    static final int UP = Canvas.KEY_NUM2;
    static final int DOWN = Canvas.KEY_NUM8;
    static final int FIRE = Canvas.KEY_NUM5;
}
