/*
 * Runs the game on a loop thread. Each frame takes in the keys queued by the event thread, ticks
 * every actor slot, handles the goal and the wipe, places the camera and renders into an offscreen
 * image that paint copies to the display. Levels come from text resources through readLines and
 * parseInts. startLevel resets the shared flags, builds the tile map and registers one actor per
 * record. Actors sit in the actors slots and, while still harmful, in the packed hazards list,
 * which register, remove and markDead keep in step. Level changes go through a timed wipe that
 * exitLevel or beginCutscene starts and finishWipe completes according to wipeStep.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * The canvas, its 50 ms loop and the world: levels, actors, input, camera and level flow. All
 * world state is static.
 */
public final class GameWorld extends Canvas implements Runnable {
    /**
     * Screen size in pixels; the offscreen image has exactly this size, and the camera centres the
     * player on half of it.
     */
    public static final int WIDTH = 240;
    public static final int HEIGHT = 320;
    /**
     * Tile edge in pixels, used both to scale the map to world pixels and as the column step in
     * /tiles.png, where tile id t starts at x = t * 24.
     */
    public static final int TILE = 24;
    /**
     * Duration of a wipe; draw closes the black bands over this time, and frame calls finishWipe
     * once it has passed.
     */
    public static final int WIPE_MS = 1000;
    /**
     * Passed to playSound, which plays note 60 + 12 = 72.
     */
    public static final int PICKUP_SOUND = 12;
    /**
     * Fixed slots. frame ticks them in index order and register fills the lowest free one, so a
     * new actor in a freed low slot ticks before older ones.
     */
    public static final Actor[] actors = new Actor[128];
    /**
     * Packed list: the first hazardCount entries are the registered actors not yet marked dead, in
     * registration order.
     */
    public static final Actor[] hazards = new Actor[128];
    public static int hazardCount;
    public static final SpriteSet[] sprites = new SpriteSet[18];
    public static Actor playerRef;
    public static Actor playerBody;
    public static Actor playerHead;
    public static Actor secondaryFocus;
    public static Actor spawnAnchor;
    public static Actor linkedActor;
    public static int cameraX;
    public static int cameraY;
    public static final short[] triggerBox = new short[4];
    public static int lockLeft;
    public static int lockRight;
    public static int lockTop;
    public static int lockBottom;
    public static int frameCounter;
    public static int stage;
    public static int enemyKind;
    public static int levelIndex;
    public static int gameMode;
    public static boolean wipeActive;
    public static long wipeStart;
    public static int wipeStep;
    public static boolean transitioning;
    public static boolean freezeAnims;
    public static boolean wipeAllowed;
    public static boolean exitLocked;
    public static boolean goalFlag;
    public static boolean moveLocked;
    public static int moveTargetX;
    public static int moveTargetY;
    public static int spawnOffsetX;
    public static int spawnOffsetY;
    public static int score;
    public static int coinCount;
    /**
     * One counter per achievementTable row, 11 with the table shown.
     */
    public static final int[] itemCounts = new int[Tuning.achievementTable.length];
    public static final int[] eventCounts = new int[1];
    public static boolean hasDash;
    public static boolean hasPush;
    public static boolean hasSlide;
    public static boolean hasDoubleJump;
    public static boolean summonRequested;
    public static boolean emitterOn = true;
    public static boolean switchArmed;
    public static boolean achievementUnlocked;
    /**
     * Indexed by projectile kind; only row 11 is filled here, the others stay null.
     */
    public static final short[][] projectileData = new short[12][];
    /**
     * Bit masks for checkProgress, one per category, so the category must be 0 or 1.
     */
    private static final int[] progress = new int[2];
    static Random random = new Random();
    /**
     * Guards keysDown and the pending masks, which the key callbacks change on the event thread
     * while latchInput reads them on the loop thread.
     */
    private static final Object keyLock = new Object();
    private static final int[] flashColors = {0, 0xFF2020, 0xFFFFFF, 0xFFE040};
    /**
     * Tile ids by row, then column. It is empty until the first level loads, so until then tileAt
     * answers 7 for every column.
     */
    private static byte[][] map = new byte[0][0];
    private static int mapWidth;
    private static int keysDown;
    /**
     * This frame's press and release edges, copied from the pending masks by latchInput and
     * cleared at the end of frame.
     */
    private static int keysFresh;
    private static int keysUp;
    /**
     * Edges gathered by the key callbacks since the last latch; several presses of one key between
     * two frames merge into one bit.
     */
    private static int pendingFresh;
    private static int pendingUp;
    private static boolean hidden;
    private static Image tileImage;
    /**
     * Offscreen frame: frame draws into it on the loop thread, and paint only copies it, so the
     * display never shows a half-drawn pass.
     */
    static Image screen;
    private static Thread thread;
    /**
     * Scratch buffer for the depth sort in draw, large enough to hold every slot.
     */
    private static final Actor[] order = new Actor[actors.length];

