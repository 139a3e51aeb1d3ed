/*
 * Covers the pickups and specials of level 0: coins and items; the dash, push, slide and
 * double-jump specials; switches; a hidden block and a crumbling block; traps; and a hint sensor.
 * Numeric ids name level 0's records. collect puts the player on a pickup and checks that one
 * frame removes it. noticeShown scans a screen strip for the notice colour.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class PickupsTest extends GameTestSupport {

    private static void collect(final int uid) {
        final Actor pickup = GameWorld.actorById(uid);
        moveTo(player(), pickup.posX, pickup.posY);
        frames(1);
        assertNull(GameWorld.actorById(uid));
    }

    private static boolean noticeShown() {
        // The notice counts as shown if colour 0xFFE040 appears anywhere in x 40 to 199, y 34 to
        // 47.
        for (int x = 40; x < 200; ++x) {
            for (int y = 34; y < 48; ++y) {
                if (pixel(x, y) == 0xFFE040) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void coinsAndItemsAreCounted() {
        final int items = GameWorld.itemCounts[3];
        collect(100);
        assertEquals(1, GameWorld.coinCount);
        collect(103);
        // Item 103 raises item slot 3 but leaves the coin count alone.
        assertEquals(items + 1, GameWorld.itemCounts[3]);
        assertEquals(1, GameWorld.coinCount);
    }

    @Test
    public void anUnmatchedPickupGoesWithNoEffect() {
        final int[] items = (int[]) GameWorld.itemCounts.clone();
        // A pickup with anim 10 matches nothing. After one frame it has no box and none is left,
        // while coins and item slots 0 and 6 are unchanged.
        final Actor odd = player().spawnActor(21, 14, 10, 0, true);
        frames(1);
        assertNull(odd.box);
        assertEquals(0, count(21, 10));
        assertEquals(0, GameWorld.coinCount);
        assertEquals(items[0] + items[6], GameWorld.itemCounts[0] + GameWorld.itemCounts[6]);
    }

    @Test
    public void theDashSpecialIsTheLevelTargetAndDashesOnNine() {
        final int events = GameWorld.eventCounts[0];
        collect(104);
        assertTrue(GameWorld.hasDash && GameWorld.achievementUnlocked);
        // The dash is the level's target special, so event slot 0 rises by one and the notice is
        // drawn.
        assertEquals(events + 1, GameWorld.eventCounts[0]);
        assertTrue(noticeShown());
        moveTo(player(), 900, 288);
        final int x = player().posX;
        tap(Canvas.KEY_NUM9);
        assertEquals(16, player().anim);
        // A dash costs 10 energy and carries the player more than 60 pixels in four frames.
        // Reloading the level clears the unlocked flag.
        assertEquals(90, player().energy);
        frames(4);
        assertTrue(player().posX > x + 60);
        GameWorld.loadLevel(0);
        assertFalse(GameWorld.achievementUnlocked);
    }

    @Test
    public void withThePushSpecialABlockSlidesUntilTheWall() {
        final int events = GameWorld.eventCounts[0];
        collect(105);
        assertTrue(GameWorld.hasPush);
        // Unlike the dash, the push special leaves event slot 0 unchanged.
        assertEquals(events, GameWorld.eventCounts[0]);
        final Actor top = GameWorld.actorById(91);
        moveTo(player(), 1330, 264);
        player().facingLeft = false;
        frames(1);
        press(RIGHT);
        frames(60);
        release(RIGHT);
        // Block 91 stops with its right edge at 62 * 24 - 1 = 1487, the last pixel before column
        // 62, and it stays at y 264.
        assertEquals(62 * 24 - 1, top.box[2]);
        assertEquals(264, top.posY);
        assertTrue(player().above != null || player().posY == 264);
    }

    @Test
    public void aBlockPushedOffTheStepFallsAndWithoutTheSpecialStays() {
        final Actor top = GameWorld.actorById(91);
        moveTo(player(), 1382, 264);
        player().facingLeft = true;
        frames(1);
        press(LEFT);
        frames(20);
        // Without the special the block only reaches 1356. Once hasPush is set, it is pushed off
        // the step, falls to 288 and ends left of column 55.
        assertEquals(1356, top.posX);
        GameWorld.hasPush = true;
        frames(40);
        release(LEFT);
        frames(10);
        assertEquals(288, top.posY);
        assertTrue(top.posX < 55 * 24);
    }

    @Test
    public void theSlideSpecialSlidesFromACrouch() {
        collect(107);
        assertTrue(GameWorld.hasSlide);
        tap(DOWN);
        frames(1);
        tap(DOWN);
        // With the slide special, the second down tap gives anim 18 and velX 3840 instead of a
        // drop.
        assertEquals(18, player().anim);
        assertEquals(3840, player().velX);
    }

    @Test
    public void theJumpSpecialGivesASecondJumpInTheAir() {
        collect(106);
        assertTrue(GameWorld.hasDoubleJump);
        tap(UP);
        // The first jump reaches anim 11 within 20 frames. With only 5 energy a second UP doesn't
        // change the anim, while velY keeps growing. With 100 energy it gives anim 13 and costs at
        // least 9.
        assertTrue(untilAnim(player(), 11, 20));
        player().energy = 5;
        final int velY = player().velY;
        tap(UP);
        assertEquals(11, player().anim);
        assertTrue(player().velY > velY);
        player().energy = 100;
        final int energy = player().energy;
        tap(UP);
        assertEquals(13, player().anim);
        assertTrue(player().energy <= energy - 9);
    }

    @Test
    public void theProgressSwitchRaisesTheNoticeAndGoes() {
        moveTo(player(), 2268, 288);
        frames(1);
        assertNull(GameWorld.actorById(55));
        assertTrue(GameWorld.achievementUnlocked);
    }

    @Test
    public void progressAnswersTrueOnlyForANewBit() {
        assertTrue(GameWorld.checkProgress(0, 20, 21));
        assertFalse(GameWorld.checkProgress(0, 20, 21));
        assertFalse(GameWorld.checkProgress(0, 21, 21));
        // Repeating 20, 21 answers false, and arguments 21, 21 answer false, while 21, 22 answer
        // true.
        assertTrue(GameWorld.checkProgress(0, 21, 22));
    }

    @Test
    public void theToggleSwitchRevealsTheHiddenBlockWhichFallsAndLands() {
        final Actor block = GameWorld.actorById(93);
        // Flag 32 keeps block 93 hidden until switch 54 at x 1980 clears it. The block then shows
        // anim 11, then lands in anim 23 with y past 240.
        assertTrue((block.flags & 32) != 0);
        moveTo(player(), 1980, 288);
        frames(1);
        assertNull(GameWorld.actorById(54));
        assertEquals(0, block.flags & 32);
        assertTrue(untilAnim(block, 11, 20));
        assertTrue(untilAnim(block, 23, 40));
        assertTrue(block.posY > 240);
    }

    @Test
    public void hittingTheCrumblingBlockBreaksItSometimesIntoACoin() {
        // The random roll is pinned at 0, which this test expects to turn the broken block into
        // one more type 21 anim 18 coin.
        fixRandom(true);
        final Actor block = GameWorld.actorById(92);
        moveTo(player(), 1530, 288);
        final int coins = count(21, 18);
        tap(FIRE);
        frames(1);
        assertEquals(4, block.anim);
        assertTrue(untilAnim(block, 23, 20));
        assertEquals(coins + 1, count(21, 18));
    }

    @Test
    public void theTrapsCycleHalfACycleApartAndHurtOnePointAtATime() {
        final Actor first = GameWorld.actorById(94);
        final Actor second = GameWorld.actorById(95);
        // Steps to just past a boundary of the 44-frame cycle: if frameCounter were 100, then 100
        // % 44 = 12, so 33 frames. The two traps are 22 frames apart, half a cycle.
        frames(45 - GameWorld.frameCounter % 44);
        assertEquals(6, first.anim);
        assertEquals(7, second.anim);
        frames(22);
        assertEquals(5, first.anim);
        assertEquals(8, second.anim);
        moveTo(player(), 1908, 288);
        frames(1);
        // Each hit costs one point, from 100 to 99, and puts the player in anim 21.
        assertEquals(99, player().health);
        assertEquals(21, player().anim);
        moveTo(player(), 1872, 288);
        frames(21);
        assertEquals(6, first.anim);
        moveTo(player(), 1836, 288);
        tap(FIRE);
        assertEquals(98, player().health);
    }

    @Test
    public void theSensorHintShowsWhileThePlayerStandsInItAndThenGoes() {
        moveTo(player(), 1236, 288);
        frames(2);
        // Standing in sensor 80 sets its eventType to 1 and draws white 62 pixels above the
        // player. Walking away removes the sensor.
        assertEquals(1, GameWorld.actorById(80).eventType);
        assertEquals(0xFFFFFF, pixel(1236 - GameWorld.cameraX, 288 - 62 - GameWorld.cameraY));
        moveTo(player(), 1100, 288);
        frames(1);
        assertNull(GameWorld.actorById(80));
    }
}
