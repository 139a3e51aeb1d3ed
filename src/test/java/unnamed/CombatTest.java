/*
 * Plays combat scenarios in the loaded world through GameTestSupport. Each test adds or looks up
 * actors, feeds keys with tap, press and release, advances whole frames, and checks health, anims,
 * score, spawned actors and screen pixels. The helpers here build a standard foe, fire a shot at
 * the player, record the range an actor moves over and find the actor of a type in the highest
 * slot.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class CombatTest extends GameTestSupport {

    /**
     * The tests below expect this foe to start at 48 health with an attack power of 10.
     */
    private static Actor enemyA(final int x) {
        return add(4, 500, x, 288, 0, 0, 0, 40, 10, 3, 3, 0);
    }

    private static Actor shotAtPlayer(final Actor owner) {
        // The offsets are in 1/256 px: 2048 >> 8 = 8 and 7680 >> 8 = 30 from the player's
        // position. dir 270 sends the shot left.
        GameWorld.fireShot(player().xSub + 2048, player().ySub + 7680, 9, owner, 270, (short) 0, (short) 0, (short) 0, (short) 0, 1536, 0);
        return latest(22);
    }

    /** Runs frames and answers the least and the greatest x, or y, that the actor took. */
    private static int[] span(final Actor actor, final int count, final boolean vertical) {
        final int[] span = {Integer.MAX_VALUE, Integer.MIN_VALUE};
        for (int idx = 0; idx < count; ++idx) {
            frames(1);
            final int at = vertical ? actor.posY : actor.posX;
            span[0] = Math.min(span[0], at);
            span[1] = Math.max(span[1], at);
        }
        return span;
    }

    /**
     * Scans from the top slot, so it finds the newest actor of the type only while register has
     * not reused a lower slot.
     */
    private static Actor latest(final int type) {
        for (int idx = GameWorld.actors.length - 1; idx >= 0; --idx) {
            if (GameWorld.actors[idx] != null && GameWorld.actors[idx].type == type) {
                return GameWorld.actors[idx];
            }
        }
        return null;
    }

    @Test
    public void attackDealsStageBasePlusBonusDoubledOnACriticalAndTheSurvivorShootsBack() {
        fixRandom(false);
        final Actor enemy = enemyA(218);
        assertEquals(48, enemy.health);
        tap(FIRE);
        frames(2);
        // The expected 10 damage equals stageTable[0][6], 8, plus enemyStats[0][3], 2.
        assertEquals(38, enemy.health);
        assertEquals(3, enemy.anim);
        final Actor shot = latest(22);
        assertEquals(9, shot.anim);
        assertTrue(shot.velX < 0);
        untilAnim(player(), 5, 20);
        fixRandom(true);
        tap(FIRE);
        frames(2);
        // With fixRandom(true) the hit doubles to 20, and 38 - 20 = 18.
        assertEquals(18, enemy.health);
    }

    @Test
    public void aKilledEnemyDiesLeavesEffectsCoinsAndItsDropAndScores() {
        fixRandom(false);
        final Actor enemy = enemyA(204);
        enemy.health = 1;
        tap(FIRE);
        frames(2);
        assertEquals(7, enemy.anim);
        // The kill adds the foe's 48 health to the score once; the extra hit below and the death
        // anim add nothing.
        assertEquals(48, GameWorld.score);
        untilAnim(player(), 5, 20);
        tap(FIRE);
        frames(1);
        assertEquals(7, enemy.anim);
        assertEquals(48, GameWorld.score);
        final int coins = count(21, 18);
        assertTrue(untilAnim(enemy, 6, 30));
        assertEquals(2, count(19, -1));
        assertEquals(coins + 1, count(21, 18));
        assertEquals(1, count(21, 0));
        frames(20);
        assertEquals(48, GameWorld.score);
    }

    @Test
    public void shotsHurtThePlayerByAttackPowerRaisedByTheLevelPercentage() {
        shotAtPlayer(enemyA(400));
        frames(1);
        // Power 10 raised by levelStats[0][9], 20 percent, is 12, and 100 - 12 = 88. 0xFF2020 is
        // flashColors[1], the hurt flash drawn in the same frame.
        assertEquals(88, player().health);
        assertEquals(21, player().anim);
        assertEquals(0xFF2020, pixel(5, 100));
        frames(1);
        assertEquals(0, count(22, -1));
    }

    @Test
    public void aShotMarkedDeadHurtsNobody() {
        final Actor shot = shotAtPlayer(enemyA(400));
        // Out of hazards the shot still exists but deals no damage.
        GameWorld.markDead(shot);
        frames(1);
        assertEquals(100, player().health);
    }

    @Test
    public void fireShotHeadsTowardThePlayerWithTheOwnersPower() {
        final Actor owner = enemyA(400);
        // A negative speed with dir 180 still comes out positive, because fireShot takes the sign
        // from dir; 100 << 8 lands at x 100.
        GameWorld.fireShot(100 << 8, 200 << 8, 9, owner, 180, (short) 0, (short) 0, (short) 0, (short) 0, -1536, 0);
        final Actor right = latest(22);
        assertEquals(1536, right.velX);
        assertFalse(right.facingLeft);
        assertEquals(10, right.attackPower);
        assertEquals(100, right.posX);
        GameWorld.fireShot(100 << 8, 200 << 8, 9, owner, 270, (short) 0, (short) 0, (short) 0, (short) 0, 1536, 0);
        assertEquals(-1536, latest(22).velX);
    }

    @Test
    public void enemyAPatrolsItsLimitsThenRunsAtThePlayerAndAttacks() {
        final Actor enemy = GameWorld.actorById(70);
        final int[] span = span(enemy, 300, false);
        // The patrol must actually move, and stay within 120 px of x 924.
        assertTrue(span[1] > span[0] && span[0] >= 924 - 120 && span[1] <= 924 + 120);
        moveTo(player(), enemy.posX - 60, 288);
        assertTrue(untilAnim(enemy, 2, 10));
        assertTrue(untilAnim(enemy, 4, 100));
    }

    @Test
    public void enemyBChasesAndLeaps() {
        final Actor enemy = GameWorld.actorById(72);
        moveTo(player(), enemy.posX - 60, 288);
        assertTrue(untilAnim(enemy, 4, 200));
        frames(4);
        assertTrue(enemy.posY < 288);
        assertTrue(untilAnim(enemy, 1, 40));
        assertEquals(288, enemy.posY);
    }

    @Test
    public void enemyCAdvancesBacksAwayAndLobsBolts() {
        final Actor enemy = GameWorld.actorById(73);
        fixRandom(false);
        moveTo(player(), enemy.posX - 120, 288);
        frames(2);
        assertEquals(3, enemy.anim);
        int x = enemy.posX;
        frames(3);
        assertEquals(x - 6, enemy.posX);
        fixRandom(true);
        assertTrue(untilAnim(enemy, 2, 30));
        assertTrue(untilAnim(enemy, 4, 30));
        assertEquals(1, count(22, 1));
        x = enemy.posX;
        frames(3);
        assertEquals(x + 4, enemy.posX);
    }

    @Test
    public void theEmitterReleasesFlyersThatSwingAndLeave() {
        moveTo(player(), 2300, 288);
        // Runs to the next multiple of 150 of frameCounter, when a flyer is expected.
        frames(150 - GameWorld.frameCounter % 150);
        final Actor flyer = latest(12);
        assertEquals(-768, flyer.velX);
        final int[] span = span(flyer, 24, true);
        // The swing must take y above 240 and below 160 within 24 frames.
        assertTrue(span[1] > 240 && span[0] < 160);
        frames(120);
        assertNull(flyer.box);
    }

    @Test
    public void theShellBossVanishesReappearsAboveAndLunges() {
        final Actor shell = GameWorld.actorById(75);
        moveTo(player(), 2456, 288);
        assertTrue(untilAnim(shell, 5, 100));
        assertEquals(145, shell.posY);
        assertTrue(untilAnim(shell, 7, 60));
        assertTrue(untilAnim(shell, 12, 60));
        assertEquals(288, shell.posY);
    }

    @Test
    public void theWoundedShellBossTeleportsLandsWithAShockwaveAndDropsBolts() {
        final Actor shell = GameWorld.actorById(75);
        shell.health = 40;
        // The very high health keeps the player alive through the long waits for the boss's
        // phases.
        player().health = 100000;
        player().maxHealth = 100000;
        moveTo(player(), 2456, 288);
        assertTrue(untilAnim(shell, 6, 100));
        moveTo(player(), 2300, 288);
        assertTrue(untilAnim(shell, 8, 400));
        moveTo(player(), 2456, 288);
        assertTrue(untilAnim(shell, 11, 400));
        assertTrue(untilAnim(shell, 12, 60));
        assertEquals(1, count(19, 3));
        final int health = player().health;
        frames(1);
        assertTrue(player().health < health);
        shell.health = 20;
        moveTo(player(), 2556, 288);
        assertTrue(untilAnim(shell, 9, 400));
        frames(13);
        assertEquals(1, count(22, 1) + count(22, 0));
    }

    @Test
    public void theWalkerFiresAndBelowTwoThirdsInVolleysOfThree() {
        final Actor walker = GameWorld.actorById(71);
        Actor.patrolDir = 0;
        Actor.volleyCooldown = -1;
        moveTo(player(), 2600, 288);
        frames(1);
        assertTrue(walker.anim == 4 || walker.anim == 5);
        frames(6);
        assertEquals(1, count(22, 2));
        untilAnim(walker, 0, 20);
        walker.health = 40;
        Actor.volleyCooldown = -1;
        frames(8);
        // One earlier shot plus a volley of three.
        assertEquals(1 + 3, count(22, 2));
    }

    @Test
    public void aBossKillIsScoredOnceWhileItsDeathPlays() {
        fixRandom(false);
        final Actor walker = GameWorld.actorById(71);
        walker.health = 1;
        moveTo(player(), walker.posX - 20, 288);
        tap(FIRE);
        frames(1);
        assertEquals(3, walker.anim);
        // A boss kill adds its maxHealth once; the second hit during the death anim adds nothing.
        assertEquals(walker.maxHealth, GameWorld.score);
        untilAnim(player(), 5, 20);
        tap(FIRE);
        frames(1);
        assertEquals(walker.maxHealth, GameWorld.score);
        final Actor shell = GameWorld.actorById(75);
        shell.health = 1;
        moveTo(player(), shell.posX - 20, 288);
        untilAnim(player(), 5, 20);
        tap(FIRE);
        frames(1);
        assertEquals(14, shell.anim);
        untilAnim(player(), 5, 20);
        tap(FIRE);
        frames(1);
        // The shell's kill is added to the walker's, each counted once.
        assertEquals(walker.maxHealth + shell.maxHealth, GameWorld.score);
    }

    @Test
    public void theHudShowsTheBossHealthWhileItLives() {
        frames(1);
        // y 312 lies in the boss bar's fill rows 311..314, which start at HEIGHT - 10 + 1, and x
        // 22 lies just inside the fill's left edge at 21.
        assertEquals(0xC040C0, pixel(22, 312));
        GameWorld.actorById(75).health = 0;
        GameWorld.actorById(71).health = 0;
        frames(1);
        assertFalse(pixel(22, 312) == 0xC040C0);
    }

    @Test
    public void fireHeldAsTheAttackEndsChargesAndReleaseStrikes() {
        press(FIRE);
        int before = 0;
        // Stops on reaching anim 20, keeping the energy from the frame before, so the measured
        // drop is that of the frame that entered the charge.
        for (int idx = 0; idx < 10 && player().anim != 20; ++idx) {
            before = player().energy;
            frames(1);
        }
        assertEquals(20, player().anim);
        // At least 19, against energyCost[4] of 20.
        assertTrue(before - player().energy >= 19);
        release(FIRE);
        frames(1);
        assertEquals(3, player().anim);
        // 0xFFFFFF is flashColors[2], the charged-attack flash.
        assertEquals(0xFFFFFF, pixel(5, 100));
    }

    @Test
    public void keyZeroSplitsHoldsTheWorldAndHurtsNearEnemies() {
        fixRandom(false);
        final Actor enemy = enemyA(260);
        frames(1);
        tap(Canvas.KEY_NUM0);
        assertEquals(2, count(0, 4));
        assertTrue(Actor.cutscene);
        // 100 - energyCost[5], which is 30, gives 70.
        assertEquals(70, player().energy);
        final int x = enemy.posX;
        frames(20);
        // While the cutscene runs the foe keeps its position, yet the split still hurts it.
        assertEquals(x, enemy.posX);
        assertTrue(enemy.health < 48);
        frames(30);
        assertFalse(Actor.cutscene);
        assertEquals(0, count(0, 4));
    }
}