    static {
        // Speed in px per tick, then the hit box l, t, r, b; sprite 13 anim 9 carries the same box.
        projectileData[11] = new short[] {6, 0, -4, -64, 4, -56};
    }

    /**
     * Starts a loop only when none is registered; after stop the field is null, so a later start
     * makes a fresh thread.
     */
    public final void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Does not wait: the running loop finishes its current frame and exits at its next check of
     * thread.
     */
    public final void stop() {
        thread = null;
    }

    public final void run() {
        final Thread me = Thread.currentThread();
        // Comparing with the current thread lets an old loop exit even after stop and start in
        // quick succession have put a new thread in the field.
        while (thread == me) {
            final long begin = System.currentTimeMillis();
            frame();
            repaint();
            serviceRepaints();
            // Pads each frame to 50 ms: a 30 ms frame sleeps 20 ms, and a 70 ms frame still sleeps
            // 1 ms.
            final long rest = 50 - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (final InterruptedException err) {
                return;
            }
        }
    }

    /**
     * One frame: every actor ticks in slot order, then the goal and the wipe, the camera, the draw
     * pass, and the input edges are cleared.
     */
    static void frame() {
        // Latched first, so every actor in this frame sees the same key edges.
        latchInput();
        ++frameCounter;
        for (int idx = 0; idx < actors.length; ++idx) {
            if (actors[idx] != null) {
                actors[idx].tick();
            }
        }
        // goalFlag makes the goal call exitLevel only once; startLevel clears it for the next
        // level.
        if (Actor.goalReached && !goalFlag) {
            goalFlag = true;
            exitLevel(0);
        }
        if (wipeActive) {
            // Set again on every frame of the wipe, so anything that clears these flags during a
            // wipe is overridden until finishWipe.
            transitioning = true;
            freezeAnims = true;
            if (System.currentTimeMillis() - wipeStart >= WIPE_MS) {
                finishWipe();
            }
        }
        // Runs after the ticks, so the view follows the player's final position in this frame.
        updateCamera();
        if (screen == null) {
            screen = Image.createImage(WIDTH, HEIGHT);
        }
        draw(screen.getGraphics());
        // Edges last exactly one frame; a wasPressed call after this point sees nothing until the
        // next latch.
        keysFresh = 0;
        keysUp = 0;
    }

    /**
     * The presses and releases since the last frame become this frame's edges.
     */
    static void latchInput() {
        synchronized (keyLock) {
            keysFresh = pendingFresh;
            keysUp = pendingUp;
            pendingFresh = 0;
            pendingUp = 0;
        }
    }

    /**
     * Acts on the step the wipe was started with. Step 5 replays the current level and keeps
     * spawnOffsetX/Y. Step 6 loads the next level from scratch, wrapping with two levels from 1 to
     * (1 + 1) % 2 = 0. Step 0 moves the player to moveTargetX/Y and releases the move lock. Any
     * other step only ends the wipe.
     */
    private static void finishWipe() {
        wipeActive = false;
        transitioning = false;
        freezeAnims = false;
        if (wipeStep == 5) {
            startLevel(levelIndex);
        } else if (wipeStep == 6) {
            loadLevel((levelIndex + 1) % Tuning.levelStats.length);
        } else if (wipeStep == 0) {
            playerRef.posX = moveTargetX;
            playerRef.posY = moveTargetY;
            moveLocked = false;
            wipeAllowed = false;
        }
    }

