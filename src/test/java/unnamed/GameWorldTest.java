/*
 * Checks level 0's player setup, walking, ramps, jumping, crouch drops, attacks, the pit, the
 * mapping from keys to bits, tiles outside the map, sprite mirroring and depth-ordered drawing.
 * Each test presses keys or places actors and then steps whole frames. Positions are written as
 * column times 24.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class GameWorldTest extends GameTestSupport {

    @Test
    public void loadingGivesThePlayerItsBodyHeadHealthAndEnergy() {
        assertEquals(0, player().type);
        assertEquals(1, GameWorld.playerBody.type);
        assertEquals(2, GameWorld.playerHead.type);
        assertEquals(100, player().health);
        assertEquals(100, player().maxHealth);
        assertEquals(100, player().energy);
        assertEquals(player(), GameWorld.spawnAnchor);
        moveTo(player(), 400, 288);
        frames(1);
        // One frame is enough for the head and the body to follow the player to x 400.
        assertEquals(400, GameWorld.playerHead.posX);
        assertEquals(400, GameWorld.playerBody.posX);
    }

    @Test
    public void leftTurnsThenRunsWhileHeldUntilTheWallAndStopsOnRelease() {
        press(LEFT);
        frames(1);
        assertTrue(player().facingLeft);
        // The first frame only turns the player, so x stays at the spawn point of 180.
        assertEquals(180, player().posX);
        frames(3);
        assertEquals(7, player().anim);
        assertTrue(player().posX < 170);
        frames(20);
        // Twenty-four frames in, the left edge of the box is held at 120 or more while x stays
        // below 140.
        assertTrue(player().box[0] >= 120 && player().posX < 140);
        release(LEFT);
        frames(2);
        assertEquals(5, player().anim);
        final int stopped = player().posX;
        frames(5);
        // The player doesn't drift once stopped: x is the same five frames later.
        assertEquals(stopped, player().posX);
    }

    @Test
    public void rampsCarryThePlayerUpAndDown() {
        press(RIGHT);
        int highest = 288;
        for (int idx = 0; idx < 50; ++idx) {
            frames(1);
            highest = Math.min(highest, player().posY);
        }
        release(RIGHT);
        frames(3);
        // The smallest y over 50 frames is the ramp top, 24 pixels above the floor at 288.
        assertEquals(264, highest);
        assertTrue(player().posX > 18 * 24);
        assertEquals(288, player().posY);
    }

    @Test
    public void upJumpsAndLands() {
        tap(UP);
        assertEquals(10, player().anim);
        frames(5);
        assertTrue(player().posY < 240);
        assertTrue(untilAnim(player(), 5, 60));
        assertEquals(288, player().posY);
    }

    @Test
    public void downCrouchesAndAgainDropsThroughTheLedge() {
        // 21 * 24 = 504 puts the player on the ledge at y 216, and three frames let it settle
        // there.
        moveTo(player(), 21 * 24, 216);
        frames(3);
        assertEquals(216, player().posY);
        tap(DOWN);
        frames(1);
        assertEquals(9, player().anim);
        // A second tap while crouched drops through the ledge, and 30 frames reach the floor at
        // 288.
        tap(DOWN);
        frames(30);
        assertEquals(288, player().posY);
    }

    @Test
    public void fireAttacksOncePerPressAndSpendsEnergyThatRefills() {
        press(FIRE);
        frames(1);
        assertEquals(2, player().anim);
        // Each press costs 5 energy, from 100 to 95, and 20 idle frames refill it.
        assertEquals(95, player().energy);
        frames(1);
        assertTrue(player().hitBox[2] > player().box[2]);
        release(FIRE);
        frames(8);
        assertEquals(5, player().anim);
        // A hit box of zero width means the attack no longer reaches anything.
        assertEquals(0, player().hitBox[2] - player().hitBox[0]);
        frames(20);
        assertEquals(100, player().energy);
    }

    @Test
    public void walkingIntoThePitStartsTheDeath() {
        moveTo(player(), 26 * 24, 288);
        press(RIGHT);
        assertTrue(untilAnim(player(), 22, 40));
    }

    @Test
    public void keysMapToTheirBitsAndEdgesLastOneFrame() {
        // Digit n takes bit n (0 gives 1, 9 gives 512), star and pound take bits 10 and 11, and
        // the actions LEFT to FIRE take bits 12 to 16.
        assertEquals(1, world.keyBit(Canvas.KEY_NUM0));
        assertEquals(512, world.keyBit(Canvas.KEY_NUM9));
        assertEquals(1024, world.keyBit(Canvas.KEY_STAR));
        assertEquals(2048, world.keyBit(Canvas.KEY_POUND));
        assertEquals(4096, world.keyBit(world.getKeyCode(Canvas.LEFT)));
        assertEquals(8192, world.keyBit(world.getKeyCode(Canvas.RIGHT)));
        assertEquals(16384, world.keyBit(world.getKeyCode(Canvas.UP)));
        assertEquals(32768, world.keyBit(world.getKeyCode(Canvas.DOWN)));
        assertEquals(65536, world.keyBit(world.getKeyCode(Canvas.FIRE)));
        press(FIRE);
        GameWorld.latchInput();
        // 65568 is 65536 plus 32: the FIRE bit together with the bit for digit 5, the key that is
        // sent. wasPressed is true only on the first latch after the press, while isDown holds
        // until release.
        assertTrue(GameWorld.wasPressed(65568) && GameWorld.isDown(65568));
        GameWorld.latchInput();
        assertFalse(GameWorld.wasPressed(65568));
        assertTrue(GameWorld.isDown(65568));
        release(FIRE);
        GameWorld.latchInput();
        assertTrue(GameWorld.wasReleased(65568));
        assertFalse(GameWorld.isDown(65568));
        press(LEFT);
        GameWorld.consumeInput();
        // consumeInput drops the LEFT press, so mask 4112 (4096 plus 16, LEFT with digit 4) reads
        // as up.
        assertFalse(GameWorld.isDown(4112));
    }

    @Test
    public void tilesBeyondTheMapAreWallDeadlyOrEmpty() {
        // Left and right of the map read as 7, below it as 8 and above it as 0. Column 20, row 9
        // is an ordinary tile 6.
        assertEquals(7, GameWorld.tileAt(-1, 5));
        assertEquals(7, GameWorld.tileAt(126, 5));
        assertEquals(8, GameWorld.tileAt(60, 14));
        assertEquals(0, GameWorld.tileAt(60, -1));
        assertEquals(6, GameWorld.tileAt(20, 9));
    }

    @Test
    public void spriteBoxesMirrorWithFlagsBitZero() {
        final SpriteSet sprite = GameWorld.loadSprite(0);
        assertEquals(sprite, GameWorld.sprites[0]);
        final short[] box = new short[4];
        sprite.frameBox(box, 2, 1, 0, 100, 50);
        // Frame 2 at (100, 50) spans x 108 to 132. With flags bit 0 set it mirrors about x 100 to
        // span 68 to 92, while y stays 26 to 40.
        assertArrayEquals(new short[] {108, 26, 132, 40}, box);
        sprite.boxFrame(box, 2, 1, 1, 1, 100, 50);
        assertArrayEquals(new short[] {68, 26, 92, 40}, box);
    }

    @Test
    public void actorsDrawByDepthAndHiddenOnesNeither() {
        // Both records sit at (216, 288). The enemy's red is drawn over the block until the
        // enemy's depth is set to 0.
        final Actor block = add(13, 500, 216, 288, 0, 2, 0, 0, 0, 0, 0);
        final Actor enemy = add(4, 501, 216, 288, 0, 0, 0, 20, 5, 3, 3, 0);
        frames(1);
        final int x = 216 - GameWorld.cameraX;
        final int y = 280 - GameWorld.cameraY;
        assertEquals(0xDC3C3C, pixel(x, y));
        enemy.depth = 0;
        frames(1);
        assertEquals(0x966432, pixel(x, y));
        // Flag 32 hides the block. An anim set while the block is hidden doesn't advance, so tick
        // and frame stay 0.
        block.flags |= 32;
        block.setAnim(4);
        frames(3);
        assertNotEquals(0x966432, pixel(x, y));
        assertEquals(0, block.frameTick + block.frame);
    }
}
