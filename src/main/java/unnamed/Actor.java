/*
 * Holds one game object of any kind (the player and the actors that follow it, enemies, blocks,
 * switches, doors, sensors, shots, pickups and effects) and runs its per-tick logic. tick first
 * moves the moving types through step, which integrates 8-bit fixed-point velocities and resolves
 * them against the tile map through updateTileFlags. It then dispatches on type to a behaviour
 * that is mostly a state machine keyed on the current anim: setAnim changes state and isAnimDone
 * marks its end. update is the separate draw pass and also advances the animation frame.
 * Behaviours share state through GameWorld and through the static fields here, so all actors read
 * one cutscene flag and one set of patrol and volley counters.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Actor implements Tuning {
    /**
     * Position in fixed point with 8 fractional bits: posX is xSub >> 8, so 256 units make one
     * pixel. step folds direct writes to posX back into xSub before integrating, so both may be
     * written.
     */
    public int xSub;
    public int ySub;
    /**
     * Draw and state bits passed to every sprite call. Bit 1 mirrors facingLeft (tick copies it),
     * 16 makes update draw only when isNearPlayer passes, 64 pauses advanceFrame and is cleared by
     * setAnim, 128 hides the sprite in update, and 32 is toggled by applyEvent and anim 5
     * switches.
     */
    public int flags;
    /**
     * Per-type selector from the level record: switches branch on 0 and 1, blocks use it to offset
     * their 44-frame cycle, shots with group 1 stop beside the player, and pickups in group 1
     * survive a switch reset.
     */
    public int group;
    /**
     * prevAnim keeps the anim before the last real change, and tryAction and updatePlayer branch
     * on it. frame and frameTick locate the current frame and the ticks spent on it, animTicks
     * counts ticks since setAnim, and frameCount caches the anim's frame count.
     */
    public int prevAnim;
    public int anim;
    public int frame;
    public int frameTick;
    public int animTicks;
    public int frameCount;
    /**
     * Boxes as {left, top, right, bottom} in world pixels with inclusive edges. box is the body,
     * hitBox comes from sprite channel 1 and touchBox from channel -1. All three are allocated
     * together on first use.
     */
    public short[] box;
    public short[] hitBox;
    public short[] touchBox;
    /**
     * Set by setAnim; tick then recomputes the boxes, so the new frame's boxes are in place before
     * the next overlap tests.
     */
    public boolean boxDirty;
    public SpriteSet sprite;
    /**
     * Effect actor owned by this one: setChildEffect creates or moves it, and the hurt, landing
     * and release code drops the reference.
     */
    public Actor child;
    public Actor chained;
    /**
     * Links to type 13 blocks made by linkNeighbours, always set on both sides. above holds the
     * block this actor rests on (its centre is lower) and below the one resting on it.
     * leftNeighbour and rightNeighbour are blocks touching at the side at about the same height.
     */
    public Actor below;
    public Actor above;
    public Actor leftNeighbour;
    public Actor rightNeighbour;
    /**
     * Velocity and acceleration in 1/256 px per tick; step caps velocity at ±4608, which is 18 px
     * per tick.
     */
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    public int posX;
    public int posY;
    /**
     * Spawn point and anim taken from the level record. Switches reset enemies to them, and
     * walking enemies measure their patrol from startX.
     */
    public int startX;
    public int startY;
    public int startAnim;
    /**
     * Last damage amount and a 20-tick timer, both written when damage lands in checkPlayerHit or
     * damagePlayer.
     */
    public int damage;
    public int hurtTimer;
    /**
     * distance is written by isNearPlayer in screen-sized units; range is the largest distance
     * that still counts as near, 1 by default and 2 for blocks.
     */
    public int distance;
    public int range;
    public boolean facingLeft;
    public int uid;
    /**
     * Kind of actor. It picks the sprite through typeToSprite, the record layout the constructor
     * reads and the behaviour that tick dispatches to.
     */
    public int type;
    /**
     * Generic per-type parameters from the record, whose meaning depends on type. targetId is a
     * level index for switches and sensors, a left patrol bound in tiles for types 4 and 23, and
     * an anchor x for type 17. rangeY is the right patrol bound or, for type 17, the floor y.
     */
    public int limitX;
    /**
     * Ordering value set per type in the constructor; linkNeighbours gives side neighbours the
     * smaller of their two values and stacks blocks one apart.
     */
    public int depth;
    public int stateFlags;
    /**
     * Player proximity from collisionKind: 3 on overlap, 2 near, 1 in range, 0 otherwise.
     */
    public int collideResult;
    public int health;
    public int maxHealth;
    public int energy;
    public int maxEnergy;
    public int attackPower;
    /**
     * Anim of an extra pickup that spawnDrops adds on death; a negative value adds none.
     */
    public int dropType;
    public int waitTicks;
    public int targetId;
    public int rangeY;
    public int rangeX;
    /**
     * Overloaded: eventType is a door's region kind, an emitter's flyer speed in px per tick and a
     * sensor's entered flag, and tryAction sets it to 0 for the player. period is an emitter's
     * frame interval, and on a door's linked actor it holds another actor's id.
     */
    public int eventType;
    public int period;
    public int delay;
    /**
     * Id passed to GameWorld.actorById by switch anims 3 and 5, and to playSound by anim 1.
     */
    private int linkId;
    /**
     * editMode together with dragging lets input move the player in 20 px steps. focusActor is set
     * to the type 17 or 24 actor on each of its ticks.
     */
    public static boolean editMode;
    public static Actor focusActor;
    /**
     * Box centre at the end of the last step; applyAlign's bits 4 and 32 use it to keep the centre
     * in place across an anim change.
     */
    private int prevCenterX;
    private int prevCenterY;
    /**
     * Tile codes sampled by updateTileFlags: above the top centre, at the left and right edges at
     * mid-height, under the centre at box[3]-1 and box[3], under each bottom corner, and one row
     * further down. step treats codes 2 to 5 as slopes, code 6 and above as floor and 7 and above
     * as walls and ceilings.
     */
    private int tileTop;
    private int tileLeft;
    private int tileRight;
    private int tileUnder;
    private int tileBottomLeft;
    private int tileBottomRight;
    private int tileHead;
    private int tileBelow;
    /**
     * Whether any tile along an edge blocks. Ground counts code 6 and above, but ceiling and sides
     * count only 7 and above, so code 6 can be stood on yet passed through from below or from the
     * side.
     */
    private boolean hitsCeiling;
    private boolean hitsGround;
    private boolean hitsLeft;
    private boolean hitsRight;
    /**
     * Written by each updateTileFlags call; landing, falling and pushing decisions read it.
     */
    public boolean onGround;
    /**
     * Sprite id per actor type, indexed by type; -1 means the constructor loads none, and draw and
     * updateBox then skip the sprite.
     */
    public final static int[] typeToSprite;
    public static Graphics graphics;
    /**
     * Counted down once per player tick; resetStatics zeroes it.
     */
    public static int stunTicks;
    private static int runTicks;
    /**
     * While set, step and settleGround return early for every actor but the player, the player is
     * held in anim 5, and checkPlayerHit also damages nearby enemies on every 16th frame.
     */
    public static boolean cutscene;
    public static int cutsceneTicks;
    /**
     * While set, tick skips physics for all actors and behaviour for all but the player.
     */
    public static boolean dragging;
    /**
     * Makes isNearPlayer test types 10 and 3 with box instead of touchBox.
     */
    public static boolean bossMode;
    /**
     * Ticks left in the player's charge anim 20; case 2 starts it at 10.
     */
    private static int chargeTicks;
    public static Actor pendingActor;
    /**
     * Thirty-two slots, cleared by resetStatics.
     */
    static Actor[] actorPool;
    private static int teleportsLeft;
    public static int volleyCooldown;
    public static int patrolDir;
    public static boolean patrolAfterHit;
    /**
     * True when the record's group is 0. updateSwitch returns at once for a group 1 switch unless
     * it is set.
     */
    private boolean startsActive;
    /**
     * Set by the first goal switch entered, so later goal switches do nothing.
     */
    public static boolean goalReached;
    /**
     * uid of the last anim 2 switch that fired; the same switch does not fire again until another
     * one has.
     */
    public static int lastTrigger;
    /**
     * The last four snapshots of {posX, posY, anim, frame}, newest in slot 0, written by
     * recordHistory and drawn as the trail.
     */
    public int[][] history;
    /**
     * Player anims that leave a trail outside cutscenes; drawHistory looks snapshots up here.
     */
    public static int[] trailAnims;
    /**
     * drawHistory tints every trail snapshot with entry 0.
     */
    public static final int[] trailColors;

    static {
        // Static defaults are set once when the class loads; resetStatics later clears only some
        // of them.
        editMode = false;
        cutscene = false;
        cutsceneTicks = 0;
        dragging = false;
        bossMode = false;
        pendingActor = null;
        actorPool = new Actor[32];
        teleportsLeft = 3;
        volleyCooldown = 0;
        patrolDir = 0;
        patrolAfterHit = false;

        typeToSprite = new int[] {
                    0,
                    1,
                    2,
                    3,
                    4,
                    5,
                    -1,
                    6,
                    -1,
                    -1,
                    -1,
                    -1,
                    8,
                    9,
                    -1,
                    -1,
                    -1,
                    10,
                    -1,
                    11,
                    -1,
                    14,
                    13,
                    16,
                    17
                };

        trailAnims = new int[] {
                    2,
                    11,
                    1,
                    3,
                    10,
                    13,
                    14,
                    17,
                    16,
                    18,
                    19,
                    4
                };

        trailColors = new int[] {
                    188,
                    156,
                    124,
                    120,
                    116,
                    112,
                    108,
                    104,
                    100,
                    96,
                    51
                };
    }

    /**
     * Drops the three box arrays and the child link; updateBox allocates fresh boxes if the actor
     * is used again.
     */
    final void clearRefs() {
        box = null;
        hitBox = null;
        touchBox = null;
        child = null;
    }

    /**
     * Switches to a new anim and resets the frame counters, but only when it differs from the
     * current one. A negative anim, or one past the sprite's frame table, is printed and ignored.
     * With no sprite, any anim of 0 or more is accepted.
     */
    final void setAnim(final int newAnim) {
        if (newAnim < 0 || sprite != null && newAnim >= sprite.frameTable.length) {
            System.out.println("ERROR: Anim out of range ! at UID:" + uid + ",AType:" + type);
            return;
        }
        // When this is the player and both body parts exist, they mirror it: anims 0 to 3 pass on,
        // with the head offset by stageTable[stage][1], and any other anim puts the body in 4 and
        // the head in 16. This runs even when the anim does not change.
        if (type == 0 && GameWorld.playerRef != null && this == GameWorld.playerRef && GameWorld.playerBody != null && GameWorld.playerHead != null) {
            if (newAnim != 0 && newAnim != 1 && newAnim != 2 && newAnim != 3) {
                GameWorld.playerBody.setAnim(4);
                GameWorld.playerHead.setAnim(16);
            } else {
                GameWorld.playerBody.setAnim(newAnim);
                GameWorld.playerHead.setAnim(stageTable[GameWorld.stage][1] + newAnim);
            }
        }
        // In game mode 6, any setAnim call on a type 4, 23 or 5 actor calls exitLevel(0), even one
        // that repeats the current anim.
        if (GameWorld.gameMode == 6 && (type == 4 || type == 23 || type == 5)) {
            GameWorld.exitLevel(0);
        }
        // Only a real change resets the counters, so behaviours can call setAnim with the current
        // anim every tick without restarting it.
        if (newAnim != anim) {
            prevAnim = anim;
            anim = newAnim;
            frame = 0;
            frameTick = 0;
            animTicks = 0;
            // Clearing bit 64 lets advanceFrame run again for the new anim, and boxDirty makes
            // tick rebuild the boxes.
            flags &= ~64;
            boxDirty = true;
            if (sprite != null) {
                frameCount = sprite.frameCount(anim);
            }
        }
    }

    /**
     * True on the last tick of the last frame: if that frame lasts 3 ticks, it is done when
     * frameTick is 2. A last frame of duration 0 never advances, so it counts as done as soon as
     * it is reached. A sprite is required.
     */
    final boolean isAnimDone() {
        if (frame != sprite.frameCount(anim) - 1) {
            return false;
        }
        final int dur = sprite.frameDuration(anim, frame);
        if (dur != 0 && frameTick != dur - 1) {
            return false;
        }
        return true;
    }

    /**
     * Uses one of three sprite calls. With frameTick at 0 or more it draws the current frame of
     * anim with the camera offset. A negative frameTick draws the whole anim through drawAnim,
     * which gets no offset, or, when anim is also negative, draws the single frame index.
     */
    final void draw(final int offX, final int offY) {
        if (sprite == null) {
            return;
        }
        if (frameTick >= 0) {
            sprite.drawAt(graphics, anim, frame, posX, posY, flags, offX, offY);
        } else if (anim >= 0) {
            sprite.drawAnim(graphics, anim, posX, posY, flags);
        } else if (frame >= 0) {
            sprite.drawFrame(graphics, frame, posX, posY, flags, offX, offY);
        }
    }

    /**
     * Advances one tick unless bit 64 pauses it, there is no sprite, frameTick is negative or the
     * frame lasts 0 ticks. A frame of duration 3 is shown for 3 calls: frameTick goes to 1, then
     * 2, then reaching 3 it resets and the next frame starts, wrapping to 0 after the last.
     */
    final void advanceFrame() {
        if ((flags & 64) != 0 || sprite == null) {
            return;
        }
        if (frameTick < 0) {
            return;
        }
        final int span = sprite.frameDuration(anim, frame);
        if (span == 0) {
            return;
        }
        frameTick++;
        animTicks++;
        if (span > frameTick) {
            return;
        }
        frameTick = 0;
        frame++;
        if (frame >= sprite.frameCount(anim)) {
            frame = 0;
        }
    }

    /**
     * Rebuilds the three boxes in world coordinates and returns box. The sprite fills each array
     * relative to the actor, then posX and posY are added to every corner, so anything that moves
     * the actor must call this before overlap tests.
     */
    public final short[] updateBox() {
        // Types 10, 3 and 7 keep the fixed boxes built in the constructor from level data, and
        // they are returned unchanged.
        if (type != 10 && type != 3 && type != 7) {
            boxDirty = false;
            if (box == null) {
                box = new short[4];
                hitBox = new short[4];
                touchBox = new short[4];
            }
            if (sprite != null) {
                // The body box comes from the current frame, or, with a negative frameTick, from
                // the whole anim or the single frame. Hit and touch boxes read sprite channels 1
                // and -1 in the same way.
                if (frameTick >= 0) {
                    sprite.boxFrame(box, anim, frame, 0, flags, 0, 0);
                } else if (anim >= 0) {
                    sprite.animBox(box, anim, flags);
                } else if (frame >= 0) {
                    sprite.frameBox(box, frame, 0, flags, 0, 0);
                }
                if (frameTick >= 0) {
                    sprite.boxFrame(hitBox, anim, frame, 1, flags, 0, 0);
                } else {
                    sprite.frameBox(hitBox, anim, 1, flags, 0, 0);
                }
                if (frameTick >= 0) {
                    sprite.boxFrame(touchBox, anim, frame, -1, flags, 0, 0);
                } else {
                    sprite.frameBox(touchBox, anim, -1, flags, 0, 0);
                }
            }
            // Sprite boxes are relative to the actor; this offset moves them into world
            // coordinates.
            box[0] += posX;
            box[1] += posY;
            box[2] += posX;
            box[3] += posY;
            hitBox[0] += posX;
            hitBox[1] += posY;
            hitBox[2] += posX;
            hitBox[3] += posY;
            touchBox[0] += posX;
            touchBox[1] += posY;
            touchBox[2] += posX;
            touchBox[3] += posY;
            return box;
        }
        return box;
    }

    /**
     * Inclusive edge test, so boxes that share only an edge pixel overlap. A box whose two corners
     * coincide, such as an all-zero one, never overlaps. A null or short array throws, and the
     * exception is printed and treated as no overlap.
     */
    static final boolean overlaps(final short[] boxA, final short[] boxB) {
        try {
            if (boxA[0] > boxB[2]) {
                return false;
            }
            if (boxA[2] < boxB[0]) {
                return false;
            }
            if (boxA[1] > boxB[3]) {
                return false;
            }
            if (boxA[3] < boxB[1]) {
                return false;
            }
            // Point-sized boxes are rejected on either side so that unset boxes never register a
            // hit.
            if (boxA[0] == boxA[2] && boxA[1] == boxA[3]) {
                return false;
            }
            if (boxB[0] == boxB[2] && boxB[1] == boxB[3]) {
                return false;
            }
            return true;
        } catch (final Exception err) {
            err.printStackTrace();
            return false;
        }
    }

    /**
     * Same rules as overlaps, with the second box given as four coordinates; collisionKind uses it
     * with a box widened by margins.
     */
    static final boolean overlapsRect(final short[] box, final int x1, final int y1, final int x2, final int y2) {
        try {
            if (box[0] > x2) {
                return false;
            }
            if (box[2] < x1) {
                return false;
            }
            if (box[1] > y2) {
                return false;
            }
            if (box[3] < y1) {
                return false;
            }
            if (box[0] == box[2] && box[1] == box[3]) {
                return false;
            }
            if (x1 == x2 && y1 == y2) {
                return false;
            }
            return true;
        } catch (final Exception err) {
            err.printStackTrace();
            return false;
        }
    }

    /**
     * Inclusive on all four edges; there is no exception handling, so box must be non-null.
     */
    static final boolean containsPoint(final int x, final int y, final short[] box) {
        if (x < box[0]) {
            return false;
        }
        if (x > box[2]) {
            return false;
        }
        if (y < box[1]) {
            return false;
        }
        if (y > box[3]) {
            return false;
        }
        return true;
    }

    /**
     * Near test for drawing and activation; type 12 always passes. Distance is measured from the
     * point 120 px right of and 160 px below the camera origin, in whole units of 120 px across
     * plus 160 px down, using integer division. For example, dx 250 and dy 100 give 2 + 0 = 2,
     * which is near only when range is 2.
     */
    public final boolean isNearPlayer() {
        if (type == 12) {
            return true;
        }
        int dx = posX - (GameWorld.cameraX + 120);
        int dy = posY - (GameWorld.cameraY + 160);
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        distance = dx / 120 + dy / 160;
        if (distance <= range) {
            updateBox();
            // A near actor must also overlap: type 7 uses its box against the player's box, types
            // 10 and 3 in bossMode use their box against triggerBox, and every other type uses its
            // touchBox against triggerBox.
            if (type == 7) {
                if (box == null) {
                    return true;
                }
                return overlaps(GameWorld.playerRef.box, box);
            } else if (bossMode && (type == 10 || type == 3)) {
                return overlaps(GameWorld.triggerBox, box);
            } else {
                return overlaps(GameWorld.triggerBox, touchBox);
            }
        }
        return false;
    }

    /**
     * Blank actor for spawnActor. anim starts at -1, so the first setAnim always counts as a
     * change and loads frameCount.
     */
    public Actor() {
        prevAnim = -1;
        anim = -1;
        distance = 10;
        range = 1;
    }

    /**
     * Moves the actor so a chosen part of its box lands on a reference. Without bit 1 the anim is
     * changed and the box recomputed first, so alignment uses the new frame's box; with bit 1 it
     * uses the current box and the anim changes afterwards. Horizontal bits are tried in the order
     * 2048, 4096, 4, 8, and vertical bits in 64, 128, 8192, 16384, 256, 512, 32, 1024; the first
     * set bit in each group wins.
     */
    private void applyAlign(final int anim, final int align) {
        if ((align & 1) == 0) {
            setAnim(anim);
            updateBox();
        }
        if ((align & 2048) != 0) {
            posX = box[0];
        } else if ((align & 4096) != 0) {
            posX = box[2];
        } else if ((align & 4) != 0) {
            // Keeps the box centre in place: prevCenterX 100 with a new centre of 94 moves posX 6
            // px right.
            final int centerX = box[0] + box[2] >> 1;
            posX += prevCenterX - centerX;
        } else if ((align & 8) != 0) {
            // Snaps posX to 12 px past the start of its tile column; bit 16 below does the same
            // for posY.
            posX -= posX % GameWorld.TILE - 12;
        }
        if ((align & 64) != 0) {
            posY = box[1];
        } else if ((align & 128) != 0) {
            posY = box[3];
        } else if ((align & 8192) != 0) {
            // Bit 8192 puts posY on the last pixel row of the tile row above the one holding the
            // box bottom; 16384 does the same with the bottom taken 12 px lower, and 256 and 512
            // use the box top.
            posY = box[3] / GameWorld.TILE * GameWorld.TILE - 1;
        } else if ((align & 16384) != 0) {
            posY = (box[3] + 12) / GameWorld.TILE * GameWorld.TILE - 1;
        } else if ((align & 256) != 0) {
            posY = box[1] / GameWorld.TILE * GameWorld.TILE - 1;
        } else if ((align & 512) != 0) {
            posY = (box[1] / GameWorld.TILE + 1) * GameWorld.TILE - 1;
        } else if ((align & 32) != 0) {
            final int centerY = box[1] + box[3] >> 1;
            posY += prevCenterY - centerY;
        } else if ((align & 1024) != 0) {
            posY += posY - box[1];
        }
        if ((align & 16) != 0) {
            posY -= posY % GameWorld.TILE - 12;
        }
        if ((align & 1) != 0) {
            setAnim(anim);
        }
    }

    /**
     * Its callers pass velY 0 and anim 15, and bit 32 keeps the new box's vertical centre. Gravity
     * 1536 adds 6 px per tick each tick.
     */
    private void startFall(final int newVelY, final int anim) {
        applyAlign(anim, 32);
        velY = newVelY;
        accelY = 1536;
    }

    /**
     * Rebuilds this actor's block links from scratch, considering only type 13 actors in anim 0 or
     * 1 whose box overlaps this one, and then lets unlinkNeighbours drop any that fail the same
     * tests. It reads box, so the boxes must be current.
     */
    private void linkNeighbours() {
        above = null;
        below = null;
        rightNeighbour = null;
        leftNeighbour = null;
        for (int idx = 0; idx < GameWorld.actors.length; ++idx) {
            if (GameWorld.actors[idx] != null && GameWorld.actors[idx].type == 13 && GameWorld.actors[idx] != this && (GameWorld.actors[idx].anim == 0 || GameWorld.actors[idx].anim == 1) && overlaps(GameWorld.actors[idx].box, box)) {
                // A side neighbour's posY must be within half its box height: a block 24 px tall
                // accepts a difference of up to 11 px. Both sides then take the smaller depth of
                // the two.
                if (posX > GameWorld.actors[idx].posX && Math.abs(posY - GameWorld.actors[idx].posY) < (GameWorld.actors[idx].box[3] - GameWorld.actors[idx].box[1]) / 2) {
                    leftNeighbour = GameWorld.actors[idx];
                    GameWorld.actors[idx].rightNeighbour = this;
                    if (GameWorld.actors[idx].type == 13 && depth != GameWorld.actors[idx].depth) {
                        if (depth < GameWorld.actors[idx].depth) {
                            GameWorld.actors[idx].depth = depth;
                        } else {
                            depth = GameWorld.actors[idx].depth;
                        }
                    }
                } else if (posX < GameWorld.actors[idx].posX && Math.abs(posY - GameWorld.actors[idx].posY) < (GameWorld.actors[idx].box[3] - GameWorld.actors[idx].box[1]) / 2) {
                    rightNeighbour = GameWorld.actors[idx];
                    GameWorld.actors[idx].leftNeighbour = this;
                    if (GameWorld.actors[idx].type == 13 && depth != GameWorld.actors[idx].depth) {
                        if (depth < GameWorld.actors[idx].depth) {
                            GameWorld.actors[idx].depth = depth;
                        } else {
                            depth = GameWorld.actors[idx].depth;
                        }
                    }
                } else if (box[1] + box[3] < GameWorld.actors[idx].box[3] + GameWorld.actors[idx].box[1]) {
                    above = GameWorld.actors[idx];
                    GameWorld.actors[idx].below = this;
                    if (GameWorld.actors[idx].type == 13) {
                        depth = GameWorld.actors[idx].depth + 1;
                    }
                } else if (box[1] + box[3] > GameWorld.actors[idx].box[3] + GameWorld.actors[idx].box[1]) {
                    below = GameWorld.actors[idx];
                    GameWorld.actors[idx].above = this;
                    if (GameWorld.actors[idx].type == 13) {
                        GameWorld.actors[idx].depth = depth + 1;
                    }
                }
            }
        }
        unlinkNeighbours();
    }

    /**
     * Drops each link, on both sides, once the boxes stop overlapping or the relative position no
     * longer matches. below also goes when posY is at or above the other's box middle, and above
     * also goes whenever onGround is set.
     */
    private void unlinkNeighbours() {
        if (leftNeighbour != null && (!overlaps(box, leftNeighbour.box) || posX <= leftNeighbour.posX || Math.abs(posY - leftNeighbour.posY) >= (leftNeighbour.box[3] - leftNeighbour.box[1]) / 2)) {
            leftNeighbour.rightNeighbour = null;
            leftNeighbour = null;
        }
        if (rightNeighbour != null && (!overlaps(box, rightNeighbour.box) || posX >= rightNeighbour.posX || Math.abs(posY - rightNeighbour.posY) >= (rightNeighbour.box[3] - rightNeighbour.box[1]) / 2)) {
            rightNeighbour.leftNeighbour = null;
            rightNeighbour = null;
        }
        if (below != null && (!overlaps(box, below.box) || posY <= (below.box[3] + below.box[1]) / 2)) {
            below.above = null;
            below = null;
        }
        if (above != null && (!overlaps(box, above.box) || onGround)) {
            above.below = null;
            above = null;
        }
    }

    /**
     * The two corners may come in any order. Each is turned into a tile column and row, and every
     * tile in the inclusive range is checked; the first code of minTile or more returns true. A
     * vertical edge gives one column across the rows it spans.
     */
    private boolean hasTileAtLeast(final int x1, final int y1, final int x2, final int y2, final int minTile) {
        final int minCol = (x1 <= x2 ? x1 : x2) / GameWorld.TILE;
        final int maxCol = (x1 > x2 ? x1 : x2) / GameWorld.TILE;
        final int minRow = (y1 <= y2 ? y1 : y2) / GameWorld.TILE;
        final int maxRow = (y1 > y2 ? y1 : y2) / GameWorld.TILE;
        for (int col = minCol; col <= maxCol; ++col) {
            for (int row = minRow; row <= maxRow; ++row) {
                if (GameWorld.tileAt(col, row) >= minTile) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Looks in the tile column under the chosen side edge, 2 px above and 2 px below the box
     * bottom, for the slope codes 2 to 5. The push code uses it to refuse moving a block onto a
     * slope.
     */
    public final boolean hasRampAtSide(final boolean leftSide) {
        final int tileA = GameWorld.tileAt(box[leftSide ? 0 : 2] / GameWorld.TILE, (box[3] - 2) / GameWorld.TILE);
        final int tileB = GameWorld.tileAt(box[leftSide ? 0 : 2] / GameWorld.TILE, (box[3] + 2) / GameWorld.TILE);
        if (tileA >= 2 && tileA <= 5 || tileB >= 2 && tileB <= 5) {
            return true;
        }
        return false;
    }

    /**
     * Looks for code 6 or more along the chosen side edge, from the top to one pixel above the
     * bottom, so the floor under the block is not counted.
     */
    public final boolean touchesWall(final boolean leftSide) {
        if (leftSide) {
            return hasTileAtLeast(box[0], box[1], box[0], box[3] - 1, 6);
        }
        return hasTileAtLeast(box[2], box[1], box[2], box[3] - 1, 6);
    }

    /**
     * Refreshes the box and then samples the tiles around it. step calls this after each position
     * correction, so every later check sees the corrected box.
     */
    public final void updateTileFlags() {
        updateBox();
        tileTop = GameWorld.tileAt((box[0] + box[2]) / 2 / GameWorld.TILE, box[1] / GameWorld.TILE - 1);
        tileLeft = GameWorld.tileAt(box[0] / GameWorld.TILE, (box[1] + box[3]) / 2 / GameWorld.TILE);
        tileRight = GameWorld.tileAt(box[2] / GameWorld.TILE, (box[1] + box[3]) / 2 / GameWorld.TILE);
        tileHead = GameWorld.tileAt((box[0] + box[2]) / 2 / GameWorld.TILE, (box[3] - 1) / GameWorld.TILE);
        tileUnder = GameWorld.tileAt((box[0] + box[2]) / 2 / GameWorld.TILE, box[3] / GameWorld.TILE);
        tileBottomLeft = GameWorld.tileAt(box[0] / GameWorld.TILE, box[3] / GameWorld.TILE);
        tileBottomRight = GameWorld.tileAt(box[2] / GameWorld.TILE, box[3] / GameWorld.TILE);
        tileBelow = GameWorld.tileAt((box[0] + box[2]) / 2 / GameWorld.TILE, (box[3] - 1) / GameWorld.TILE + 1);
        hitsGround = hasTileAtLeast(box[0], box[3], box[2], box[3], 6);
        hitsCeiling = hasTileAtLeast(box[0], box[1], box[2], box[1], 7);
        hitsLeft = hasTileAtLeast(box[0], box[1], box[0], box[3] - 1, 7);
        hitsRight = hasTileAtLeast(box[2], box[1], box[2], box[3] - 1, 7);
        // onGround holds in two cases. In the first, the bottom touches ground, the head tile is 0
        // and a bottom corner stands on code 6 or more. In the second, unless the player is
        // jumping in anim 10 or 11 with negative velY, a slope code lies under the centre, or in
        // the head or next row while not rising.
        if (hitsGround && tileHead == 0 && (tileBottomLeft >= 6 || tileBottomRight >= 6) || (velY >= 0 || type != 0 || anim != 10 && anim != 11) && (tileUnder >= 2 && tileUnder <= 5 || tileHead >= 2 && tileHead <= 5 && velY >= 0 || tileBelow >= 2 && tileBelow <= 5 && velY >= 0)) {
            onGround = true;
            return;
        }
        onGround = false;
    }

    /**
     * Integrates one tick, then resolves against tiles in a fixed order: slope snapping, then
     * vertical, then horizontal. Type 12, type 17 in anims 8, 5 and 6, and blocks outside anims 0,
     * 1 and 11 return right after moving; type 22 and block anim 11 return after the tile sample.
     * The method ends by refreshing the boxes and saving the box centre.
     */
    public final void step() {
        if (cutscene && this != GameWorld.playerRef) {
            return;
        }
        // A braking acceleration points against the velocity; once both share a sign, velocity has
        // passed zero and both are cleared. This also cancels any x acceleration in the direction
        // of travel.
        if (velX > 0 && accelX > 0 || velX < 0 && accelX < 0) {
            accelX = 0;
            velX = 0;
        }
        // On slopes, vertical speed follows horizontal speed at half the rate. Codes 4 and 5 give
        // velY = velX / 2 and codes 2 and 3 the negative, so velX 1792 gives 896, or 3.5 px per
        // tick. Jumping players and blocks are left out, and the above link is dropped.
        if ((type != 0 || (anim != 10 && anim != 11)) && type != 13) {
            if (tileUnder == 4 || tileUnder == 5 || tileHead == 4 || tileHead == 5 || tileBelow == 4 || tileBelow == 5) {
                velY = velX >> 1;
                accelY = 0;
                accelX = 0;
                above = null;
            } else if (tileUnder == 3 || tileUnder == 2 || tileHead == 3 || tileHead == 2 || tileBelow == 3 || tileBelow == 2) {
                velY = -velX >> 1;
                accelY = 0;
                accelX = 0;
                above = null;
            }
            // Ground contact cancels vertical speed, except for type 23 in anim 4, whose leap has
            // to leave the ground.
            if (velY != 0 && hitsGround && (type != 23 || anim != 4)) {
                velY = 0;
            }
        }
        // Folds direct writes to posX and posY into the fixed-point values while keeping the
        // fraction. xSub 2600 (pixel 10 plus 40/256) with posX set to 15 becomes 3880, still
        // 40/256 past pixel 15.
        xSub += posX - (xSub >> 8) << 8;
        ySub += posY - (ySub >> 8) << 8;
        velX += accelX;
        velY += accelY;
        final boolean hasVelX = velX != 0;
        final boolean hasVelY = velY != 0;
        // The cap is 18 px per tick each way. hasVelX and hasVelY were taken before it and only
        // record whether there was motion.
        if (velX >= 4608) {
            velX = 4608;
        } else if (velX <= -4608) {
            velX = -4608;
        }
        if (velY >= 4608) {
            velY = 4608;
        } else if (velY <= -4608) {
            velY = -4608;
        }
        ySub += velY;
        xSub += velX;
        posY = ySub >> 8;
        posX = xSub >> 8;
        if (type == 12 || (type == 17 && (anim == 8 || anim == 5 || anim == 6)) || (type == 13 && anim != 0 && anim != 1 && anim != 11)) {
            return;
        }
        boolean hitXFlag = false;
        boolean hitYFlag = false;
        updateTileFlags();
        if (type == 22 || (type == 13 && anim == 11)) {
            return;
        }
        // When the slope tile is one row down and nothing slopes at the feet, the actor moves down
        // a whole tile and is resampled so the slope below is found. This does not happen while
        // the player is rising in a jump.
        if ((velY >= 0 || type != 0 || (anim != 10 && anim != 11)) && tileBelow >= 2 && tileBelow <= 5 && (tileUnder < 2 || tileUnder > 5)) {
            posY += GameWorld.TILE;
            updateTileFlags();
        }
        // Puts the feet on the slope. slope starts as half the box centre's offset into its tile
        // and is then shaped by the code: 2 keeps it, 3 adds 12, 4 subtracts it from TILE and 5
        // subtracts it from 12. An offset of 10 gives 5, so code 3 gives 17 and code 5 gives 7.
        // posY then sits that many pixels above the bottom of the row under the feet, or one row
        // higher when tileUnder is 7 or more.
        if ((velY >= 0 || type != 0 || (anim != 10 && anim != 11)) && ((tileUnder >= 2 && tileUnder <= 5) || (tileHead >= 2 && tileHead <= 5))) {
            int slope = (box[0] + box[2]) / 2 % GameWorld.TILE / 2;
            if (tileUnder != 2 && tileHead != 2) {
                if (tileUnder == 3 || tileHead == 3) {
                    slope = 12 + slope;
                } else if (tileUnder == 4 || tileHead == 4) {
                    slope = GameWorld.TILE - slope;
                } else if (tileUnder == 5 || tileHead == 5) {
                    slope = 12 - slope;
                }
            }
            if (tileUnder < 7) {
                posY = (box[3] / GameWorld.TILE + 1) * GameWorld.TILE - slope - 1;
            } else {
                posY = box[3] / GameWorld.TILE * GameWorld.TILE - slope - 1;
            }
            updateTileFlags();
        }
        // footOffset is how far the box bottom reaches into its tile row. Wedged between ceiling
        // and ground, the last move is undone in whole pixels. A ceiling hit pushes the actor down
        // by TILE minus footOffset and undoes the x move. A ground hit lifts the bottom to the
        // first pixel of its row, so the contact test still finds ground on the next tick.
        if (hasVelY || hitsCeiling || hitsGround) {
            final int footOffset = box[3] % GameWorld.TILE;
            if (hitsCeiling && hitsGround) {
                posX -= velX >> 8;
                posY -= velY >> 8;
                hitXFlag = true;
                hitYFlag = true;
                updateTileFlags();
            } else if (hitsCeiling) {
                hitYFlag = true;
                hitXFlag = true;
                posX -= velX >> 8;
                posY += GameWorld.TILE - footOffset;
                updateTileFlags();
            } else if (hitsGround) {
                posY -= footOffset;
                updateTileFlags();
            }
        }
        // Runs when moving sideways or when a side tile is 7 or more. A left hit moves the left
        // edge to the second pixel of the next column, and a right hit moves the right edge to the
        // last pixel of the previous column. Wedged on both sides, the x move is undone.
        if (hasVelX || tileLeft >= 7 || tileRight >= 7) {
            if (hitsLeft && hitsRight) {
                posX -= velX >> 8;
                hitXFlag = true;
            } else if (hitsLeft) {
                hitXFlag = true;
                posX += GameWorld.TILE - box[0] % GameWorld.TILE + 1;
            } else if (hitsRight) {
                hitXFlag = true;
                posX -= box[2] % GameWorld.TILE + 1;
            }
        }
        // A blocked axis loses its velocity and acceleration, so the next tick does not push back
        // into the tile.
        if (hitYFlag) {
            velY = 0;
            accelY = 0;
        }
        if (hitXFlag) {
            velX = 0;
            accelX = 0;
        }
        // Final resample. prevCenterX and prevCenterY feed applyAlign's centre-keeping bits on the
        // next anim change.
        updateTileFlags();
        updateBox();
        prevCenterX = box[0] + box[2] >> 1;
        prevCenterY = box[1] + box[3] >> 1;
    }

    /**
     * Uses the sign of velX when moving and the facing otherwise.
     */
    private boolean isBlockedAhead() {
        if (velX < 0) {
            return hitsLeft;
        }
        if (velX > 0) {
            return hitsRight;
        }
        if (facingLeft) {
            return hitsLeft;
        }
        return hitsRight;
    }

    /**
     * Grades how close the player is to an enemy. The player is swapped into first whichever
     * argument it came in, and the margins come from second's type; other types get zero margins
     * and so can only give 3 or 0. For type 4, a player 20 px past the right edge and within 48 px
     * vertically gives 2, at 50 px gives 1 and at 80 px gives 0. Type 5 has equal widths, so it
     * never gives 1.
     */
    private int collisionKind(Actor first, Actor second) {
        int marginY = 0;
        int wideX = 0;
        int narrowX = 0;
        if (second == GameWorld.playerRef) {
            Actor swap = first;
            first = second;
            second = swap;
        }
        switch (second.type) {
            case 4:
                marginY = 48;
                wideX = 70;
                narrowX = 30;
                break;
            case 5:
                marginY = 72;
                wideX = 170;
                narrowX = 170;
                break;
            case 17:
                marginY = 96;
                wideX = 140;
                narrowX = 60;
                break;
            case 23:
                marginY = 48;
                wideX = 70;
                narrowX = 65;
                break;
        }
        if (overlaps(first.box, second.box)) {
            return 3;
        }
        if (overlapsRect(first.box, second.box[0] - narrowX, second.box[1] - marginY, second.box[2] + narrowX, second.box[3] + marginY)) {
            return 2;
        }
        if (overlapsRect(first.box, second.box[0] - wideX, second.box[1] - marginY, second.box[2] + wideX, second.box[3] + marginY)) {
            return 1;
        }
        return 0;
    }

    /**
     * Runs on the player. Every hazard whose hit box touches the player's box deals its
     * attackPower raised by the level's percentage. Example: 10 at 20 percent gives 10 * 120 / 100
     * = 12. Several hazards in one frame all deal damage. Health and energy are clamped to their
     * maxima first, and health is clamped to 0 at the end. In the type 19 and type 13 tests, the
     * anim is the hazard's own.
     */
    private void damagePlayer() {
        // hazardCount bounds the scan, and null slots are skipped. Damage stops once the player's
        // health reaches 0 within the same scan.
        for (int idx = 0; idx < GameWorld.hazardCount; ++idx) {
            if (GameWorld.hazards[idx] != null && GameWorld.playerRef.health > 0) {
                if (GameWorld.playerRef.health > GameWorld.playerRef.maxHealth) {
                    GameWorld.playerRef.health = GameWorld.playerRef.maxHealth;
                }
                if (GameWorld.playerRef.energy > GameWorld.playerRef.maxEnergy) {
                    GameWorld.playerRef.energy = GameWorld.playerRef.maxEnergy;
                }
                if ((GameWorld.hazards[idx].type == 4 || GameWorld.hazards[idx].type == 23 || GameWorld.hazards[idx].type == 5
                    || GameWorld.hazards[idx].type == 17 || GameWorld.hazards[idx].type == 24
                    || GameWorld.hazards[idx].type == 12 || GameWorld.hazards[idx].type == 22
                    || (GameWorld.hazards[idx].type == 19 && GameWorld.hazards[idx].anim == 3))
                   && GameWorld.hazards[idx].hitBox != null && overlaps(GameWorld.playerRef.box, GameWorld.hazards[idx].hitBox)) {
                    damage = GameWorld.hazards[idx].attackPower * (100 + levelStats[GameWorld.levelIndex][9]) / 100;
                    GameWorld.playerRef.health -= damage;
                    hurtTimer = 20;
                    GameWorld.playerRef.setAnim(21);
                    GameWorld.setMode(1);
                } else if (GameWorld.hazards[idx].type == 19 && GameWorld.hazards[idx].anim == 3 && GameWorld.hazards[idx].hitBox != null && overlaps(GameWorld.playerRef.box, GameWorld.hazards[idx].hitBox)) {
                    damage = GameWorld.hazards[idx].attackPower * (100 + levelStats[GameWorld.levelIndex][9]) / 100;
                    GameWorld.playerRef.health -= damage;
                    hurtTimer = 20;
                    GameWorld.playerRef.setAnim(21);
                    GameWorld.setMode(1);
                } else if (GameWorld.hazards[idx].type == 13 && (GameWorld.hazards[idx].anim == 8 || GameWorld.hazards[idx].anim == 7 || GameWorld.hazards[idx].anim == 5 || GameWorld.hazards[idx].anim == 6) && GameWorld.hazards[idx].hitBox != null && overlaps(GameWorld.playerRef.box, GameWorld.hazards[idx].hitBox)) {
                    damage = 1;
                    GameWorld.playerRef.health -= damage;
                    hurtTimer = 20;
                    GameWorld.playerRef.setAnim(21);
                    GameWorld.setMode(1);
                }
            }
        }
        if (GameWorld.playerRef.health < 0) {
            GameWorld.playerRef.health = 0;
        }
    }

    /**
     * Runs at the end of each enemy behaviour and deals the player's attack to this enemy. A hit
     * needs its body box to overlap the player's hitBox or, during a cutscene, isNearPlayer on a
     * frame divisible by 16. Every tick the condition holds deals damage again.
     */
    private void checkPlayerHit() {
        if (overlaps(box, GameWorld.playerRef.hitBox) || (isNearPlayer() && cutscene && GameWorld.frameCounter % 16 == 0)) {
            // Damage is the stage's base plus the enemy kind's bonus, doubled when randomInt(0,
            // 99) rolls at or below enemyStats[enemyKind][4]. For example, 6 + 4 = 10, and with
            // that entry at 9 a roll of 0 to 9 makes it 20.
            damage = stageTable[GameWorld.stage][6] + enemyStats[GameWorld.enemyKind][3];
            if (GameWorld.randomInt(0, 99) <= enemyStats[GameWorld.enemyKind][4]) {
                damage *= 2;
            }
            health -= damage;
            hurtTimer = 20;
            // A survivor drops its child effect, switches to its type's hurt anim (type 17 only
            // from anims 0, 1, 3, 12 and 13) and fires back.
            if (health > 0) {
                if (type == 4 || type == 23 || type == 5) {
                    child = null;
                }
                if (type == 4) {
                    setAnim(3);
                } else if (type == 23) {
                    setAnim(5);
                } else if (type == 5) {
                    setAnim(1);
                } else if (type == 17 && (anim == 1 || anim == 0 || anim == 3 || anim == 13 || anim == 12)) {
                    setAnim(2);
                } else if (type == 24) {
                    setAnim(2);
                }
                // Direction 270 when this enemy is right of the player, otherwise 180. Speed and
                // hit box come from row 11 of projectileData, and the shot starts 7680 units (30
                // px) below ySub.
                int shotDir;
                if (xSub > GameWorld.playerRef.xSub) {
                    shotDir = 270;
                } else {
                    shotDir = 180;
                }
                final int shotVelX = GameWorld.projectileData[11][0] << 8;
                final int shotVelY = GameWorld.projectileData[11][1] << 8;
                final short hitL = GameWorld.projectileData[11][2];
                final short hitT = GameWorld.projectileData[11][3];
                final short hitR = GameWorld.projectileData[11][4];
                final short hitB = GameWorld.projectileData[11][5];
                GameWorld.fireShot(xSub, ySub + 7680, 9, this, shotDir, hitL, hitT, hitR, hitB, shotVelX, shotVelY);
                return;
            }
            // At 0 health or below, each enemy type marks itself dead, adds its maxHealth to score
            // and starts its death anim.
            if (type == 17 && anim != 14) {
                GameWorld.markDead(this);
                setAnim(14);
                GameWorld.score += maxHealth;
                return;
            }
            if (type == 24 && anim != 3) {
                GameWorld.markDead(this);
                GameWorld.score += maxHealth;
                setAnim(3);
                return;
            }
            // The anim check keeps a kill from being scored again while the death animation is
            // already playing or has ended.
            if (type == 5 && anim != 6 && anim != 7) {
                GameWorld.markDead(this);
                health = -1;
                GameWorld.score += maxHealth;
                setAnim(7);
                return;
            }
            if (type == 4 && anim != 6 && anim != 7) {
                GameWorld.markDead(this);
                health = -1;
                GameWorld.score += maxHealth;
                setAnim(7);
                return;
            }
            if (type == 23 && anim != 7 && anim != 8) {
                health = -1;
                GameWorld.markDead(this);
                GameWorld.score += maxHealth;
                setAnim(8);
            }
        }
    }

    /**
     * Clears the static actor references and the 32-slot pool. goalReached, lastTrigger,
     * teleportsLeft and the patrol fields keep their values.
     */
    public static final void resetStatics() {
        focusActor = null;
        pendingActor = null;
        stunTicks = 0;
        GameWorld.playerRef = null;
        GameWorld.secondaryFocus = null;
        for (int idx = 0; idx < 32; ++idx) {
            actorPool[idx] = null;
        }
    }

    /**
     * Level record layout: [0] type, [1] uid, [2] x, [3] y, [4] group, [5] starting animation
     * (kept in startAnim), and [6] flags, whose bit 0 is facing left. Later fields depend on the
     * type. Health is scaled by the level's percentage: base 40 at 25 percent gives 40 + 25 * 40 /
     * 100 = 50.
     */
    public Actor(final short[] data) {
        prevAnim = -1;
        distance = 10;
        range = 1;
        anim = -1;
        uid = data[1];
        startX = posX = data[2];
        startY = posY = data[3];
        // The fixed-point copies must match posX and posY before the first step, or step would
        // shift the actor.
        xSub = posX << 8;
        ySub = posY << 8;
        group = data[4];
        type = data[0];
        facingLeft = (data[6] & 1) != 0;
        flags = data[6];
        if (typeToSprite[type] != -1) {
            sprite = GameWorld.loadSprite(typeToSprite[type]);
        }
        // Per-type fields follow the seven common ones at indices that differ by type, so a record
        // must be long enough for everything its type reads.
        switch (type) {
            case 0: {
                depth = 101;
                break;
            }
            case 1: {
                depth = 100;
                break;
            }
            case 2: {
                depth = 99;
                break;
            }
            // Switch: record fields 11 to 15 feed updateSwitch's event, link, level, delay and
            // limit checks. A start anim of 2 also sets bit 16.
            case 3: {
                depth = 0;
                eventType = data[11];
                linkId = data[12];
                targetId = data[13];
                delay = data[14];
                limitX = data[15];
                if (data[5] == 2) {
                    flags |= 16;
                }
                startsActive = (group == 0);
                break;
            }
            case 4: {
                depth = 100;
                eventType = data[2];
                maxHealth = health = data[7] + levelStats[GameWorld.levelIndex][9] * data[7] / 100;
                attackPower = data[8];
                targetId = data[9];
                rangeY = data[10];
                dropType = data[11];
                break;
            }
            case 5: {
                depth = 100;
                maxHealth = health = data[7] + levelStats[GameWorld.levelIndex][9] * data[7] / 100;
                attackPower = data[8];
                dropType = data[9];
                break;
            }
            case 7: {
                depth = 302;
                targetId = data[11];
                eventType = 0;
                break;
            }
            case 10: {
                depth = 0;
                eventType = data[13];
                period = data[14];
                flags |= 16;
                startsActive = (group == 0);
                break;
            }
            case 11: {
                depth = 100;
                eventType = data[7];
                period = data[8];
                // Type 11 scales health the same way but leaves maxHealth at 0; its flyers copy
                // this health.
                health = data[9] + levelStats[GameWorld.levelIndex][9] * data[9] / 100;
                attackPower = data[10];
                break;
            }
            // range 2 lets blocks count as near one unit further out. Depth is 50 for start anim
            // 0, 0 for anims above 12 and 1 otherwise; start anim 9 also sets bit 32.
            case 13: {
                depth = 1;
                targetId = data[7];
                rangeX = data[8];
                if (data[5] == 0) {
                    depth = 50;
                }
                if (data[5] == 9) {
                    flags |= 32;
                }
                if (data[5] > 12) {
                    depth = 0;
                }
                range = 2;
                eventType = data[9];
                linkId = data[10];
                break;
            }
            case 17: {
                depth = 102;
                rangeX = data[7];
                eventType = data[8];
                maxHealth = health = data[9] + levelStats[GameWorld.levelIndex][9] * data[9] / 100;
                attackPower = data[10];
                targetId = data[11];
                rangeY = data[12];
                dropType = data[13];
                break;
            }
            case 20: {
                depth = 101;
                break;
            }
            case 21: {
                targetId = data[7];
                depth = 0;
                break;
            }
            case 23: {
                depth = 100;
                eventType = data[2];
                maxHealth = health = data[7] + levelStats[GameWorld.levelIndex][9] * data[7] / 100;
                attackPower = data[8];
                targetId = data[9];
                rangeY = data[10];
                dropType = data[11];
                break;
            }
            case 24: {
                depth = 102;
                rangeX = data[7];
                eventType = data[8];
                maxHealth = health = data[9] + levelStats[GameWorld.levelIndex][9] * data[9] / 100;
                attackPower = data[10];
                targetId = data[11];
                rangeY = data[12];
                dropType = data[13];
                break;
            }
            default: {
                System.out.println("Unknown Actor Type: " + type);
                break;
            }
        }
        // Type 10 keeps anim -1; every other type enters its start anim, which also loads
        // frameCount from the sprite.
        if (type != 10) {
            startAnim = data[5];
            setAnim(startAnim);
        }
        // Walking enemies, and blocks starting in anim 0, are dropped onto the ground at spawn by
        // settleGround, which steps them and computes their boxes.
        if (type == 4 || type == 23 || type == 17 || type == 24 || type == 5 || (type == 13 && anim == 0)) {
            settleGround();
        } else {
            // Types 7, 10 and 3 get fixed boxes from the record: data[7] and data[8] are the
            // offset from the position, data[9] and data[10] the size. Position (100, 200) with 0,
            // -40, 32, 40 gives {100, 160, 132, 200}. updateBox never recomputes these.
            if (type == 7 || type == 10 || type == 3) {
                box = new short[4];
                hitBox = new short[4];
                touchBox = new short[4];
                box[0] = (short)(data[7] + posX);
                box[1] = (short)(data[8] + posY);
                box[2] = (short)(box[0] + data[9]);
                box[3] = (short)(box[1] + data[10]);
                // Doors also get a hitBox at their position, sized by data[11] and data[12];
                // updateDoor's region 3 reads its far corner as an offset.
                if (type == 10) {
                    hitBox[0] = (short)posX;
                    hitBox[1] = (short)posY;
                    hitBox[2] = (short)(hitBox[0] + data[11]);
                    hitBox[3] = (short)(hitBox[1] + data[12]);
                }
                return;
            }
            updateBox();
        }
    }

    /**
     * Drops the actor straight down at full speed, one step per iteration, until onGround is set
     * or posY stops changing. lastY starts at 0, so an actor at y 0 that does not move stops after
     * one step. During a cutscene it does nothing for any actor but the player.
     */
    public final void settleGround() {
        if (cutscene && this != GameWorld.playerRef) {
            return;
        }
        velY = 4608;
        int lastY = 0;
        while (true) {
            step();
            if (lastY == posY) {
                break;
            }
            lastY = posY;
            if (onGround) {
                return;
            }
        }
    }

    /**
     * Kind 0 shifts depth by value. Kind 1 clears bit 32 for value 1, sets it for 0 and sets bit
     * 16 for 2. Kind 2 removes the actor, and any other kind does nothing.
     */
    final void applyEvent(final int kind, final int value) {
        switch (kind) {
            case 0: {
                if (value != 0) {
                    depth += value;
                    break;
                }
                break;
            }
            case 1: {
                if (value == 1) {
                    flags &= ~32;
                    break;
                }
                if (value == 0) {
                    flags |= 32;
                    break;
                }
                if (value == 2) {
                    flags |= 16;
                    break;
                }
                break;
            }
            case 2: {
                GameWorld.remove(this);
                break;
            }
        }
    }

    /**
     * Draw pass. Flag 16 limits drawing to actors passing isNearPlayer, and flag 128 hides the
     * sprite but not the player's trail. The animation advances even when nothing is drawn. While
     * animations are frozen, only the sprite in sprites[3] keeps playing. Always returns
     * true.
     */
    public final boolean update() {
        if ((flags & 16) == 0 || isNearPlayer()) {
            // Enemy types have their sprite's delay cleared before every draw.
            if (type == 4) {
                sprite.delay = 0;
            }
            if (type == 23) {
                sprite.delay = 0;
            }
            if (type == 5) {
                sprite.delay = 0;
            }
            if (type == 17) {
                sprite.delay = 0;
            }
            if (type == 24) {
                sprite.delay = 0;
            }
            // Type 1 selects the stage's anim from stageTable and draws mirrored, or unmirrored
            // when that entry is negative; type 2 takes its delay from the same row.
            if (type == 1) {
                if (stageTable[GameWorld.stage][0] >= 0) {
                    sprite.selectAnim(stageTable[GameWorld.stage][0]);
                    sprite.flipX = true;
                } else {
                    sprite.flipX = false;
                }
            }
            if (type == 2 && stageTable[GameWorld.stage][0] >= 0) {
                sprite.delay = stageTable[GameWorld.stage][2];
            }
            // The player's four trail snapshots are drawn before its sprite, so the sprite covers
            // them.
            if (type == 0) {
                for (int idx = 0; idx < 4; ++idx) {
                    drawHistory(GameWorld.cameraX, GameWorld.cameraY, idx);
                }
            }
            if ((flags & 128) == 0) {
                draw(GameWorld.cameraX, GameWorld.cameraY);
            }
        }
        if (!GameWorld.freezeAnims || this.sprite == GameWorld.sprites[3]) {
            this.advanceFrame();
        }
        return true;
    }

    /**
     * Replaces the child reference without clearing or removing the old child, unlike killChild.
     * The new child is registered with GameWorld.
     */
    public final void spawnChild(final int type, final int sprite, final int anim, final int depth) {
        if (child != null) {
            child = null;
        }
        child = this.spawnActor(type, sprite, anim, depth, true);
    }

    /**
     * Creates an actor at this one's position and facing, with uid -1 and distance 0, loads its
     * sprite by id, enters the anim and builds its boxes at that position. Callers that move it
     * afterwards leave its boxes at the spawn point until its next updateBox.
     */
    public final Actor spawnActor(final int type, final int sprite, final int anim, final int depth, final boolean register) {
        final Actor created = new Actor();
        created.uid = -1;
        created.distance = 0;
        created.type = type;
        created.sprite = GameWorld.loadSprite(sprite);
        created.setAnim(anim);
        created.depth = depth;
        created.posX = posX;
        created.posY = posY;
        created.facingLeft = facingLeft;
        created.updateBox();
        if (register) {
            GameWorld.register(created);
        }
        return created;
    }

    /**
     * Clears the child's boxes and link before dropping the reference; it does not call
     * GameWorld.remove on the child.
     */
    public final void killChild() {
        if (child != null) {
            child.clearRefs();
            child = null;
        }
    }

    /**
     * Per-tick logic. Physics comes first for the moving types, then the type's behaviour, then a
     * box rebuild if the anim changed. Last, facingLeft is copied into flag bit 1 for the sprite
     * calls.
     */
    public final void tick() {
        if (!dragging && (type == 0 || type == 4 || type == 23 || type == 17 || type == 24 || type == 12 || type == 22 || type == 5 || (type == 13 && (anim == 0 || anim == 1 || anim == 11)))) {
            step();
        }
        // While dragging, only the player's behaviour runs; every other actor stays frozen.
        if (dragging && type != 0) {
            return;
        }
        switch (type) {
            case 0: {
                updatePlayer();
                break;
            }
            // Types 1 and 2 follow the player's position and facing on every tick.
            case 1:
            case 2: {
                facingLeft = GameWorld.playerRef.facingLeft;
                posX = GameWorld.playerRef.posX;
                posY = GameWorld.playerRef.posY;
                break;
            }
            case 3: {
                updateSwitch();
                break;
            }
            case 4: {
                updateEnemyA();
                break;
            }
            case 5: {
                updateEnemyC();
                break;
            }
            case 7: {
                updateSensor();
                break;
            }
            case 10: {
                updateDoor();
                break;
            }
            case 11: {
                updateEmitter();
                break;
            }
            case 12: {
                updateFlyer();
                break;
            }
            case 13: {
                updateBlock();
                break;
            }
            case 17: {
                updateShell();
                break;
            }
            case 19: {
                updateEffect();
                break;
            }
            case 21: {
                updatePickup();
                break;
            }
            case 22: {
                updateShot();
                break;
            }
            case 23: {
                updateEnemyB();
                break;
            }
            case 24: {
                updateWalker();
                break;
            }
            default:
                break;
        }
        // Rebuilds the boxes after an anim change so the next actor's overlap tests see the new
        // frame.
        if (boxDirty) {
            updateBox();
        }
        if (facingLeft) {
            flags |= 1;
        } else {
            flags &= ~1;
        }
    }

    /**
     * Type 22 shot behaviour. Shots fly in anim 1 or 2; on contact anim 1 switches to anim 0,
     * which plays once and then removes the shot.
     */
    private void updateShot() {
        // A shot in an anim other than 0 and 1 is removed at once when it stops being near, meets
        // a tile or touches the player; it then falls out of the switch untouched.
        if (anim != 1 && anim != 0 && (!isNearPlayer() || tileBelow > 0 || hitsCeiling || hitsGround || hitsLeft || hitsRight || overlaps(box, GameWorld.playerRef.box) || overlaps(box, GameWorld.playerRef.hitBox))) {
            GameWorld.remove(this);
        }
        switch (anim) {
            case 1: {
                // Group 1 shots stop sideways within 20 px of the player's x, and switch to anim 0
                // once their y is within 20 px of the player's box top or bottom, or between the
                // two.
                if (group == 1 && Math.abs(posX - GameWorld.playerRef.posX) < 20) {
                    accelX = velX = 0;
                    if (Math.abs(posY - GameWorld.playerRef.box[1]) < 20 || Math.abs(posY - GameWorld.playerRef.box[3]) < 20 || (posY > GameWorld.playerRef.box[1] && posY < GameWorld.playerRef.box[3])) {
                        accelY = velY = 0;
                        setAnim(0);
                    }
                }
                if (tileBelow > 0 || hitsCeiling || hitsGround || hitsLeft || hitsRight || overlaps(box, GameWorld.playerRef.box) || overlaps(box, GameWorld.playerRef.hitBox)) {
                    accelX = velX = 0;
                    accelY = velY = 0;
                    setAnim(0);
                    break;
                }
                break;
            }
            case 0: {
                if (this.isAnimDone()) {
                    GameWorld.remove(this);
                    return;
                }
                break;
            }
        }
    }

    /**
     * Player behaviour, a state machine over the current anim. Before the switch it applies global
     * conditions (transition, cutscene, edit dragging, goal, death, summon, energy) and relinks
     * blocks. After it, deadly tiles are checked, hazards deal damage and a trail snapshot is
     * recorded; dying anim 22 returns before that part.
     */
    private void updatePlayer() {
        if (GameWorld.transitioning) {
            return;
        }
        if (cutscene && GameWorld.playerRef.anim != 5) {
            GameWorld.playerRef.setAnim(5);
        }
        // Edit-mode dragging moves 20 px per tick for the first pressed or held mask among 4112,
        // 8256, 16388 and 33024, zeroes velocity and drops the block links.
        if (editMode && dragging) {
            velY = velX = 0;
            if (GameWorld.wasPressed(4112) || GameWorld.isDown(4112)) {
                posX -= 20;
            } else if (GameWorld.wasPressed(8256) || GameWorld.isDown(8256)) {
                posX += 20;
            } else if (GameWorld.wasPressed(16388) || GameWorld.isDown(16388)) {
                posY -= 20;
            } else if (GameWorld.wasPressed(33024) || GameWorld.isDown(33024)) {
                posY += 20;
            }
            above = null;
            leftNeighbour = null;
            rightNeighbour = null;
            return;
        }
        // While goalFlag is set, the player is held still in anim 5 on every tick.
        if (GameWorld.goalFlag) {
            GameWorld.playerRef.velX = GameWorld.playerRef.accelX = GameWorld.playerRef.velY = GameWorld.playerRef.accelY = 0;
            GameWorld.playerRef.setAnim(5);
        }
        if (stunTicks > 0) {
            --stunTicks;
        }
        if (health <= 0 && anim != 22 && anim != 23) {
            this.setAnim(22);
        }
        // Leaving the supporting block's box drops the link and all sideways motion.
        if (above != null && !overlaps(box, above.box)) {
            above = null;
            accelX = velX = 0;
        }
        // A summon request plays anim 26 with an effect child in anim 7, whose depth is set to the
        // player's plus 1; anim 26 clears the request again when it ends.
        if (GameWorld.summonRequested && !cutscene) {
            setAnim(26);
            this.setChildEffect(7, true, posX, posY);
            child.depth = depth + 1;
            GameWorld.summonRequested = false;
        }
        // Energy regenerates one point on every third frame while alive, so going from 0 to 30
        // takes 90 frames.
        if (health > 0 && energy < maxEnergy && GameWorld.frameCounter % 3 == 0) {
            ++energy;
        }
        // Block links are rebuilt before the switch because pushing, dashing and landing read
        // them.
        linkNeighbours();
        switch (anim) {
            // Attack started from anim 9; it returns to 9 when done.
            case 0: {
                accelY = accelX = velY = velX = 0;
                if (this.isAnimDone()) {
                    this.setAnim(9);
                    break;
                }
                break;
            }
            // Air attacks started from 11 and 13: anim 1 returns to 11 and anim 14 to 13 when
            // done.
            case 1:
            case 14: {
                if (!this.isAnimDone()) {
                    break;
                }
                if (anim == 1) {
                    this.setAnim(11);
                    break;
                }
                setAnim(13);
                break;
            }
            // Ground attack. When it ends, holding mask 65568 with energyCost[4] available starts
            // the charge anim 20 with chargeTicks at 10; otherwise the player goes back to 5.
            case 2: {
                accelY = accelX = velY = velX = 0;
                if (this.isAnimDone()) {
                    if (GameWorld.isDown(65568) && energy >= energyCost[4]) {
                        energy -= energyCost[4];
                        setAnim(20);
                        GameWorld.consumeInput();
                        chargeTicks = 10;
                        break;
                    }
                    this.setAnim(5);
                }
                break;
            }
            case 3: {
                if (this.isAnimDone()) {
                    this.setAnim(5);
                    break;
                }
                break;
            }
            // Anim 4 is used by the two copies tryAction spawns: when done, each ends the cutscene
            // and removes itself.
            case 4: {
                if (this.isAnimDone()) {
                    cutscene = false;
                    GameWorld.remove(this);
                    break;
                }
                break;
            }
            // Anim 7 counts run ticks and then falls through into the shared handling of 5, 6 and
            // 9.
            case 7: {
                ++runTicks;
            }
            case 5:
            case 6:
            case 9: {
                if (anim == 9) {
                    accelY = accelX = velY = velX = 0;
                }
                // In a cutscene these anims stop sideways motion and take no input.
                if (cutscene) {
                    velX = 0;
                    break;
                }
                this.tryAction();
                break;
            }
            // Jump start. Right after anim 9 with a solid tile above (7 or more), it aborts back
            // to 9. Otherwise it turns into 11 when done and drops the block link.
            case 10: {
                if (tileTop >= 7 && prevAnim == 9) {
                    this.setAnim(9);
                    accelY = accelX = velY = velX = 0;
                }
                if (this.isAnimDone()) {
                    this.setAnim(11);
                    above = null;
                    break;
                }
                break;
            }
            case 11:
            case 13: {
                // Rising uses the jump's gravity of 486. From the top of the arc it switches to
                // 1536 (6 px per tick per tick), so falls are faster than rises.
                if (velY >= 0) {
                    accelY = 1536;
                }
                // With the double-jump pickup, tryJump runs on every airborne tick and also steers
                // sideways on the masks it checks.
                if (GameWorld.hasDoubleJump) {
                    this.tryJump();
                }
                if (GameWorld.wasPressed(65568) && energy >= energyCost[0]) {
                    energy -= energyCost[0];
                    setAnim(1);
                } else if (GameWorld.wasPressed(33024) && energy >= energyCost[0]) {
                    energy -= energyCost[0];
                    setAnim(14);
                }
                // Still airborne with no block under it: keep falling. On landing on a block, posY
                // is set to the block's top, then all motion stops and anim 12 starts.
                if (!onGround && above == null) {
                    break;
                }
                if (above != null) {
                    posY = above.box[1];
                    accelY = 0;
                    velY = 0;
                }
                accelY = accelX = velY = velX = 0;
                this.setAnim(12);
                break;
            }
            // Landing recovery. Holding mask 94324 hands over to tryAction at once and a 16398
            // press jumps; otherwise it ends in 9 under a ceiling or in 5.
            case 12: {
                velX = 0;
                velY = 0;
                accelY = 0;
                if (GameWorld.isDown(94324)) {
                    child = null;
                    this.tryAction();
                    break;
                }
                if (GameWorld.wasPressed(16398)) {
                    this.tryJump();
                    break;
                }
                if (this.isAnimDone()) {
                    child = null;
                    this.setAnim(hitsCeiling ? 9 : 5);
                    break;
                }
                if ((!facingLeft && (tileUnder == 4 || tileUnder == 5)) || (facingLeft && (tileUnder == 3 || tileUnder == 2))) {
                    break;
                }
                break;
            }
            // Fall without jump control at full speed until ground or a block supports the player,
            // then anim 12.
            case 15: {
                if (!onGround && above == null) {
                    velY = 4608;
                    accelY = 1536;
                    break;
                }
                if (above != null) {
                    posY = above.box[1];
                    accelY = 0;
                    velY = 0;
                }
                this.setAnim(12);
                break;
            }
            // Dash anims 16 and 17 stop against an adjacent block and snap so the boxes meet. For
            // example, a 20 px wide player beside a block whose right edge is at 100 gets posX
            // 109. Losing support starts a fall in 15.
            case 16:
            case 17: {
                if ((velX < 0 && leftNeighbour != null) || (velX > 0 && rightNeighbour != null)) {
                    accelX = velX = 0;
                    if (leftNeighbour != null) {
                        posX = leftNeighbour.box[2] + (box[2] - box[0]) / 2 - 1;
                    }
                    if (rightNeighbour != null) {
                        posX = rightNeighbour.box[0] - (box[2] - box[0]) / 2 + 1;
                    }
                }
                if (!onGround && above == null) {
                    startFall(0, 15);
                }
                if (this.isAnimDone()) {
                    this.setAnim(5);
                    break;
                }
                break;
            }
            // Mask 65568 with energyCost[3] available turns 18 into 19; both fall through and
            // return to 9 when done.
            case 18: {
                if (GameWorld.wasPressed(65568) && energy >= energyCost[3]) {
                    energy -= energyCost[3];
                    this.setAnim(19);
                }
            }
            case 19: {
                if (this.isAnimDone()) {
                    this.setAnim(9);
                    break;
                }
                break;
            }
            case 20: {
                accelY = accelX = velY = velX = 0;
                // Post-decrement: with chargeTicks at 10, the charge holds for up to 11 ticks (10
                // down to 0) or until the button is released.
                if (chargeTicks-- >= 0 && !GameWorld.wasReleased(65568)) {
                    break;
                }
                GameWorld.setMode(2);
                this.setAnim(3);
                break;
            }
            // Hurt anim from damagePlayer. Motion is held at zero until done, then the player goes
            // to 5 on the ground or 15 in the air.
            case 21: {
                velY = 0;
                velX = 0;
                accelY = 0;
                accelX = 0;
                if (this.isAnimDone()) {
                    if (onGround) {
                        this.setAnim(5);
                        break;
                    }
                    setAnim(15);
                    break;
                }
                break;
            }
            // Dying. Sideways speed quarters each tick, so 2048 becomes 512 and then 128. The
            // return skips the tile, hazard and trail code below.
            case 22: {
                velX >>= 2;
                velY = 0;
                accelY = 0;
                if (this.isAnimDone()) {
                    this.setAnim(23);
                }
                return;
            }
            // Dead. When done, if the exit is not yet locked, a wipe of step 5 starts timed from
            // now and exitLocked is set, so this runs only once.
            case 23: {
                if (this.isAnimDone() && !GameWorld.exitLocked) {
                    GameWorld.wipeAllowed = false;
                    GameWorld.wipeActive = true;
                    GameWorld.exitLocked = true;
                    GameWorld.wipeStep = 5;
                    GameWorld.wipeStart = System.currentTimeMillis();
                    GameWorld.goalFlag = false;
                    break;
                }
                break;
            }
            // Pushing. The link is dropped when there is no neighbour or the boxes separate. A
            // push goes ahead only when several conditions all hold: the direction is held, the
            // player is supported, and the block has no neighbour beyond it and nothing resting on
            // it. There must also be no wall or ramp at its far side, and hasPush must be set.
            // The block is then placed against the player, and the player moves 3 px per tick
            // (768).
            case 24: {
                if ((leftNeighbour == null && rightNeighbour == null) || (leftNeighbour != null && !overlaps(box, leftNeighbour.box)) || (rightNeighbour != null && !overlaps(box, rightNeighbour.box))) {
                    if (leftNeighbour != null) {
                        leftNeighbour = null;
                    }
                    if (rightNeighbour != null) {
                        rightNeighbour = null;
                    }
                    this.setAnim(5);
                    GameWorld.consumeInput();
                    break;
                }
                if (leftNeighbour != null && rightNeighbour == null && facingLeft) {
                    final boolean hitRamp = leftNeighbour.hasRampAtSide(true);
                    final boolean touchWall = leftNeighbour.touchesWall(true);
                    if (!GameWorld.wasPressed(4112) && !GameWorld.isDown(4112) || !onGround && above == null || leftNeighbour.leftNeighbour != null || leftNeighbour.below != null || hitRamp || touchWall || !GameWorld.hasPush) {
                        if (!GameWorld.wasPressed(4112) && !GameWorld.isDown(4112)) {
                            velY = 0;
                            velX = 0;
                            posX = leftNeighbour.box[2] + (box[2] - box[0]) / 2 - 1;
                            this.setAnim(5);
                            break;
                        }
                        // Reached when the direction is held but the push was refused. If every
                        // block-side test passed, only the player's own support failed, and
                        // velocity and position are left as they are; otherwise the player stops
                        // flush against the block.
                        if (!hitRamp && !touchWall && leftNeighbour.leftNeighbour == null && leftNeighbour.below == null && GameWorld.hasPush) {
                            break;
                        }
                        velY = 0;
                        velX = 0;
                        posX = leftNeighbour.box[2] + (box[2] - box[0]) / 2 - 1;
                        break;
                    }
                    // The block is centred one half-width sum beside the player: a 20 px player
                    // and a 24 px block put the block's posX 22 px to the left. It moves by a
                    // direct posX write, which the block's next step folds into its fixed-point
                    // position.
                    leftNeighbour.posX = posX - (box[2] - box[0] + leftNeighbour.box[2] - leftNeighbour.box[0]) / 2;
                    velX = -768;
                    break;
                }
                if (leftNeighbour == null && rightNeighbour != null && !facingLeft) {
                    final boolean hitRamp = rightNeighbour.hasRampAtSide(false);
                    final boolean touchWall = rightNeighbour.touchesWall(false);
                    if (!GameWorld.wasPressed(8256) && !GameWorld.isDown(8256) || !onGround && above == null || rightNeighbour.rightNeighbour != null || rightNeighbour.below != null || hitRamp || touchWall || !GameWorld.hasPush) {
                        if (!GameWorld.wasPressed(8256) && !GameWorld.isDown(8256)) {
                            velY = 0;
                            velX = 0;
                            posX = rightNeighbour.box[0] - (box[2] - box[0]) / 2 + 1;
                            this.setAnim(5);
                            break;
                        }
                        if (!hitRamp && !touchWall && rightNeighbour.rightNeighbour == null && rightNeighbour.below == null && GameWorld.hasPush) {
                            break;
                        }
                        velY = 0;
                        velX = 0;
                        posX = rightNeighbour.box[0] - (box[2] - box[0]) / 2 + 1;
                        break;
                    }
                    rightNeighbour.posX = posX + (box[2] - box[0] + rightNeighbour.box[2] - rightNeighbour.box[0]) / 2;
                    velX = 768;
                }
                break;
            }
            case 26: {
                velY = 0;
                velX = 0;
                accelY = 0;
                accelX = 0;
                if (this.isAnimDone()) {
                    GameWorld.summonRequested = false;
                    this.setAnim(5);
                    break;
                }
                break;
            }
            default: {
                if (this.isAnimDone()) {
                    this.tryAction();
                    break;
                }
                break;
            }
        }
        // Tile code 8 under the box centre, or at posX and posY, puts the player in anim 22 with
        // no vertical motion. Otherwise hazards deal damage and a trail snapshot is taken on every
        // frame.
        if (tileUnder != 8 && !onDeadlyTile()) {
            this.damagePlayer();
            recordHistory(1);
            return;
        }
        velY = 0;
        accelY = 0;
        this.setAnim(22);
    }

    /**
     * Sideways speed is 1792, which is 7 px per tick. A ground jump starts at -4608 (18 px up). A
     * second jump from anim 11 costs energyCost[1] and starts at -3584 (14 px). Both fall under
     * gravity 486, so a ground jump rises for about 9.5 ticks. When mask 4112 or 8256 was just
     * pressed, this only sets sideways speed and returns.
     */
    private void tryJump() {
        if (GameWorld.wasPressed(4112)) {
            velX = -1792;
            return;
        }
        if (GameWorld.wasPressed(8256)) {
            velX = 1792;
            return;
        }
        // A jump press is refused in anim 13, and in 11 unless energyCost[1] can be paid; from any
        // other anim it starts a ground jump in anim 10.
        if (GameWorld.wasPressed(16398) && (GameWorld.playerRef.anim != 13 && GameWorld.playerRef.anim != 11 || (GameWorld.playerRef.anim == 11 && energy >= energyCost[1]))) {
            if (GameWorld.playerRef.anim == 11 && energy >= energyCost[1]) {
                energy -= energyCost[1];
                this.setAnim(13);
                if (GameWorld.wasPressed(4114)) {
                    velX = -1792;
                } else if (GameWorld.wasPressed(8264)) {
                    velX = 1792;
                }
                velY = -3584;
                accelX = 0;
                accelY = 486;
            } else {
                if (GameWorld.wasPressed(4114)) {
                    velX = -1792;
                } else if (GameWorld.wasPressed(8264)) {
                    velX = 1792;
                }
                velY = -4608;
                accelX = 0;
                accelY = 486;
                this.setAnim(10);
            }
            // Pressing mask 4114 while facing right, or 8264 while facing left, during the jump
            // turns the player around.
            if ((!facingLeft && GameWorld.wasPressed(4114)) || (facingLeft && GameWorld.wasPressed(8264))) {
                facingLeft = !facingLeft;
            }
        }
    }

    /**
     * Input handler for the standing anims. It checks a fixed priority and acts on the first
     * match: mask 1 special, 65568 attack, 640 dash, 16398 jump, 33024 down, then held 4112 or
     * 8256. It returns false only when it starts a fall.
     */
    private boolean tryAction() {
        eventType = 0;
        // Special: two player-type copies in anim 4, facing opposite ways, carrying the current
        // health and bit 16, followed by a 48-tick cutscene in mode 3.
        if (GameWorld.wasPressed(1) && energy >= energyCost[5]) {
            energy -= energyCost[5];
            final Actor shieldL = this.spawnActor(0, 0, 4, 100, true);
            shieldL.facingLeft = false;
            shieldL.health = health;
            shieldL.flags |= 16;
            final Actor shieldR = this.spawnActor(0, 0, 4, 100, true);
            shieldR.facingLeft = true;
            shieldR.health = health;
            shieldR.flags |= 16;
            cutscene = true;
            cutsceneTicks = 48;
            GameWorld.setMode(3);
            return true;
        }
        if (GameWorld.wasPressed(65568) && energy >= energyCost[0]) {
            energy -= energyCost[0];
            // From anim 9 the attack is anim 0; from the others it is anim 2.
            if (anim == 9) {
                setAnim(0);
            } else {
                setAnim(2);
            }
            return true;
        }
        if (GameWorld.wasPressed(640) && GameWorld.hasDash && energy >= energyCost[2]) {
            energy -= energyCost[2];
            // A solid tile above right after 5, 10 or 18 turns the dash into anim 9 instead, and
            // the energy is still spent.
            if (tileTop >= 7 && (prevAnim == 5 || prevAnim == 10 || prevAnim == 18)) {
                this.setAnim(9);
                accelY = accelX = velY = velX = 0;
                return true;
            }
            // With mask 128 also pressed, the anim choice is swapped and velX is -4608 (18 px per
            // tick to the left); otherwise it is +4608. A blocked way ahead or an adjacent block
            // in that direction leaves it at zero.
            if (GameWorld.wasPressed(128)) {
                this.setAnim(facingLeft ? 16 : 17);
                velX = (isBlockedAhead() ? 0 : -4608);
                if ((velX < 0 && leftNeighbour != null) || (velX > 0 && rightNeighbour != null)) {
                    accelX = 0;
                    velX = 0;
                }
            } else {
                this.setAnim(!facingLeft ? 16 : 17);
                velX = (isBlockedAhead() ? 0 : 4608);
                if ((velX < 0 && leftNeighbour != null) || (velX > 0 && rightNeighbour != null)) {
                    accelX = 0;
                    velX = 0;
                }
            }
            GameWorld.consumeInput();
            return true;
        }
        if (GameWorld.wasPressed(16398)) {
            this.tryJump();
            return true;
        }
        // From anim 9 over a code 6 floor, the player falls in 11 after moving 25 px down. From 9
        // with the slide pickup, it slides in 18 at 3840 (15 px per tick). Otherwise it enters 9.
        if (GameWorld.wasPressed(33024)) {
            if (anim == 9 && tileBelow == 6) {
                setAnim(11);
                posY += 25;
            } else if (anim == 9 && GameWorld.hasSlide) {
                setAnim(18);
                velX = (facingLeft ? -3840 : 3840);
            } else {
                this.setAnim(9);
            }
            GameWorld.consumeInput();
            return true;
        }
        // Holding a direction while facing the other way only turns around on this tick. Facing
        // it, an adjacent block starts pushing in anim 24, a solid tile above after 5, 10 or 18
        // enters 9, and otherwise tryRun starts a run.
        if (GameWorld.isDown(4112)) {
            if (facingLeft) {
                if (leftNeighbour != null) {
                    this.setAnim(24);
                    return true;
                }
                if (tileTop >= 7 && (prevAnim == 5 || prevAnim == 10 || prevAnim == 18)) {
                    this.setAnim(9);
                    accelY = accelX = velY = velX = 0;
                    return true;
                }
                return tryRun();
            } else {
                facingLeft = true;
            }
        } else if (GameWorld.isDown(8256)) {
            if (!facingLeft) {
                if (rightNeighbour != null) {
                    this.setAnim(24);
                    return true;
                }
                if (tileTop >= 7 && (prevAnim == 5 || prevAnim == 10 || prevAnim == 18)) {
                    this.setAnim(9);
                    accelY = accelX = velY = velX = 0;
                    return true;
                }
                return tryRun();
            } else {
                facingLeft = false;
            }
        }
        // Motion is kept only after anims 7, 10, 11, 13 and 14; after any other anim every
        // velocity and acceleration is zeroed.
        if (prevAnim != 7 && prevAnim != 10 && prevAnim != 11 && prevAnim != 13 && prevAnim != 14) {
            accelY = accelX = velY = velX = 0;
        }
        // Coming out of the hurt anim into 5 without support, the player is nudged 1 px down and
        // marked grounded, so the check below does not start a fall on this tick.
        if (anim == 5 && prevAnim == 21 && !onGround && above == null) {
            ++posY;
            onGround = true;
        }
        // A run whose braking has brought velX to 0 ends in anim 5; without support, any idle
        // state starts a fall in 15.
        if (velX == 0 && anim == 7 && (onGround || above != null)) {
            this.setAnim(5);
        } else if (!onGround && above == null) {
            startFall(0, 15);
            return false;
        }
        return true;
    }

    /**
     * Starts a run at 8 px per tick (2048), braked by 256 per tick; step stops it at zero.
     * runTicks restarts only when the run is new.
     */
    private boolean tryRun() {
        velY = 0;
        if (!onGround && above == null) {
            startFall(0, 15);
            return false;
        }
        if (anim != 7) {
            runTicks = 0;
        }
        this.setAnim(7);
        velX = (facingLeft ? -2048 : 2048);
        accelX = (facingLeft ? 256 : -256);
        return true;
    }

    /**
     * Reuses the existing child when there is one, or spawns a type 19 effect from sprite 11 one
     * depth below. It then places and turns the child. A reused child keeps its current anim, so
     * childAnim matters only on spawn.
     */
    private void setChildEffect(final int childAnim, final boolean left, final int x, final int y) {
        if (child == null) {
            spawnChild(19, 11, childAnim, depth - 1);
        }
        child.facingLeft = left;
        child.posX = x;
        child.posY = y;
    }

    /**
     * Free-standing type 19 effect at the given spot; updateEffect removes it when its anim ends.
     */
    private Actor spawnEffect(final int effectAnim, final boolean left, final int x, final int y, final int effectDepth) {
        final Actor actor = spawnActor(19, 11, effectAnim, effectDepth, true);
        actor.facingLeft = left;
        actor.posX = x;
        actor.posY = y;
        return actor;
    }

    /**
     * Type 17 behaviour. It waits (0, 1), walks to the anchor x targetId (3), arrives (4) and
     * pauses (5, 6), then teleports (8), fires a bolt (9) or charges (7, then 10 or 11, landing in
     * 12); anim 14 is death. Health at 2/3 and 1/3 of maxHealth picks harder moves, so maxHealth
     * 90 gives thresholds of 60 and 30.
     */
    private void updateShell() {
        updateBox();
        focusActor = this;
        collideResult = collisionKind(GameWorld.playerRef, this);
        switch (anim) {
            case 0:
            case 1: {
                if (!isFacing(GameWorld.playerRef)) {
                    facingLeft = !facingLeft;
                }
                if (collideResult > 0) {
                    setAnim(3);
                    break;
                }
                break;
            }
            case 2: {
                if (this.isAnimDone()) {
                    setAnim(3);
                    break;
                }
                break;
            }
            case 3: {
                // Walks at 4 px per tick. It arrives within 20 px of targetId or once it has
                // passed it, then snaps onto it.
                velX = (facingLeft ? -1024 : 1024);
                if (Math.abs(posX - targetId) < 20 || (facingLeft && posX < targetId) || (!facingLeft && posX > targetId)) {
                    accelY = accelX = velY = velX = 0;
                    posX = targetId;
                    if (!isFacing(GameWorld.playerRef)) {
                        facingLeft = !facingLeft;
                    }
                    setAnim(4);
                    break;
                }
                break;
            }
            case 4: {
                if (this.isAnimDone()) {
                    accelY = accelX = velY = velX = 0;
                    // The pause spot is 95 px beside the anchor on the side it faces and 143 px
                    // above rangeY; a 30-tick wait follows.
                    posX = targetId + (facingLeft ? -95 : 95);
                    posY = rangeY - 143;
                    setAnim((health < maxHealth * 2 / 3) ? 6 : 5);
                    waitTicks = 30;
                    break;
                }
                break;
            }
            case 5:
            case 6: {
                accelY = accelX = velY = velX = 0;
                // waitTicks is post-decremented, so a wait of 30 lasts 31 ticks.
                if (waitTicks-- <= 0) {
                    child = null;
                    // teleportsLeft is static, so all actors share it. It allows at most three
                    // teleports in a row and is reset to 3 after a charge.
                    if (health < maxHealth * 2 / 3 && Math.abs(posX - GameWorld.playerRef.posX) > 120 && teleportsLeft > 0) {
                        --teleportsLeft;
                        posX = targetId;
                        posY = rangeY - 143;
                        waitTicks = 30;
                        setAnim(8);
                        break;
                    }
                    // Below 1/3 health it moves to bolt anim 9 instead of charging.
                    if (health < maxHealth / 3) {
                        accelY = accelX = velY = velX = 0;
                        posX = targetId + (facingLeft ? -95 : 95);
                        posY = rangeY - 143;
                        setAnim(9);
                        break;
                    }
                    // The default is to turn and charge, which also refills teleportsLeft.
                    facingLeft = !facingLeft;
                    setAnim(7);
                    teleportsLeft = 3;
                    break;
                } else {
                    break;
                }
            }
            case 7: {
                // The charge launches on the first tick of frame 1 at 15 px per tick sideways and
                // 18 down, and stops sideways within 20 px of the player's x.
                if (frame == 1 && frameTick == 0) {
                    velX = (facingLeft ? -3840 : 3840);
                    velY = 4608;
                }
                if (Math.abs(posX - GameWorld.playerRef.posX) < 20) {
                    velX = accelX = 0;
                }
                // Below 2/3 health the landing anim is 11, with effect child anim 5 attached.
                if (this.isAnimDone()) {
                    this.setAnim((health < maxHealth * 2 / 3) ? 11 : 10);
                    if (anim == 11) {
                        this.setChildEffect(5, facingLeft, posX, posY);
                        break;
                    }
                }
                break;
            }
            case 8: {
                accelY = accelX = velY = velX = 0;
                if (this.isAnimDone()) {
                    facingLeft = !facingLeft;
                    accelY = accelX = velY = velX = 0;
                    posX = targetId + (facingLeft ? -95 : 95);
                    posY = rangeY - 143;
                    this.setAnim((health < maxHealth * 2 / 3) ? 6 : 5);
                    if (anim == 6) {
                        this.setChildEffect(4, facingLeft, posX, posY);
                        break;
                    }
                    break;
                }
                break;
            }
            case 9: {
                // On the first tick of frame 2 a group 1 bolt (type 22, anim 1) leaves the hitBox
                // corner toward the player at 4 px per tick, falling under 512. Group 1 makes
                // updateShot stop it beside the player.
                if (frame == 2 && frameTick == 0) {
                    final Actor bolt = this.spawnActor(22, 13, 1, 300, true);
                    bolt.attackPower = attackPower;
                    bolt.posX = hitBox[0];
                    bolt.posY = hitBox[1];
                    bolt.group = 1;
                    bolt.velX = (GameWorld.playerRef.posX < posX) ? -1024 : 1024;
                    bolt.velY = 0;
                    bolt.accelY = 512;
                }
                if (this.isAnimDone()) {
                    // After the bolt, a roll above 4 of randomInt(0, 9) turns and charges;
                    // anything else pauses in 5.
                    if (GameWorld.randomInt(0, 9) > 4) {
                        facingLeft = !facingLeft;
                        setAnim(7);
                        break;
                    }
                    this.setAnim(5);
                    break;
                } else {
                    break;
                }
            }
            // Anim 11 keeps its effect child on the actor each tick, then shares anim 10's landing
            // code.
            case 11: {
                this.setChildEffect(5, facingLeft, posX, posY);
            }
            case 10: {
                accelY = 1536;
                if (Math.abs(posX - GameWorld.playerRef.posX) < 20) {
                    velX = accelX = 0;
                }
                // On landing, anim 11 releases its child and leaves a shockwave effect (anim 3)
                // carrying this actor's attackPower; both anims then recover in 12.
                if (onGround) {
                    accelY = accelX = velY = velX = 0;
                    if (anim == 11) {
                        child = null;
                        final Actor shockwave = this.spawnEffect(3, facingLeft, posX, posY, depth - 1);
                        shockwave.attackPower = attackPower;
                    }
                    this.setAnim(12);
                    break;
                }
                break;
            }
            case 12: {
                if (this.isAnimDone()) {
                    // Faces the anchor and walks back to it.
                    facingLeft = (targetId < posX);
                    this.setAnim(3);
                    break;
                }
                break;
            }
            // Death: pinned at (targetId, rangeY) with health 0 until the anim ends, then effects,
            // drops and removal.
            case 14: {
                health = 0;
                posX = targetId;
                posY = rangeY;
                if (this.isAnimDone()) {
                    this.spawnEffect(2, false, posX, posY, depth - 1);
                    this.spawnEffect(1, false, posX, posY, depth - 2);
                    spawnDrops(dropType);
                    GameWorld.remove(this);
                    break;
                }
                break;
            }
        }
        checkPlayerHit();
    }

    /**
     * patrolDir, volleyCooldown and patrolAfterHit are static, so all walkers share them. Beyond
     * 250 px from its start, the walker heads toward the player's side.
     */
    private void updateWalker() {
        updateBox();
        focusActor = this;
        if (!isFacing(GameWorld.playerRef)) {
            facingLeft = !facingLeft;
        }
        switch (anim) {
            case 0:
            case 1: {
                if (anim == 0) {
                    accelY = accelX = velY = velX = 0;
                }
                // Beyond 250 px from startX, patrolDir points toward the player's side. While it
                // is non-zero, the walker moves at 8 px per tick in its sign.
                if (Math.abs(startX - posX) >= 250) {
                    patrolDir = ((posX > GameWorld.playerRef.posX) ? -100 : 100);
                }
                if (patrolDir != 0) {
                    velX = ((patrolDir > 0) ? 2048 : -2048);
                    // patrolDir clears once the player is more than 150 px away after a hit, or
                    // when the walker is back within 250 px of its start with the player more than
                    // 100 px away.
                    if ((patrolAfterHit && Math.abs(GameWorld.playerRef.posX - posX) > 150) || (!patrolAfterHit && Math.abs(startX - posX) < 250 && Math.abs(GameWorld.playerRef.posX - posX) > 100)) {
                        patrolDir = 0;
                        patrolAfterHit = false;
                    }
                } else if (Math.abs(GameWorld.playerRef.posX - posX) <= 100 && GameWorld.randomInt(0, 9) < 4) {
                    setAnim(1);
                    velX = (facingLeft ? 2048 : -2048);
                } else if (volleyCooldown < 0 && Math.abs(GameWorld.playerRef.posX - posX) < 200 && Math.abs(GameWorld.playerRef.posX - posX) > 100) {
                    setAnim((GameWorld.randomInt(0, 9) < 5) ? 4 : 5);
                    accelY = accelX = velY = velX = 0;
                } else if (anim != 0 && Math.abs(GameWorld.playerRef.posX - posX) > 100) {
                    setAnim(0);
                    accelY = accelX = velY = velX = 0;
                }
                // Every walker in anim 0 or 1 decrements the shared counter on each tick.
                --volleyCooldown;
                break;
            }
            // After the hurt anim it moves right at 8 px per tick (patrolDir 50) until the player
            // is more than 150 px away.
            case 2: {
                accelY = accelX = velY = velX = 0;
                if (this.isAnimDone()) {
                    setAnim(1);
                    patrolDir = 50;
                    patrolAfterHit = true;
                    break;
                }
                break;
            }
            case 3: {
                accelY = accelX = velY = velX = 0;
                if (this.isAnimDone()) {
                    this.spawnEffect(2, false, posX, posY, depth - 1);
                    this.spawnEffect(1, false, posX, posY, depth - 2);
                    spawnDrops(dropType);
                    GameWorld.remove(this);
                    break;
                }
                break;
            }
            case 4:
            case 5: {
                // Fires on the first tick of frame 1, or of any frame 0..2 at 1/3 health or below.
                // At 2/3 health or below, each volley is three shots 20 px apart at 6 px per tick.
                // volleyCooldown = 18 then holds back the next volley until it goes negative in
                // anims 0 and 1.
                if ((frame == 1 || (frame < 3 && health <= maxHealth / 3)) && frameTick == 0) {
                    final Actor shotA = this.spawnActor(22, 13, 2, 300, true);
                    shotA.attackPower = attackPower;
                    shotA.velX = (facingLeft ? -1536 : 1536);
                    shotA.posX = hitBox[0];
                    shotA.posY = hitBox[1];
                    if (health <= 2 * maxHealth / 3) {
                        final Actor shotB = this.spawnActor(22, 13, 2, 300, true);
                        shotB.attackPower = attackPower;
                        shotB.velX = (facingLeft ? -1536 : 1536);
                        shotB.posX = hitBox[0];
                        shotB.posY = hitBox[1] - 20;
                        final Actor shotC = this.spawnActor(22, 13, 2, 300, true);
                        shotC.attackPower = attackPower;
                        shotC.velX = (facingLeft ? -1536 : 1536);
                        shotC.posX = hitBox[0];
                        shotC.posY = hitBox[1] + 20;
                    }
                    volleyCooldown = 18;
                }
                if (this.isAnimDone()) {
                    this.setAnim(0);
                    break;
                }
                break;
            }
        }
        checkPlayerHit();
    }

    /**
     * Region behaviour for type 10, keyed by eventType. Kinds 10 to 13 publish one box edge to
     * GameWorld.lockLeft, lockRight, lockTop or lockBottom. The value is cleared at the start of
     * each tick while it still equals this edge and set again below, so it lasts only while the
     * region overlaps triggerBox.
     */
    private void updateDoor() {
        if (eventType == 10 && box[0] == GameWorld.lockLeft) {
            GameWorld.lockLeft = 0;
        }
        if (eventType == 11 && box[2] == GameWorld.lockRight) {
            GameWorld.lockRight = 0;
        }
        if (eventType == 12 && box[1] == GameWorld.lockTop) {
            GameWorld.lockTop = 0;
        }
        if (eventType == 13 && box[3] == GameWorld.lockBottom) {
            GameWorld.lockBottom = 0;
        }
        if (!overlaps(box, GameWorld.triggerBox)) {
            return;
        }
        Actor target = GameWorld.playerRef;
        // While the player has stateFlags bit 32, the secondary focus actor is tested instead.
        if ((GameWorld.playerRef.stateFlags & 32) != 0) {
            target = GameWorld.secondaryFocus;
        }
        // Region 1 acts only while the target is inside its hitBox.
        if (eventType == 1 && !overlaps(target.box, hitBox)) {
            return;
        }
        switch (eventType) {
            // Regions 0 and 2 activate while the target is inside, and clear the selection once
            // the target has also left the linked actor's box. The region removes itself once the
            // actor whose id is the linked actor's period exists and passes isHarmless.
            case 0:
            case 2: {
                if (overlaps(target.box, box)) {
                    GameWorld.activate(this);
                } else if (GameWorld.linkedActor != null && !overlaps(target.box, GameWorld.linkedActor.box)) {
                    GameWorld.clearSelection();
                }
                if (overlaps(target.box, box) && GameWorld.linkedActor != null && GameWorld.actorById(GameWorld.linkedActor.period) != null && isHarmless(GameWorld.actorById(GameWorld.linkedActor.period))) {
                    GameWorld.clearSelection();
                    GameWorld.remove(this);
                    return;
                }
                break;
            }
            case 1: {
                // Region 1 activates only when nothing is linked yet. A missing actor for the
                // linked period counts as harmless, so the region then removes itself.
                if (GameWorld.linkedActor == null && overlaps(target.box, hitBox)) {
                    GameWorld.activate(this);
                }
                if (GameWorld.linkedActor != null && isHarmless(GameWorld.actorById(GameWorld.linkedActor.period))) {
                    GameWorld.clearSelection();
                    GameWorld.remove(this);
                    return;
                }
                break;
            }
            // Region 3 sets the spawn offsets from the hitBox size relative to spawnAnchor,
            // skipping zero sizes, and then removes itself. An anchor at x 400 with width 40 gives
            // spawnOffsetX 360.
            case 3: {
                if (overlaps(target.box, box)) {
                    if (hitBox[2] - posX != 0) {
                        GameWorld.spawnOffsetX = GameWorld.spawnAnchor.posX - (hitBox[2] - posX);
                    }
                    if (hitBox[3] - posY != 0) {
                        GameWorld.spawnOffsetY = GameWorld.spawnAnchor.posY - (hitBox[3] - posY);
                    }
                    GameWorld.remove(this);
                    return;
                }
                break;
            }
            case 10: {
                if (overlaps(box, GameWorld.triggerBox)) {
                    GameWorld.lockLeft = box[0];
                    return;
                }
                break;
            }
            case 11: {
                if (overlaps(box, GameWorld.triggerBox)) {
                    GameWorld.lockRight = box[2];
                    return;
                }
                break;
            }
            case 12: {
                if (overlaps(box, GameWorld.triggerBox)) {
                    GameWorld.lockTop = box[1];
                    return;
                }
                break;
            }
            case 13: {
                if (overlaps(box, GameWorld.triggerBox)) {
                    GameWorld.lockBottom = box[3];
                    break;
                }
                break;
            }
        }
    }

    /**
     * True for null, for any actor of type 4, 23, 5 or 17, and for type 24 only with rangeX 0 in
     * anim 14; every other actor gives false.
     */
    private boolean isHarmless(final Actor other) {
        if (other == null) {
            return true;
        }
        if (other.type == 4 || other.type == 23 || other.type == 5 || other.type == 17 || (other.type == 24 && other.rangeX == 0 && other.anim == 14) || (other.type == 17 && other.rangeX == 1 && other.anim == 3)) {
            return true;
        }
        return false;
    }

    /**
     * Looks in the tile column beside posX's column on the facing side, at rows 1 to 3 above
     * posY's row, for codes 7 and above.
     */
    private boolean hasWallAhead() {
        final int col = posX / GameWorld.TILE + (facingLeft ? -1 : 1);
        for (int row = 1; row <= 3; ++row) {
            if (GameWorld.tileAt(col, posY / GameWorld.TILE - row) >= 7) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks only the single tile at posX and posY for code 8.
     */
    private boolean onDeadlyTile() {
        if (GameWorld.tileAt(posX / GameWorld.TILE, posY / GameWorld.TILE) == 8) {
            return true;
        }
        return false;
    }

    /**
     * Type 19 effects live for one pass of their anim.
     */
    private void updateEffect() {
        if (this.isAnimDone()) {
            GameWorld.remove(this);
        }
    }

    /**
     * Type 21 pickup, collected when the player's box overlaps it and then removed. Anim 18 adds a
     * coin. Anims 17, 15, 16 and 14 set hasDoubleJump, hasDash, hasPush and hasSlide and may
     * unlock an achievement. Other anims add to itemCounts at the achievementTable row whose first
     * entry matches.
     */
    private void updatePickup() {
        if (overlaps(GameWorld.playerRef.box, box)) {
            if (anim == 18) {
                GameWorld.coinCount++;
                GameWorld.checkPickups();
            } else if (anim == 17) {
                GameWorld.hasDoubleJump = true;
                GameWorld.checkPickups();
                if (GameWorld.checkProgress(1, 3, 3)) {
                    GameWorld.achievementUnlocked = true;
                }
                // levelStats[levelIndex][5] names an achievementTable row; collecting that row's
                // anim counts event 0.
                if (levelStats[GameWorld.levelIndex][5] < achievementTable.length && anim == achievementTable[levelStats[GameWorld.levelIndex][5]][0]) {
                    GameWorld.eventCounts[0]++;
                }
            } else if (anim == 15) {
                GameWorld.hasDash = true;
                GameWorld.checkPickups();
                if (GameWorld.checkProgress(1, 1, 1)) {
                    GameWorld.achievementUnlocked = true;
                }
                if (levelStats[GameWorld.levelIndex][5] < achievementTable.length && anim == achievementTable[levelStats[GameWorld.levelIndex][5]][0]) {
                    GameWorld.eventCounts[0]++;
                }
            } else if (anim == 16) {
                GameWorld.hasPush = true;
                GameWorld.checkPickups();
                if (GameWorld.checkProgress(1, 2, 2)) {
                    GameWorld.achievementUnlocked = true;
                }
                if (levelStats[GameWorld.levelIndex][5] < achievementTable.length && anim == achievementTable[levelStats[GameWorld.levelIndex][5]][0]) {
                    GameWorld.eventCounts[0]++;
                }
            } else if (anim != 14) {
                // An anim with no matching row counts nothing, but the pickup is still removed.
                for (int idx = 0; idx < achievementTable.length; ++idx) {
                    if (anim == achievementTable[idx][0]) {
                        ++GameWorld.itemCounts[idx];
                        GameWorld.checkPickups();
                        break;
                    }
                }
            } else {
                GameWorld.hasSlide = true;
                GameWorld.checkPickups();
                if (GameWorld.hasSlide && GameWorld.checkProgress(1, 0, 0)) {
                    GameWorld.achievementUnlocked = true;
                }
                if (levelStats[GameWorld.levelIndex][5] < achievementTable.length && anim == achievementTable[levelStats[GameWorld.levelIndex][5]][0]) {
                    GameWorld.eventCounts[0]++;
                }
            }
            GameWorld.remove(this);
        }
    }

    /**
     * True when the other actor is on the side this one faces. At equal x it counts as facing only
     * when facing right.
     */
    private boolean isFacing(final Actor other) {
        return other.posX < posX == facingLeft;
    }

    /**
     * Type 4 behaviour: walks in anim 1 at 2 px per tick, chases in 2 at 4 px per tick, and may
     * stop in 4 when near. Hurt anim 3 turns it around when done. Death anim 7 leads to anim 6,
     * which no case here handles.
     */
    private void updateEnemyA() {
        updateBox();
        collideResult = collisionKind(GameWorld.playerRef, this);
        // Turns toward the player when within range but not overlapping.
        if (!isFacing(GameWorld.playerRef) && collideResult >= 1 && collideResult != 3) {
            facingLeft = !facingLeft;
        }
        linkNeighbours();
        switch (anim) {
            case 0:
            case 1:
            case 2: {
                // An unsupported enemy is dropped to the ground first.
                if (!onGround && above == null) {
                    settleGround();
                }
                if (onGround) {
                    // On the ground it turns at a ledge (an empty bottom corner ahead over solid
                    // footing), at a block on that side, or at a wall.
                    if ((facingLeft && tileBottomLeft == 0 && tileUnder >= 6) || (!facingLeft && tileBottomRight == 0 && tileUnder >= 6) || (leftNeighbour != null && facingLeft) || (rightNeighbour != null && !facingLeft) || (facingLeft && hitsLeft) || (!facingLeft && hitsRight)) {
                        facingLeft = !facingLeft;
                    }
                }
                if (anim == 1) {
                    velX = (facingLeft ? -512 : 512);
                } else if (anim == 2) {
                    velX = (facingLeft ? -1024 : 1024);
                } else if (anim == 0) {
                    velX = 0;
                }
                if (collideResult == 3) {
                    if (anim != 2) {
                        this.setAnim(2);
                        break;
                    }
                    break;
                } else if (collideResult == 2) {
                    if (GameWorld.randomInt(0, 10) < 3) {
                        this.setAnim(4);
                        break;
                    }
                    break;
                } else if (collideResult == 1) {
                    if (anim != 2) {
                        this.setAnim(2);
                        break;
                    }
                    break;
                } else if (collideResult == 0) {
                    // With the player out of range it patrols. idx is its offset from startX in
                    // whole tiles, kept between -targetId and rangeY. With targetId 3, an offset
                    // of -4 tiles turns it right, since facingLeft becomes idx >= 0.
                    final int idx = (posX - startX) / GameWorld.TILE;
                    if (hasWallAhead() || idx < -targetId || idx > rangeY) {
                        facingLeft = (idx >= 0);
                        velX = (facingLeft ? -512 : 512);
                    }
                    // From a stop, a roll above 3 of randomInt(0, 10) starts walking again.
                    if (anim != 1 && GameWorld.randomInt(0, 10) > 3) {
                        this.setAnim(1);
                        break;
                    }
                    break;
                } else {
                    break;
                }
            }
            case 3: {
                velX = 0;
                if (this.isAnimDone()) {
                    this.setAnim(0);
                    facingLeft = !facingLeft;
                    break;
                }
                break;
            }
            case 4: {
                velX = 0;
                if (this.isAnimDone()) {
                    this.setAnim(1);
                    break;
                }
                break;
            }
            case 7: {
                accelY = accelX = velY = velX = 0;
                if (this.isAnimDone()) {
                    this.spawnEffect(2, false, posX, posY, depth - 1);
                    this.spawnEffect(1, false, posX, posY, depth - 2);
                    spawnDrops(dropType);
                    this.setAnim(6);
                    break;
                }
                break;
            }
        }
        checkPlayerHit();
    }

    /**
     * Type 23 behaviour: like type 4 but moving at 4 px per tick, with a random stop (2) or leap
     * (4) near the player and fall anim 3 after the leap. It does not turn toward the player
     * during 3 and 4.
     */
    private void updateEnemyB() {
        updateBox();
        collideResult = collisionKind(GameWorld.playerRef, this);
        if (!isFacing(GameWorld.playerRef) && collideResult >= 1 && collideResult != 3 && anim != 4 && anim != 3) {
            facingLeft = !facingLeft;
        }
        linkNeighbours();
        switch (anim) {
            case 0:
            case 1: {
                if (!onGround && above == null) {
                    settleGround();
                }
                if (onGround) {
                    if ((facingLeft && tileBottomLeft == 0 && tileUnder >= 6) || (!facingLeft && tileBottomRight == 0 && tileUnder >= 6) || (leftNeighbour != null && facingLeft) || (rightNeighbour != null && !facingLeft) || (facingLeft && hitsLeft) || (!facingLeft && hitsRight)) {
                        facingLeft = !facingLeft;
                    }
                }
                if (anim == 1) {
                    velX = (facingLeft ? -1024 : 1024);
                } else if (anim == 0) {
                    velX = 0;
                }
                if (collideResult == 3) {
                    if (anim != 1) {
                        this.setAnim(1);
                        break;
                    }
                    break;
                } else if (collideResult == 2) {
                    if (GameWorld.randomInt(0, 9) < 2) {
                        this.setAnim(4);
                        break;
                    }
                    if (GameWorld.randomInt(0, 9) < 4) {
                        this.setAnim(2);
                        break;
                    }
                    if (anim != 1) {
                        this.setAnim(1);
                        break;
                    }
                    break;
                } else if (collideResult == 1) {
                    if (anim != 1) {
                        this.setAnim(1);
                        break;
                    }
                    break;
                } else if (collideResult == 0) {
                    final int idx = (posX - startX) / GameWorld.TILE;
                    if (hasWallAhead() || idx < -targetId || idx > rangeY) {
                        facingLeft = (idx >= 0);
                        velX = (facingLeft ? -512 : 512);
                    }
                    if (anim != 1 && GameWorld.randomInt(0, 10) > 4) {
                        this.setAnim(1);
                        break;
                    }
                    break;
                } else {
                    break;
                }
            }
            case 2: {
                velX = 0;
                if (this.isAnimDone()) {
                    this.setAnim(1);
                    break;
                }
                break;
            }
            // The fall after a leap ends on ground or a block and resumes moving.
            case 3: {
                if (onGround || above != null) {
                    accelY = 0;
                    this.setAnim(1);
                    break;
                }
                break;
            }
            case 4: {
                // On the second tick of frame 0 the leap starts at 5 px per tick sideways and 9 up
                // with no gravity. step keeps this velocity despite ground contact.
                if (frame == 0 && frameTick == 1) {
                    velX = (facingLeft ? -1280 : 1280);
                    velY = -2304;
                    accelY = 0;
                    accelX = 0;
                }
                // When the leap anim ends, it falls in anim 3 under gravity 486.
                if (this.isAnimDone()) {
                    velY = 0;
                    accelX = 0;
                    velX = 0;
                    accelY = 486;
                    this.setAnim(3);
                    break;
                }
                break;
            }
            case 5: {
                velX = 0;
                if (this.isAnimDone()) {
                    this.setAnim(0);
                    break;
                }
                break;
            }
            case 8: {
                accelY = accelX = velY = velX = 0;
                if (this.isAnimDone()) {
                    this.spawnEffect(2, false, posX, posY, depth - 1);
                    this.spawnEffect(1, false, posX, posY, depth - 2);
                    spawnDrops(dropType);
                    this.setAnim(7);
                    break;
                }
                break;
            }
        }
        checkPlayerHit();
    }

    /**
     * Always spawns one coin pickup (anim 18) up to 30 px to the left. Further coins come on rolls
     * below 5 and below 3 of randomInt(0, 10), a pickup with anim randomInt(0, 6) to the right on
     * a roll below 1, and the dropType pickup when it is 0 or more.
     */
    private void spawnDrops(final int extraAnim) {
        final Actor first = this.spawnActor(21, 14, 18, 0, true);
        first.posX -= GameWorld.randomInt(0, 30);
        if (GameWorld.randomInt(0, 10) < 5) {
            final Actor extra = this.spawnActor(21, 14, 18, 0, true);
            extra.posX -= GameWorld.randomInt(0, 30);
        }
        if (GameWorld.randomInt(0, 10) < 3) {
            final Actor extra = this.spawnActor(21, 14, 18, 0, true);
            extra.posX -= GameWorld.randomInt(0, 30);
        }
        if (GameWorld.randomInt(0, 10) < 1) {
            final Actor extra = this.spawnActor(21, 14, GameWorld.randomInt(0, 6), 0, true);
            extra.posX += GameWorld.randomInt(0, 30);
        }
        if (extraAnim >= 0) {
            final Actor extra = this.spawnActor(21, 14, extraAnim, 0, true);
            extra.posX -= GameWorld.randomInt(0, 30);
        }
    }

    /**
     * Type 5 behaviour. From anim 0 it may advance (3), back off (4) or throw (2), and backs off
     * after a throw. Advancing and backing off stop at ledges and blocks.
     */
    private void updateEnemyC() {
        updateBox();
        collideResult = collisionKind(GameWorld.playerRef, this);
        if (!isFacing(GameWorld.playerRef) && collideResult >= 1) {
            facingLeft = !facingLeft;
        }
        linkNeighbours();
        switch (anim) {
            case 0: {
                velX = 0;
                if (!onGround) {
                    settleGround();
                }
                if (isFacing(GameWorld.playerRef)) {
                    // Backs off when overlapping with floor behind it. The ledge tests are
                    // mirrored, so they check the side it will move toward.
                    if (collideResult >= 3 && onGround && (!facingLeft || tileBottomRight != 0 || tileUnder < 6) && (facingLeft || tileBottomLeft != 0 || tileUnder < 6)) {
                        this.setAnim(4);
                        break;
                    }
                    if (collideResult >= 2 && GameWorld.randomInt(0, 9) < 3) {
                        this.setAnim(2);
                        break;
                    }
                    // Advances only with floor ahead.
                    if (collideResult >= 1 && onGround && (!facingLeft || tileBottomLeft != 0 || tileUnder < 6) && (facingLeft || tileBottomRight != 0 || tileUnder < 6)) {
                        this.setAnim(3);
                    }
                }
                break;
            }
            case 1: {
                if (this.isAnimDone()) {
                    this.setAnim(0);
                }
                break;
            }
            case 2: {
                velX = 0;
                // A bolt is spawned on the first tick that frame 7 is shown.
                if (frame == 7 && frameTick == 0) {
                    final Actor bolt = this.spawnActor(22, 13, 1, 99, true);
                    bolt.posX = hitBox[0];
                    bolt.posY = hitBox[1];
                    // The bolt arcs out at 3 px per tick sideways and 20 up, under gravity 588.
                    bolt.velX = (facingLeft ? -768 : 768);
                    bolt.velY = -5120;
                    bolt.accelY = 588;
                    bolt.attackPower = attackPower;
                }
                if (this.isAnimDone()) {
                    this.setAnim(4);
                }
                break;
            }
            case 3: {
                // Advances at 2 px per tick and stops at a ledge ahead.
                velX = (facingLeft ? -512 : 512);
                if (onGround && (facingLeft && tileBottomLeft == 0 && tileUnder >= 6 || !facingLeft && tileBottomRight == 0 && tileUnder >= 6)) {
                    velX = 0;
                    this.setAnim(0);
                }
                if (leftNeighbour != null && velX < 0 || rightNeighbour != null && velX > 0) {
                    accelX = 0;
                    velX = 0;
                }
                if (!onGround && above == null) {
                    settleGround();
                }
                if (this.isAnimDone()) {
                    if (collideResult >= 2 && GameWorld.randomInt(0, 9) < 3) {
                        this.setAnim(2);
                        break;
                    }
                    // When the anim ends, it keeps going while the player is in range and it is
                    // still moving; otherwise it returns to 0.
                    if (collideResult != 0 && velX != 0) {
                        break;
                    }
                    this.setAnim(0);
                }
                break;
            }
            case 4: {
                // Backs off at 2 px per tick, against its facing, and switches to advancing once
                // the player is only in the outer range.
                velX = (facingLeft ? 512 : -512);
                if (onGround && (facingLeft && tileBottomRight == 0 && tileUnder >= 6 || !facingLeft && tileBottomLeft == 0 && tileUnder >= 6)) {
                    velX = 0;
                    this.setAnim(0);
                }
                if (collideResult == 1) {
                    this.setAnim(3);
                }
                if (leftNeighbour != null && velX < 0 || rightNeighbour != null && velX > 0) {
                    accelX = 0;
                    velX = 0;
                }
                if (!onGround && above == null) {
                    settleGround();
                }
                if (this.isAnimDone()) {
                    if (collideResult >= 2 && GameWorld.randomInt(0, 9) < 3) {
                        this.setAnim(2);
                        break;
                    }
                    if (collideResult != 0 && velX != 0) {
                        break;
                    }
                    this.setAnim(0);
                }
                break;
            }
            case 7: {
                accelY = accelX = velY = velX = 0;
                if (this.isAnimDone()) {
                    this.spawnEffect(2, false, posX, posY, depth - 1);
                    this.spawnEffect(1, false, posX, posY, depth - 2);
                    spawnDrops(dropType);
                    this.setAnim(6);
                }
                break;
            }
        }
        checkPlayerHit();
    }

    /**
     * Every period frames while emitterOn is set, spawns a type 12 flyer moving sideways at
     * eventType px per tick, carrying this emitter's health and attackPower, with flags replaced
     * by 16.
     */
    private void updateEmitter() {
        if (GameWorld.frameCounter % period == 0 && GameWorld.emitterOn) {
            final Actor puff = this.spawnActor(12, 8, 0, 100, true);
            puff.velX = eventType << 8;
            puff.flags = 16;
            puff.health = health;
            puff.attackPower = attackPower;
        }
    }

    /**
     * Type 12 flyer. It swings vertically between ±18 px per tick with a pull of 3 px per tick
     * each tick, taking 12 ticks from one end to the other (2 * 4608 / 768). It is removed 240 px
     * past the player in its travel direction, or on touching the player's hitBox.
     */
    private void updateFlyer() {
        updateBox();
        // turn around at the top and bottom of the vertical swing
        if (velY > 0 && velY >= 4608) {
            accelY = -768;
        } else if (velY < 0 && velY <= -4608) {
            accelY = 768;
        }
        // A new flyer starts its swing downward at full speed.
        if (velY == 0 && accelY == 0) {
            velY = 4608;
            accelY = -768;
        }
        if (posX > GameWorld.playerRef.posX + 240 && velX > 0 || posX < GameWorld.playerRef.posX - 240 && velX < 0 || overlaps(box, GameWorld.playerRef.hitBox)) {
            GameWorld.remove(this);
        }
    }

    /**
     * Type 13 block behaviour keyed on anim. Anim 0 rests and 1 falls, both linked to neighbours.
     * Anims 3 and 4 break when the player's hitBox touches them, 5 to 8 toggle on a 44-frame
     * cycle, and 9 to 12 are a drop sequence. Anims with no case, such as 23, do nothing here.
     */
    private void updateBlock() {
        if (anim == 0 || anim == 1) {
            this.linkNeighbours();
        }
        switch (anim) {
            case 0: {
                if (!onGround && above == null) {
                    this.setAnim(1);
                    return;
                }
                break;
            }
            // A falling block stops on another block or on ground. While it falls it keeps gravity
            // 1536, no sideways speed and no side links.
            case 1: {
                if (above != null) {
                    this.setAnim(0);
                    accelY = accelX = velY = velX = 0;
                    return;
                } else if (onGround) {
                    this.setAnim(0);
                    accelY = accelX = velY = velX = 0;
                    return;
                } else {
                    velX = 0;
                    accelY = 1536;
                    rightNeighbour = null;
                    leftNeighbour = null;
                    return;
                }
            }
            case 3: {
                if (overlaps(GameWorld.playerRef.hitBox, box)) {
                    this.setAnim(4);
                    return;
                }
                break;
            }
            // When the break ends, a roll below 5 spawns a coin pickup up to 30 px to the right;
            // the block then goes to 23.
            case 4: {
                if (this.isAnimDone()) {
                    if (GameWorld.randomInt(0, 9) < 5) {
                        final Actor coin = this.spawnActor(21, 14, 18, 0, true);
                        coin.posX += GameWorld.randomInt(0, 30);
                    }
                    this.setAnim(23);
                    return;
                }
                break;
            }
            case 5: {
                // Group 0 switches on at cycle frame 0 and group 1 at frame 22, so the two groups
                // alternate half a cycle apart. For example, frameCounter 66 gives 66 % 44 = 22
                // and switches group 1.
                if ((group == 1 && GameWorld.frameCounter % 44 == 22) || (group == 0 && GameWorld.frameCounter % 44 == 0)) {
                    this.setAnim(6);
                    return;
                }
                break;
            }
            case 6: {
                // Back off when the cycle reaches the other half or the anim ends; group 0 stays
                // on through frame 22 and group 1 from 22 to 43.
                if ((group == 1 && GameWorld.frameCounter % 44 < 22) || (group == 0 && GameWorld.frameCounter % 44 > 22)) {
                    this.setAnim(5);
                    return;
                } else if (this.isAnimDone()) {
                    this.setAnim(5);
                    return;
                } else {
                    break;
                }
            }
            case 7: {
                if ((group == 1 && GameWorld.frameCounter % 44 == 22) || (group == 0 && GameWorld.frameCounter % 44 == 0)) {
                    this.setAnim(8);
                    return;
                }
                break;
            }
            case 8: {
                if ((group == 1 && GameWorld.frameCounter % 44 < 22) || (group == 0 && GameWorld.frameCounter % 44 > 22)) {
                    this.setAnim(7);
                    return;
                } else if (this.isAnimDone()) {
                    this.setAnim(7);
                    return;
                } else {
                    break;
                }
            }
            // Drop sequence: 9 waits until done and bit 16 is set, 10 plays, 11 falls, then 12
            // lands and ends in 23.
            case 9: {
                velY = 0;
                if (this.isAnimDone() && (flags & 16) != 0) {
                    this.setAnim(10);
                    return;
                }
                break;
            }
            case 10: {
                velY = 0;
                if (this.isAnimDone()) {
                    this.setAnim(11);
                    return;
                }
                break;
            }
            case 11: {
                // Anim 11 falls at 15 px per tick while near the player with nothing below and not
                // touching the player; step skips collision for it, so these checks are what stop
                // it.
                if (isNearPlayer() && tileBelow <= 0 && !hitsGround && !overlaps(box, GameWorld.playerRef.box) && !overlaps(box, GameWorld.playerRef.hitBox)) {
                    velY = 3840;
                    return;
                }
                this.setAnim(12);
                velY = 0;
                return;
            }
            case 12: {
                velY = 0;
                if (this.isAnimDone()) {
                    this.setAnim(23);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Type 3 switch behaviour keyed on anim. For group 0, inside means the player's box overlaps
     * the switch box; group 1 returns at once unless startsActive is set.
     */
    private void updateSwitch() {
        boolean inside = false;
        if (group == 0) {
            inside = overlaps(GameWorld.playerRef.box, box);
        } else if (group == 1) {
            if (!startsActive) {
                return;
            }
            inside = true;
        }
        switch (anim) {
            case 0: {
                if (GameWorld.playerRef.anim != 22 && GameWorld.playerRef.health > 0 && inside) {
                    return;
                }
                break;
            }
            case 1: {
                // Goal: the first goal switch entered clears triggers, plays sound linkId, removes
                // itself and sets goalReached.
                if (inside && !goalReached) {
                    GameWorld.clearTriggers();
                    GameWorld.playSound(linkId);
                    GameWorld.remove(this);
                    goalReached = true;
                    return;
                }
                break;
            }
            case 2: {
                // Anim 2 fires once per entry. lastTrigger holds this uid afterwards, so it does
                // not fire again until another switch has.
                if (inside && lastTrigger != uid) {
                    // With bit 1 set and switchArmed (armed by anim 3 switches), every enemy or
                    // block whose position lies in the box returns to its start position and state
                    // with full health. Pickups not in group 1 are removed wherever they are.
                    // switchArmed is then cleared.
                    if (((flags & 1) == 1 || (flags & 3) == 3) && GameWorld.switchArmed) {
                        for (int idx = 0; idx < GameWorld.actors.length; ++idx) {
                            if (GameWorld.actors[idx] != null && (GameWorld.actors[idx].type == 4 || GameWorld.actors[idx].type == 23 || GameWorld.actors[idx].type == 5 || GameWorld.actors[idx].type == 13 || GameWorld.actors[idx].type == 17 || GameWorld.actors[idx].type == 24) && containsPoint(GameWorld.actors[idx].posX, GameWorld.actors[idx].posY, box)) {
                                if (GameWorld.actors[idx].type == 4) {
                                    GameWorld.actors[idx].setAnim(1);
                                } else if (GameWorld.actors[idx].type == 23) {
                                    GameWorld.actors[idx].setAnim(0);
                                } else if (GameWorld.actors[idx].type == 5) {
                                    GameWorld.actors[idx].setAnim(0);
                                } else if (GameWorld.actors[idx].type == 13 || GameWorld.actors[idx].type == 17 || GameWorld.actors[idx].type == 24) {
                                    GameWorld.actors[idx].setAnim(GameWorld.actors[idx].startAnim);
                                }
                                GameWorld.actors[idx].hurtTimer = 0;
                                GameWorld.actors[idx].damage = 0;
                                GameWorld.actors[idx].health = GameWorld.actors[idx].maxHealth;
                                GameWorld.actors[idx].posX = GameWorld.actors[idx].startX;
                                GameWorld.actors[idx].posY = GameWorld.actors[idx].startY;
                            } else if (GameWorld.actors[idx] != null && GameWorld.actors[idx].type == 21 && GameWorld.actors[idx].group != 1) {
                                GameWorld.remove(GameWorld.actors[idx]);
                            }
                        }
                        GameWorld.switchArmed = false;
                    }
                    // Bit 2 turns emitters on and sets bit 16 on the emitters inside the box.
                    if ((flags & 2) == 2 || (flags & 3) == 3) {
                        GameWorld.emitterOn = true;
                        for (int idx = 0; idx < GameWorld.actors.length; ++idx) {
                            if (GameWorld.actors[idx] != null && GameWorld.actors[idx].type == 11 && containsPoint(GameWorld.actors[idx].posX, GameWorld.actors[idx].posY, box)) {
                                GameWorld.actors[idx].flags |= 16;
                            }
                        }
                    }
                    lastTrigger = uid;
                    return;
                }
                // On later ticks inside the same switch, bit 2 turns emitters off and clears bit
                // 16 on those inside.
                if (inside && ((flags & 2) == 2 || (flags & 3) == 3)) {
                    GameWorld.emitterOn = false;
                    for (int idx = 0; idx < GameWorld.actors.length; ++idx) {
                        if (GameWorld.actors[idx] != null && GameWorld.actors[idx].type == 11 && (GameWorld.actors[idx].flags & 16) != 0 && containsPoint(GameWorld.actors[idx].posX, GameWorld.actors[idx].posY, box)) {
                            GameWorld.actors[idx].flags ^= 16;
                        }
                    }
                }
                break;
            }
            case 3: {
                // While wipeAllowed is false, anim 3 arms anim 2 switches. When the player's
                // velocity matches a direction bit (1 or 4 with velX > 0, 2 with velX < 0, both 1
                // and 2 with velY < 0), it also starts cutscene 0 toward actor linkId, locks
                // movement and consumes input.
                if (inside && !GameWorld.wipeAllowed) {
                    if ((flags & 1) == 1 && GameWorld.playerRef.velX > 0 || (flags & 2) == 2 && GameWorld.playerRef.velX < 0 || (flags & 3) == 3 && GameWorld.playerRef.velY < 0 || (flags & 4) == 4 && GameWorld.playerRef.velX > 0) {
                        GameWorld.moveTargetX = GameWorld.actorById(linkId).posX;
                        GameWorld.moveTargetY = GameWorld.actorById(linkId).posY;
                        GameWorld.playerRef.accelX = GameWorld.playerRef.accelY = GameWorld.playerRef.velX = GameWorld.playerRef.velY = 0;
                        GameWorld.beginCutscene(0);
                        GameWorld.moveLocked = true;
                        GameWorld.consumeInput();
                    }
                    GameWorld.switchArmed = true;
                    return;
                }
                break;
            }
            case 4: {
                // Anim 4 in level targetId checks progress with delay and limitX, then removes
                // itself.
                if (inside && targetId == GameWorld.levelIndex) {
                    if (GameWorld.checkProgress(1, delay, limitX)) {
                        GameWorld.achievementUnlocked = true;
                    }
                    GameWorld.remove(this);
                    return;
                }
                break;
            }
            case 5: {
                // Anim 5 flips bit 32 and sets bit 16 on actor linkId, then removes itself.
                if (inside) {
                    GameWorld.actorById(linkId).flags ^= 32;
                    GameWorld.actorById(linkId).flags |= 16;
                    GameWorld.remove(this);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Type 7 sensor. eventType becomes 1 once the player's box enters it in level targetId, or in
     * any level with targetId -1. In level targetId it is removed after the player leaves; with
     * targetId -1 it stays, keeping eventType 1.
     */
    private void updateSensor() {
        if (box == null) {
            return;
        }
        if ((targetId == GameWorld.levelIndex || targetId == -1) && overlaps(GameWorld.playerRef.box, box)) {
            eventType = 1;
        }
        if (eventType == 1 && targetId == GameWorld.levelIndex && !overlaps(GameWorld.playerRef.box, box)) {
            GameWorld.remove(this);
        }
    }

    /**
     * Pushes {posX, posY, anim, frame} into slot 0 and shifts older snapshots toward slot 3,
     * dropping the oldest. interval 0 records on every call; otherwise it records only when
     * frameCounter is a multiple of it, so interval 2 records on even frames.
     */
    public final void recordHistory(final int interval) {
        if (history == null) {
            history = new int[4][4];
        }
        boolean shouldRecord;
        if (interval != 0 && GameWorld.frameCounter % interval != 0) {
            shouldRecord = false;
        } else {
            shouldRecord = true;
        }
        if (shouldRecord) {
            for (int slot = 3; slot > 0; --slot) {
                history[slot][0] = history[slot - 1][0];
                history[slot][1] = history[slot - 1][1];
                history[slot][2] = history[slot - 1][2];
                history[slot][3] = history[slot - 1][3];
            }
            history[0][0] = posX;
            history[0][1] = posY;
            history[0][2] = anim;
            history[0][3] = frame;
        }
    }

    /**
     * Linear search of trailAnims.
     */
    private boolean isTrailAnim(final int id) {
        for (int idx = 0; idx < trailAnims.length; ++idx) {
            if (trailAnims[idx] == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * A slot whose x is 0 is treated as empty, so a snapshot taken at x 0 is never drawn. Outside
     * cutscenes, only animations listed in trailAnims leave a trail.
     */
    public final void drawHistory(final int offX, final int offY, final int slot) {
        if (GameWorld.isHidden()) {
            return;
        }
        if (history != null && history[slot][0] != 0) {
            if (cutscene) {
                sprite.tinted = true;
            } else {
                if (!this.isTrailAnim(history[slot][2])) {
                    return;
                }
                sprite.tinted = true;
            }
            // The tint and outline flags are reset after each snapshot, so the main sprite drawn
            // next is untinted.
            sprite.tintColor = trailColors[0];
            sprite.drawAt(graphics, history[slot][2], history[slot][3], history[slot][0], history[slot][1], flags, offX, offY);
            sprite.tinted = false;
            sprite.outline = false;
        }
    }
}