    /**
     * The player at 120,160 on screen, clamped to the map, then to the scroll locks (0 is none).
     */
    static void updateCamera() {
        // Example: a player at 500, 300 on a map of 100 by 15 tiles gives x = 380, inside 0..2160,
        // and y = 140, which is clamped to the map's 360 - 320 = 40.
        int x = playerRef.posX - WIDTH / 2;
        int y = playerRef.posY - HEIGHT / 2;
        x = clamp(x, mapWidth * TILE - WIDTH);
        y = clamp(y, map.length * TILE - HEIGHT);
        // Locks apply after the map clamp, and right after left, so when a lock pair is narrower
        // than the screen the right and bottom locks win.
        if (lockLeft != 0 && x < lockLeft) {
            x = lockLeft;
        }
        if (lockRight != 0 && x + WIDTH > lockRight) {
            x = lockRight - WIDTH;
        }
        if (lockTop != 0 && y < lockTop) {
            y = lockTop;
        }
        if (lockBottom != 0 && y + HEIGHT > lockBottom) {
            y = lockBottom - HEIGHT;
        }
        cameraX = x;
        cameraY = y;
        // The view rectangle in world pixels as shorts l, t, r, b; values beyond 32767 wrap.
        triggerBox[0] = (short) x;
        triggerBox[1] = (short) y;
        triggerBox[2] = (short) (x + WIDTH);
        triggerBox[3] = (short) (y + HEIGHT);
    }

    /**
     * Keeps value in 0..max. When the map is smaller than the screen, max is negative and 0 is
     * returned, which pins the view at the map's top left.
     */
    private static int clamp(final int value, final int max) {
        if (value > max) {
            return max < 0 ? 0 : max;
        }
        return value < 0 ? 0 : value;
    }

