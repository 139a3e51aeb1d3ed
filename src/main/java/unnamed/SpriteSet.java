/*
 * Parses a sprite's text description into frame rows and animation rows. It draws single frames
 * from a lazily loaded sheet image, optionally mirrored, tinted or outlined, and copies a frame's
 * collision boxes into a caller's array. Callers can step animations themselves, passing anim and
 * index to drawAt and boxFrame and timing them with frameDuration. They can also use the set's own
 * playback through selectAnim, drawAnim and animBox, whose position is shared by every user of the
 * set.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One sprite: frames cut from /sprites/N.png, their boxes, and animations, read from
 * /sprites/N.txt. The first data line gives the frame and animation counts. A frame line is `f x
 * y w h ax ay` and three boxes `l t r b` (selectors 0 body, 1 attack, -1 touch), relative to the
 * origin at the feet; all four 0 is no box. An animation line is `a f d f d ...`, frame ids with
 * durations in ticks (0 holds).
 */
public final class SpriteSet {
    /**
     * Per anim, alternating frame ids and durations.
     */
    public int[][] frameTable;
    /**
     * Added to every non-zero duration, so it slows all animations of the set alike.
     */
    public int delay;
    public boolean flipX;
    public boolean tinted;
    public int tintColor;
    public boolean outline;
    /**
     * Per frame: sheet x, y, w, h, anchor ax, ay, then the body, attack and touch boxes starting
     * at 6, 10 and 14.
     */
    private final int[][] frames;
    private final String imagePath;
    private Image image;
    /**
     * -1 matches no anim, so the first selectAnim always starts from frame 0.
     */
    private int playAnim = -1;
    private int playIndex;
    private int playTick;

    public SpriteSet(final int id) {
        final Vector lines = GameWorld.readLines("/sprites/" + id + ".txt");
        final int[] counts = GameWorld.parseInts((String) lines.elementAt(0));
        frames = new int[counts[0]][];
        frameTable = new int[counts[1]][];
        // The first counts[0] lines after the counts are frames and the rest are animations. Each
        // line's first value is its index and is stripped before the row is stored.
        for (int idx = 1; idx < lines.size(); ++idx) {
            final int[] values = GameWorld.parseInts((String) lines.elementAt(idx));
            final int[] rest = new int[values.length - 1];
            System.arraycopy(values, 1, rest, 0, rest.length);
            if (idx <= frames.length) {
                frames[values[0]] = rest;
            } else {
                frameTable[values[0]] = rest;
            }
        }
        imagePath = "/sprites/" + id + ".png";
    }

    public final int frameCount(final int anim) {
        return frameTable[anim].length / 2;
    }

    /**
     * The duration plus delay; 0 stays 0, a frame that holds.
     */
    public final int frameDuration(final int anim, final int index) {
        // Example: a duration of 3 with delay 1 lasts 4 ticks.
        final int dur = frameTable[anim][index * 2 + 1];
        return dur == 0 ? 0 : dur + delay;
    }

    public final void drawAt(final Graphics g, final int anim, final int index, final int x, final int y, final int flags, final int offX, final int offY) {
        drawFrame(g, frameTable[anim][index * 2], x, y, flags, offX, offY);
    }

    /**
     * Mirrored when flags bit 0 differs from flipX. A frame of no width or height draws nothing.
     */
    public final void drawFrame(final Graphics g, final int frame, final int x, final int y, final int flags, final int offX, final int offY) {
        final int[] data = frames[frame];
        final int w = data[2];
        final int h = data[3];
        if (w <= 0 || h <= 0) {
            return;
        }
        final boolean mirror = ((flags & 1) != 0) != flipX;
        // The anchor is mirrored with the image: x 100, ax -4 and w 20 put the left edge at 96
        // normally and at 100 + 4 - 20 = 84 mirrored.
        final int left = x - offX + (mirror ? -data[4] - w : data[4]);
        final int top = y - offY + data[5];
        if (tinted) {
            g.setColor(tintColor);
            g.fillRect(left, top, w, h);
        } else {
            // The sheet loads on the first non-tinted draw. If loading fails, the frame and its
            // outline are skipped, and loading is tried again on the next draw.
            if (image == null) {
                try {
                    image = Image.createImage(imagePath);
                } catch (final IOException err) {
                    err.printStackTrace();
                    return;
                }
            }
            g.drawRegion(image, data[0], data[1], w, h, mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, left, top, Graphics.TOP | Graphics.LEFT);
        }
        if (outline) {
            g.setColor(tintColor);
            g.drawRect(left, top, w - 1, h - 1);
        }
    }

    /**
     * Copies box sel (0 body, 1 attack, -1 touch) of a frame, mirrored when flags bit 0 is set,
     * then shifted by ox, oy.
     */
    public final void frameBox(final short[] box, final int frame, final int sel, final int flags, final int ox, final int oy) {
        final int[] data = frames[frame];
        // Any sel other than 0 or 1 reads the touch box.
        final int at = sel == 0 ? 6 : sel == 1 ? 10 : 14;
        if ((flags & 1) != 0) {
            // Mirroring negates and swaps the horizontal edges: l -4, r 10 becomes l -10, r 4.
            box[0] = (short) (-data[at + 2] + ox);
            box[2] = (short) (-data[at] + ox);
        } else {
            box[0] = (short) (data[at] + ox);
            box[2] = (short) (data[at + 2] + ox);
        }
        box[1] = (short) (data[at + 1] + oy);
        box[3] = (short) (data[at + 3] + oy);
    }

    public final void boxFrame(final short[] box, final int anim, final int index, final int sel, final int flags, final int ox, final int oy) {
        frameBox(box, frameTable[anim][index * 2], sel, flags, ox, oy);
    }

    /**
     * The set's own playback, for actors whose frameTick is negative: restarts on a new anim.
     */
    public final void selectAnim(final int anim) {
        if (anim != playAnim) {
            playAnim = anim;
            playIndex = 0;
            playTick = 0;
        }
    }

    /**
     * Draws the current frame of the set's own playback, then moves it on.
     */
    public final void drawAnim(final Graphics g, final int anim, final int x, final int y, final int flags) {
        selectAnim(anim);
        drawAt(g, anim, playIndex, x, y, flags, 0, 0);
        final int span = frameDuration(anim, playIndex);
        // A holding frame (span 0) never advances; any other frame is drawn span times before the
        // index moves on, wrapping after the last frame.
        if (span != 0 && ++playTick >= span) {
            playTick = 0;
            playIndex = (playIndex + 1) % frameCount(anim);
        }
    }

    public final void animBox(final short[] box, final int anim, final int flags) {
        selectAnim(anim);
        // Reads the body box of the current playback frame without advancing it.
        boxFrame(box, anim, playIndex, 0, flags, 0, 0);
    }
}
