/*
 * Runs level flow through whole frames: deaths and checkpoints replay the level, the goal leads
 * between levels 0 and 1, and doors, switches and scroll locks act on the player and the camera.
 * wipeThrough waits for a wipe and checks its step and the frozen transition state. It then moves
 * the wipe's start back, so the next frame finishes the wipe without waiting on the clock.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelFlowTest extends GameTestSupport {

    /** Runs until a wipe starts, lets a second pass, then one frame ends it. */
    private static void wipeThrough(final int step) {
        // Waits at most 100 frames for the wipe to start; the assert that follows fails if it
        // never does.
        for (int idx = 0; idx < 100 && !GameWorld.wipeActive; ++idx) {
            frames(1);
        }
        assertTrue(GameWorld.wipeActive);
        assertEquals(step, GameWorld.wipeStep);
        frames(1);
        assertTrue(GameWorld.transitioning && GameWorld.freezeAnims);
        // Moving wipeStart back by WIPE_MS makes the whole wipe time read as elapsed on the next
        // frame.
        GameWorld.wipeStart -= GameWorld.WIPE_MS;
        frames(1);
        assertFalse(GameWorld.wipeActive || GameWorld.transitioning || GameWorld.freezeAnims);
    }

    @Test
    public void dyingInThePitWipesAndReplaysTheLevelWithFullHealth() {
        final Actor before = player();
        moveTo(player(), 27 * 24 + 12, 240);
        // Column 27 plus 12, at y 240, is over the pit, and step 5 is the wipe this death starts.
        wipeThrough(5);
        assertNotSame(before, player());
        assertEquals(0, GameWorld.levelIndex);
        assertEquals(100, player().health);
        assertEquals(180, player().posX);
    }

    @Test
    public void afterTheCheckpointTheReplayStartsThere() {
        moveTo(player(), 610, 288);
        frames(2);
        assertNull(GameWorld.actorById(42));
        // Passing the checkpoint removes actor 42 and stores a respawn point 24 pixels left of and
        // 1 pixel above the player: 610 - 24 = 586 and 288 - 1 = 287.
        assertEquals(610 - 24, GameWorld.spawnOffsetX);
        assertEquals(288 - 1, GameWorld.spawnOffsetY);
        player().health = 0;
        wipeThrough(5);
        assertEquals(586, player().posX);
        frames(5);
        assertEquals(288, player().posY);
        // A fresh loadLevel forgets the checkpoint and puts the player back at 180.
        GameWorld.loadLevel(0);
        assertEquals(180, player().posX);
    }

    @Test
    public void theGoalHaltsThePlayerAndLeadsToTheNextLevelAndBackKeepingTheScore() {
        GameWorld.score = 50;
        GameWorld.coinCount = 3;
        GameWorld.hasDash = true;
        player().velX = 2048;
        moveTo(player(), 2820, 288);
        frames(1);
        // Even with velX 2048 the goal halts the player on the first frame and locks the exit.
        assertTrue(Actor.goalReached && GameWorld.goalFlag && GameWorld.exitLocked);
        assertEquals(0, count(3, -1));
        wipeThrough(6);
        assertEquals(1, GameWorld.levelIndex);
        assertFalse(Actor.goalReached || GameWorld.goalFlag || GameWorld.exitLocked);
        // Score, the coin count and the dash special carry over to level 1.
        assertEquals(50, GameWorld.score);
        assertEquals(3, GameWorld.coinCount);
        assertTrue(GameWorld.hasDash);
        // The exit of level 1 at 828 leads back to level 0, again with wipe step 6.
        moveTo(player(), 828, 288);
        wipeThrough(6);
        assertEquals(0, GameWorld.levelIndex);
    }

    @Test
    public void theMoveSwitchWipesLocksTheKeysAndPutsThePlayerAtItsTarget() {
        moveTo(player(), 2346, 288);
        player().facingLeft = true;
        press(LEFT);
        for (int idx = 0; idx < 20 && !GameWorld.wipeActive; ++idx) {
            frames(1);
        }
        release(LEFT);
        assertTrue(GameWorld.moveLocked && GameWorld.wipeAllowed && GameWorld.switchArmed);
        press(RIGHT);
        GameWorld.latchInput();
        // 8256 is 8192 plus 64, RIGHT with digit 6. While moves are locked, that held key doesn't
        // read as down.
        assertFalse(GameWorld.isDown(8256));
        wipeThrough(0);
        assertFalse(GameWorld.moveLocked || GameWorld.wipeAllowed);
        // After the wipe, the switch puts the player at its target, x 756 on the floor at 288.
        assertEquals(756, player().posX);
        assertEquals(288, player().posY);
    }

    @Test
    public void anArmedResetSwitchReturnsItsEnemiesAndClearsDrops() {
        final Actor enemy = GameWorld.actorById(70);
        enemy.health = 3;
        enemy.posX = 1000;
        player().spawnActor(21, 14, 18, 0, true);
        final int kept = count(21, -1) - 1;
        GameWorld.switchArmed = true;
        // With switchArmed set and lastTrigger 53, the switch at x 800 fires. Afterwards the
        // trigger reads 52 and the switch is disarmed.
        Actor.lastTrigger = 53;
        moveTo(player(), 800, 288);
        frames(1);
        // Enemy 70 returns from 1000 to x 924 with full health, and the extra type 21 drop is
        // cleared.
        assertEquals(924, enemy.posX);
        assertEquals(enemy.maxHealth, enemy.health);
        assertEquals(kept, count(21, -1));
        assertFalse(GameWorld.switchArmed);
        assertEquals(52, Actor.lastTrigger);
    }

    @Test
    public void scrollLockDoorsStopTheCameraAtTheLevelEnds() {
        frames(1);
        // The camera starts at 120. Near the right end it stops at 2880 - 240 = 2640, the view
        // being 240 wide.
        assertEquals(120, GameWorld.cameraX);
        moveTo(player(), 2790, 288);
        frames(2);
        assertEquals(2880 - 240, GameWorld.cameraX);
    }

    @Test
    public void theCameraIsClampedByEachLock() {
        moveTo(player(), 300, 288);
        GameWorld.lockLeft = 500;
        GameWorld.updateCamera();
        // lockLeft 500 pulls the camera to 500, and the right edge of the trigger box is 500 + 240
        // = 740. lockRight 1000 then stops the camera at 1000 - 240 = 760.
        assertEquals(500, GameWorld.cameraX);
        assertEquals(740, GameWorld.triggerBox[2]);
        moveTo(player(), 1200, 288);
        GameWorld.lockRight = 1000;
        GameWorld.updateCamera();
        assertEquals(760, GameWorld.cameraX);
        GameWorld.lockTop = 20;
        GameWorld.updateCamera();
        assertEquals(20, GameWorld.cameraY);
        GameWorld.lockTop = 0;
        GameWorld.lockBottom = 330;
        GameWorld.updateCamera();
        // lockTop goes back to 0 so it no longer holds the camera at 20. lockBottom 330 then gives
        // cameraY 10, which is 320 above the lock.
        assertEquals(10, GameWorld.cameraY);
    }

    @Test
    public void doorsSelectWhileEnteredAndGoOnceTheirActorIsHarmless() {
        final Actor door = GameWorld.actorById(43);
        moveTo(player(), 2460, 288);
        frames(2);
        // Standing in door 43 links it, and walking away clears the link. Door 44 is linked at
        // 2652.
        assertSame(door, GameWorld.linkedActor);
        moveTo(player(), 2300, 288);
        frames(2);
        assertNull(GameWorld.linkedActor);
        final Actor other = GameWorld.actorById(44);
        moveTo(player(), 2652, 288);
        frames(2);
        assertSame(other, GameWorld.linkedActor);
        GameWorld.remove(GameWorld.actorById(71));
        frames(1);
        // Once actor 71 is removed, door 44 goes on the next frame and takes the link with it.
        assertNull(GameWorld.actorById(44));
        assertNull(GameWorld.linkedActor);
    }

    @Test
    public void exitLevelStartsTheWipeOnlyOnce() {
        GameWorld.exitLevel(0);
        assertTrue(GameWorld.wipeActive && GameWorld.exitLocked);
        GameWorld.wipeStart = 5;
        GameWorld.exitLevel(0);
        // wipeStart keeps the value set by hand, which shows the second call didn't restart the
        // wipe.
        assertEquals(5, GameWorld.wipeStart);
    }
}