    /**
     * Tiles in view, the actors by ascending depth through update() but those hidden by flags bit
     * 32, then the HUD, the flash and the wipe band.
     */
    static void draw(final Graphics g) {
        // Actors draw through this shared Graphics during update().
        Actor.graphics = g;
        g.setColor(0x203048);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        // Loaded on the first draw; a missing image ends the frame with a RuntimeException.
        if (tileImage == null) {
            try {
                tileImage = Image.createImage("/tiles.png");
            } catch (final IOException err) {
                throw new RuntimeException(err.toString());
            }
        }
        // Covers every tile the view touches, partial ones included: cameraY 10 gives rows 0 to
        // (10 + 319) / 24 = 13. Tile 0 is skipped, and this also covers the rows above the map.
        for (int row = cameraY / TILE; row <= (cameraY + HEIGHT - 1) / TILE; ++row) {
            for (int col = cameraX / TILE; col <= (cameraX + WIDTH - 1) / TILE; ++col) {
                final int tile = tileAt(col, row);
                if (tile != 0) {
                    g.drawRegion(tileImage, tile * TILE, 0, TILE, TILE, 0, col * TILE - cameraX, row * TILE - cameraY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // Insertion sort of the live slots into order. The strict > keeps actors of equal depth in
        // slot order, so depths 2, 1, 2 in slots 0..2 draw as slot 1, slot 0, slot 2.
        int count = 0;
        for (int idx = 0; idx < actors.length; ++idx) {
            final Actor actor = actors[idx];
            if (actor != null) {
                int at = count++;
                while (at > 0 && order[at - 1].depth > actor.depth) {
                    order[at] = order[at - 1];
                    --at;
                }
                order[at] = actor;
            }
        }
        for (int idx = 0; idx < count; ++idx) {
            if ((order[idx].flags & 32) == 0) {
                order[idx].update();
            }
        }
        drawHud(g);
        // The flash covers the whole frame for one draw, then resets.
        if (gameMode != 0) {
            g.setColor(flashColors[gameMode]);
            g.fillRect(0, 0, WIDTH, HEIGHT);
            gameMode = 0;
        }
        if (wipeActive) {
            final long elapsed = System.currentTimeMillis() - wipeStart;
            // The bands grow from the top and bottom edges. After 500 ms each is 500 * 160 / 1000
            // = 80 px, and at WIPE_MS they meet in the middle.
            final int band = (int) (elapsed > WIPE_MS ? HEIGHT / 2 : elapsed * (HEIGHT / 2) / WIPE_MS);
            g.setColor(0);
            g.fillRect(0, 0, WIDTH, band);
            g.fillRect(0, HEIGHT - band, WIDTH, band);
        }
    }

    /**
     * Health and energy bars at the top left, score and coins at the top right, and a wide bar at
     * the bottom while Actor.focusActor has health left.
     */
    private static void drawHud(final Graphics g) {
        drawBar(g, 4, 4, 80, playerRef.health, playerRef.maxHealth, 0xE02020);
        drawBar(g, 4, 12, 80, playerRef.energy, playerRef.maxEnergy, 0x2080F0);
        g.setColor(0xFFFFFF);
        g.drawString("SCORE " + score, WIDTH - 4, 2, Graphics.TOP | Graphics.RIGHT);
        g.drawString("COINS " + coinCount, WIDTH - 4, 16, Graphics.TOP | Graphics.RIGHT);
        if (Actor.focusActor != null && Actor.focusActor.health > 0) {
            drawBar(g, 20, HEIGHT - 10, WIDTH - 40, Actor.focusActor.health, Actor.focusActor.maxHealth, 0xC040C0);
        }
        if (achievementUnlocked) {
            g.setColor(0xFFE040);
            g.drawString("ACHIEVEMENT UNLOCKED", WIDTH / 2, 34, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Draws a black frame two pixels wider than the bar, then a fill in proportion to value: 48 of
     * 100 on width 80 fills 38 px. A max of 0 draws no fill.
     */
    private static void drawBar(final Graphics g, final int x, final int y, final int width, final int value, final int max, final int color) {
        g.setColor(0x000000);
        g.fillRect(x, y, width + 2, 6);
        g.setColor(color);
        g.fillRect(x + 1, y + 1, max > 0 ? width * value / max : 0, 4);
    }

    /**
     * Runs on the UI thread; before the first frame there is nothing to copy.
     */
    protected final void paint(final Graphics g) {
        if (screen != null) {
            g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected final void hideNotify() {
        hidden = true;
    }

    protected final void showNotify() {
        hidden = false;
    }

    public static boolean isHidden() {
        return hidden;
    }

    // ---- input ----

    /**
     * Digits 0..9 are bits 0..9, * is 10 and # is 11; other keys go by game action: left 12,
     * right 13, up 14, down 15, fire 16.
     */
    final int keyBit(final int keyCode) {
        // The MIDP codes for KEY_NUM0..KEY_NUM9 are consecutive, so the digit becomes the bit
        // index.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (keyCode - KEY_NUM0);
        }
        if (keyCode == KEY_STAR) {
            return 1 << 10;
        }
        if (keyCode == KEY_POUND) {
            return 1 << 11;
        }
        int action = 0;
        // getGameAction throws IllegalArgumentException for a code that is not a valid key; such a
        // key maps to no bit.
        try {
            action = getGameAction(keyCode);
        } catch (final IllegalArgumentException err) {
            return 0;
        }
        switch (action) {
            case LEFT:
                return 1 << 12;
            case RIGHT:
                return 1 << 13;
            case UP:
                return 1 << 14;
            case DOWN:
                return 1 << 15;
            case FIRE:
                return 1 << 16;
            default:
                return 0;
        }
    }

    /**
     * Ignored while moveLocked. * toggles edit mode, # asks for a summon.
     */
    protected final void keyPressed(final int keyCode) {
        // Presses are dropped while moveLocked but releases are not, so a key held into the lock
        // still clears when it is let go.
        if (moveLocked) {
            return;
        }
        final int bit = keyBit(keyCode);
        if (keyCode == KEY_STAR) {
            // Edit mode and dragging always switch together.
            Actor.editMode = !Actor.editMode;
            Actor.dragging = Actor.editMode;
        } else if (keyCode == KEY_POUND) {
            summonRequested = true;
        }
        synchronized (keyLock) {
            // The held mask changes at once; the edge waits in pendingFresh until the next
            // latchInput.
            keysDown |= bit;
            pendingFresh |= bit;
        }
    }

    protected final void keyReleased(final int keyCode) {
        final int bit = keyBit(keyCode);
        synchronized (keyLock) {
            keysDown &= ~bit;
            pendingUp |= bit;
        }
    }

    /**
     * A key of mask went down since the last frame.
     */
    public static boolean wasPressed(final int mask) {
        return (keysFresh & mask) != 0;
    }

    /**
     * A key of mask is down.
     */
    public static boolean isDown(final int mask) {
        return (keysDown & mask) != 0;
    }

    /**
     * A key of mask went up since the last frame.
     */
    public static boolean wasReleased(final int mask) {
        return (keysUp & mask) != 0;
    }

    /**
     * Clears held keys and this frame's edges, so isDown stays false until the key is pressed
     * again.
     */
    public static void consumeInput() {
        synchronized (keyLock) {
            keysDown = 0;
            keysFresh = 0;
            keysUp = 0;
        }
    }

    // ---- levels and data ----

    /**
     * The lines of a text resource, trimmed, with blank lines and # comments left out.
     */
    static Vector readLines(final String path) {
        // A missing resource and a read failure both surface as a RuntimeException.
        final InputStream in = GameWorld.class.getResourceAsStream(path);
        if (in == null) {
            throw new RuntimeException("Missing resource " + path);
        }
        final Vector lines = new Vector();
        final StringBuffer line = new StringBuffer();
        try {
            int ch = 0;
            while (ch != -1) {
                // Bytes are read one at a time and cast to char, so the text is treated as
                // single-byte; trim removes a trailing carriage return.
                ch = in.read();
                // End of stream also flushes the last line, so a file without a final newline
                // loses nothing.
                if (ch == '\n' || ch == -1) {
                    final String text = line.toString().trim();
                    if (text.length() > 0 && text.charAt(0) != '#') {
                        lines.addElement(text);
                    }
                    line.setLength(0);
                } else {
                    line.append((char) ch);
                }
            }
            in.close();
        } catch (final IOException err) {
            throw new RuntimeException(err.toString());
        }
        return lines;
    }

    /**
     * The integers of a line, separated by spaces.
     */
    static int[] parseInts(final String text) {
        // n numbers need n digits and n - 1 separators, so length / 2 + 1 slots always suffice: "1
        // 2 3" has length 5 and yields 3 values.
        final int[] buffer = new int[text.length() / 2 + 1];
        int count = 0;
        int start = -1;
        for (int idx = 0; idx <= text.length(); ++idx) {
            // A run of spaces starts no token, so "7  -3 " gives {7, -3}. A token that is not a
            // number throws NumberFormatException.
            if (idx == text.length() || text.charAt(idx) == ' ') {
                if (start >= 0) {
                    buffer[count++] = Integer.parseInt(text.substring(start, idx));
                    start = -1;
                }
            } else if (start < 0) {
                start = idx;
            }
        }
        final int[] values = new int[count];
        System.arraycopy(buffer, 0, values, 0, count);
        return values;
    }

    /**
     * Starts level n afresh, forgetting the checkpoint.
     */
    public static void loadLevel(final int n) {
        // Zero means no checkpoint, so startLevel keeps the position from the level file.
        spawnOffsetX = 0;
        spawnOffsetY = 0;
        startLevel(n);
    }

    /**
     * Reads /levels/n.txt: `W H`, H rows of W tile digits, then one actor record a line. Replaying
     * the same level keeps the checkpoint that a door set.
     */
    private static void startLevel(final int n) {
        // Per-level state is reset before reading. Only spawnOffsetX/Y, stage, score, coins and
        // progress carry over from the previous level.
        Actor.resetStatics();
        Actor.goalReached = false;
        Actor.cutscene = false;
        levelIndex = n;
        for (int idx = 0; idx < actors.length; ++idx) {
            actors[idx] = null;
            hazards[idx] = null;
        }
        hazardCount = 0;
        playerBody = null;
        playerHead = null;
        linkedActor = null;
        lockLeft = 0;
        lockRight = 0;
        lockTop = 0;
        lockBottom = 0;
        wipeActive = false;
        transitioning = false;
        freezeAnims = false;
        wipeAllowed = false;
        goalFlag = false;
        exitLocked = false;
        switchArmed = false;
        emitterOn = true;
        moveLocked = false;
        achievementUnlocked = false;
        final Vector lines = readLines("/levels/" + n + ".txt");
        final int[] size = parseInts((String) lines.elementAt(0));
        mapWidth = size[0];
        map = new byte[size[1]][mapWidth];
        for (int row = 0; row < map.length; ++row) {
            final String text = (String) lines.elementAt(row + 1);
            for (int col = 0; col < mapWidth; ++col) {
                map[row][col] = (byte) (text.charAt(col) - '0');
            }
        }
        // Every line after the map is one actor record, cast to shorts, so values above 32767
        // wrap.
        for (int idx = map.length + 1; idx < lines.size(); ++idx) {
            final int[] values = parseInts((String) lines.elementAt(idx));
            final short[] record = new short[values.length];
            for (int field = 0; field < values.length; ++field) {
                record[field] = (short) values[field];
            }
            final Actor actor = new Actor(record);
            register(actor);
            // Types 0, 1 and 2 are kept for later. A level must contain a type 0 record, because
            // playerRef is used right after this loop.
            if (actor.type == 0) {
                playerRef = actor;
            } else if (actor.type == 1) {
                playerBody = actor;
            } else if (actor.type == 2) {
                playerHead = actor;
            }
        }
        spawnAnchor = playerRef;
        // Health and energy are refilled from the stage row on every start: 100 and 100 with the
        // table shown.
        playerRef.health = playerRef.maxHealth = Tuning.stageTable[stage][3];
        playerRef.energy = playerRef.maxEnergy = Tuning.stageTable[stage][4];
        // A checkpoint replaces each coordinate separately, and only when that coordinate is
        // non-zero.
        if (spawnOffsetX != 0) {
            playerRef.posX = spawnOffsetX;
        }
        if (spawnOffsetY != 0) {
            playerRef.posY = spawnOffsetY;
        }
        // Placed now, so the first draw already shows the right view.
        updateCamera();
    }

    /**
     * Beyond the left or right edge 7 (wall), below the map 8 (deadly), above it 0.
     */
    public static int tileAt(final int col, final int row) {
        // Checked in this order, so a point beyond a side and also below the map answers 7, not 8.
        if (col < 0 || col >= mapWidth) {
            return 7;
        }
        if (row >= map.length) {
            return 8;
        }
        if (row < 0) {
            return 0;
        }
        return map[row][col];
    }

    public static SpriteSet loadSprite(final int id) {
        // Each set is built once and then shared; id must be in 0..17.
        if (sprites[id] == null) {
            sprites[id] = new SpriteSet(id);
        }
        return sprites[id];
    }

    /**
     * Uniform, both ends included.
     */
    public static int randomInt(final int lo, final int hi) {
        // Needs hi >= lo, since a bound of 0 or less makes nextInt throw; randomInt(0, 99) gives
        // 0..99.
        return lo + random.nextInt(hi - lo + 1);
    }

    // ---- actors ----

    /**
     * Into the first free slot, and into the hazards.
     */
    public static void register(final Actor actor) {
        // When all 128 slots are taken the actor is not registered at all. hazards cannot
        // overflow, because it never holds more entries than there are occupied slots.
        for (int idx = 0; idx < actors.length; ++idx) {
            if (actors[idx] == null) {
                actors[idx] = actor;
                hazards[hazardCount++] = actor;
                return;
            }
        }
    }

    /**
     * Clears every slot that holds the actor, then takes it out of hazards.
     */
    public static void remove(final Actor actor) {
        for (int idx = 0; idx < actors.length; ++idx) {
            if (actors[idx] == actor) {
                actors[idx] = null;
            }
        }
        markDead(actor);
        actor.clearRefs();
    }

    /**
     * Out of the hazards only: the actor stays to play its death, harmless.
     */
    public static void markDead(final Actor actor) {
        // Keeps the order: removing b from a, b, c shifts c into b's place, drops the count to 2
        // and nulls the freed last entry. A second call finds nothing and changes nothing.
        for (int idx = 0; idx < hazardCount; ++idx) {
            if (hazards[idx] == actor) {
                --hazardCount;
                System.arraycopy(hazards, idx + 1, hazards, idx, hazardCount - idx);
                hazards[hazardCount] = null;
                return;
            }
        }
    }

    /**
     * First match in slot order; null when no live actor has the uid.
     */
    public static Actor actorById(final int uid) {
        for (int idx = 0; idx < actors.length; ++idx) {
            if (actors[idx] != null && actors[idx].uid == uid) {
                return actors[idx];
            }
        }
        return null;
    }

    /**
     * A type 22 shot of sprite 13, anim kind, heading toward the player: dir 270 is left, 180
     * right. Its boxes come from the sprite.
     */
    public static void fireShot(final int xSub, final int ySub, final int kind, final Actor owner, final int dir, final short l, final short t, final short r, final short b, final int velX, final int velY) {
        final Actor shot = owner.spawnActor(22, 13, kind, 300, false);
        shot.facingLeft = dir == 270;
        // Positions arrive in 1/256 px, so 25600 >> 8 is 100. The sign of velX comes from dir
        // alone, so a negative velX with dir 180 still moves right.
        shot.posX = xSub >> 8;
        shot.posY = ySub >> 8;
        shot.velX = shot.facingLeft ? -Math.abs(velX) : Math.abs(velX);
        shot.velY = velY;
        shot.attackPower = owner.attackPower;
        shot.updateBox();
        register(shot);
    }

    // ---- level flow ----

    /**
     * The next draw pass flashes once: 1 hurt, 2 charged attack, 3 split.
     */
    public static void setMode(final int mode) {
        // An index into flashColors, so only 0..3 are valid.
        gameMode = mode;
    }

    private static void startWipe(final int step) {
        wipeActive = true;
        wipeStep = step;
        wipeStart = System.currentTimeMillis();
    }

    public static void exitLevel(final int result) {
        // Only the first call per level starts a wipe; startLevel clears exitLocked.
        if (!exitLocked) {
            exitLocked = true;
            startWipe(6);
        }
    }

    /**
     * wipeAllowed stays set until a step 0 wipe finishes or a level starts.
     */
    public static void beginCutscene(final int step) {
        wipeAllowed = true;
        startWipe(step);
    }

    /**
     * Removes every switch, sensor and door, the selection and the scroll locks.
     */
    public static void clearTriggers() {
        for (int idx = 0; idx < actors.length; ++idx) {
            final Actor actor = actors[idx];
            // Removing inside the scan only nulls slots, so the walk over later slots goes on
            // unchanged.
            if (actor != null && (actor.type == 3 || actor.type == 7 || actor.type == 10)) {
                remove(actor);
            }
        }
        linkedActor = null;
        lockLeft = 0;
        lockRight = 0;
        lockTop = 0;
        lockBottom = 0;
    }

    public static void activate(final Actor actor) {
        linkedActor = actor;
    }

    public static void clearSelection() {
        linkedActor = null;
    }

    public static void playSound(final int id) {
        try {
            // Note 60 is middle C, and each id raises it a semitone; the tone lasts 150 ms at full
            // volume. A failure is printed and play goes on.
            Manager.playTone(60 + id, 150, 100);
        } catch (final MediaException err) {
            err.printStackTrace();
        }
    }

    public static void checkPickups() {
        playSound(PICKUP_SOUND);
    }

    /**
     * Sets progress bits from..to of a category; true when one of them was new.
     */
    public static boolean checkProgress(final int category, final int from, final int to) {
        // Example: with a mask of 0b0010, bits 0..2 give 0b0111 and true; the same call again
        // changes nothing and gives false.
        final int before = progress[category];
        for (int bit = from; bit <= to; ++bit) {
            progress[category] |= 1 << bit;
        }
        return progress[category] != before;
    }
}
