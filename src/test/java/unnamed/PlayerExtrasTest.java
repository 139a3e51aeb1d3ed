/*
 * Tests the pound summon; the star edit mode, where keys move the player while the rest of the
 * world holds; and afterimages left while jumping.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class PlayerExtrasTest extends GameTestSupport {

    @Test
    public void poundSummonsWithItsEffectThenThePlayerIdles() {
        tap(Canvas.KEY_POUND);
        assertEquals(26, player().anim);
        assertEquals(1, count(19, 7));
        assertFalse(GameWorld.summonRequested);
        assertTrue(untilAnim(player(), 5, 20));
    }

    @Test
    public void starHoldsTheWorldWhileKeysMoveThePlayerAndTheCameraFollows() {
        final Actor enemy = GameWorld.actorById(70);
        moveTo(player(), 800, 288);
        frames(1);
        tap(Canvas.KEY_STAR);
        assertTrue(Actor.editMode && Actor.dragging);
        final int enemyX = enemy.posX;
        final int cameraX = GameWorld.cameraX;
        press(RIGHT);
        frames(3);
        release(RIGHT);
        frames(1);
        assertTrue(player().posX >= 800 + 60);
        // In edit mode the camera moves by exactly as much as the player did.
        assertEquals(cameraX + player().posX - 800, GameWorld.cameraX);
        tap(UP);
        // UP moves the player 20 pixels up without a jump, and the enemy keeps its x.
        assertEquals(player().posY, 288 - 20);
        assertEquals(enemyX, enemy.posX);
        tap(Canvas.KEY_STAR);
        assertFalse(Actor.editMode || Actor.dragging);
        frames(10);
        assertEquals(288, player().posY);
    }

    @Test
    public void jumpingLeavesTintedAfterimagesAndStandingNone() {
        frames(5);
        final int x = player().posX - GameWorld.cameraX;
        assertFalse(pixel(x, 286 - GameWorld.cameraY) == 188);
        tap(UP);
        frames(3);
        final int oldY = player().history[3][1];
        assertTrue(oldY > player().posY + 10);
        // history[3] holds a y from a few frames back, and the afterimage drawn there has colour
        // 188.
        assertEquals(188, pixel(x, oldY - 2 - GameWorld.cameraY));
        world.hideNotify();
        frames(1);
        assertFalse(pixel(x, player().history[3][1] - 2 - GameWorld.cameraY) == 188);
        // world is shared by every test, so showNotify undoes hideNotify here.
        world.showNotify();
    }
}
