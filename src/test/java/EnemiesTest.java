/*
 * Drives the running game to check how level 2's walker and dropper and level 1's flyer treat the
 * player, reading each enemy's position, `state` and `active` and the player's static fields after
 * each step. The tests run in name order and share one game, each starting from where the last
 * left the player. The `a` and `b` tests and `c` continue the level 2 started once in
 * `startLevel2`. `d` restarts level 2 because `a` used up the dropper, `e` starts a new game on
 * level 1, `f` goes on in that game, and `g` builds its own flyer outside any level.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The walker and the dropper of level 2 and the flyer of level 1, met unprotected and then protected. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemiesTest {
    /**
     * `newLevel2` sets these again after each start of level 2, so the casts always refer to the
     * enemies in the slots of the level being played.
     */
    static PlayerActor walker;
    static PlayerActor2 dropper;

    /**
     * Runs once for the class, with the name "2"; the hints go off so no hint box stops play
     * between the waits.
     */
    @BeforeClass
    public static void startLevel2() {
        GameDriver.startAtMenu("2");
        GameDriver.hintsOff();
        newLevel2();
    }

    static void newLevel2() {
        GameDriver.playLevel2();
        walker = (PlayerActor) Level.enemies[0];
        dropper = (PlayerActor2) Level.enemies[1];
    }

    /** Crosses to the enemies past the hole, jumping over the boost or taking it. */
    static void crossTheHole(boolean boost) {
        // Position 30 on the ground is also where a restart after a lost life puts the player, so
        // this wait works whether or not the test before lost a life.
        GameDriver.waitFor("the start", () -> GameScreen.state == 5 && Player.posX == 30 && Player.onGround);
        if (boost) {
            // Walking on to 150 passes over the boost and takes it.
            GameDriver.walkTo(150);
            assertTrue(Player.boostTimer > 0);
        } else {
            // Stopping at 120 and jumping with '3' carries the player over the boost, which the
            // check after the walk to 288 confirms by finding no boost timer running.
            GameDriver.walkTo(120);
            GameDriver.press('3');
        }
        GameDriver.walkTo(288);
        assertEquals(boost, Player.boostTimer > 0);
        // The hole lies before x 324, so landing on the ground beyond it means the jump cleared
        // it.
        GameDriver.holdUntil('3', "landing past the hole", () -> Player.onGround && Player.posX > 324);
    }

    @Test
    public void a_dropperDropsOnAnUnprotectedPlayerPassingBeneath() {
        int lives = Player.lives;
        crossTheHole(false);
        // State 4 is the dropper falling on the player passing beneath.
        GameDriver.waitFor("the drop", () -> dropper.state == 4);
        GameDriver.waitFor("a life lost to the dropper", () -> Player.lives == lives - 1);
        assertFalse(dropper.active);
    }

    @Test
    public void b_walkerAPixelClearOfThePlayerDoesNotHitIt() {
        // Test `a` left the player restarting after a lost life; waiting for the hurt and blink
        // timers to reach zero keeps the lives check below from passing only because the player
        // was still recovering.
        GameDriver.waitFor("the player standing", () -> GameScreen.state == 5 && Player.onGround && Player.hurtTimer == 0 && Player.blinkTimer == 0);
        // The left soft key pauses play, so the game loop leaves the player and the level's
        // enemies alone while this test updates its own walker once; the right soft key then
        // returns to play.
        GameDriver.press(GameDriver.SOFT_LEFT);
        int lives = Player.lives;
        // 12 px apart, the walker's 12 px wide frame and the player's 10 px wide one are a pixel clear of each other
        PlayerActor near = new PlayerActor((short) (Player.posX + 12), (short) (Player.posY + 1), (short) (Player.posX - 60), (short) (Player.posX + 60));
        // A single update is enough for the walker to test whether it touches the player.
        near.update();
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(lives, Player.lives);
    }

    @Test
    public void b_walkerComesAtAnUnprotectedPlayer() {
        int lives = Player.lives;
        crossTheHole(false);
        GameDriver.walkTo(400);
        int x = walker.posX;
        // Any change of x shows the walker patrolling between its `minX` and `maxX`.
        GameDriver.waitFor("the walker patrolling", () -> walker.posX != x);
        assertTrue("on its run", walker.posX >= walker.minX && walker.posX <= walker.maxX);
        // The `&&` binds tighter than the `||`, so the hold ends on landing at y 239 or as soon as
        // a life is lost, in case the walker hits the player in the air.
        GameDriver.holdUntil('2', "landing on the walker's run", () -> Player.onGround && Player.posY == 239 || Player.lives < lives);
        GameDriver.waitFor("a life lost to the walker", () -> Player.lives == lives - 1);
        assertEquals("the walker backs off after a hit", 1, walker.state);
    }

    @Test
    public void c_boostedPlayerDefeatsTheWalker() {
        crossTheHole(true);
        GameDriver.walkTo(400);
        // Waiting for the walker to be past 430 lets the player land on its run while the walker
        // is away at its far end.
        GameDriver.waitFor("the walker at the far end of its run", () -> walker.posX > 430);
        int score = Player.score;
        GameDriver.holdUntil('2', "landing on the walker's run", () -> Player.onGround && Player.posY == 239);
        // State 3 is the walker backing away from the boosted player; the player then chases it
        // right until state 5, its defeat.
        GameDriver.waitFor("the walker keeping away", () -> walker.state == 3);
        GameDriver.holdUntil(GameDriver.RIGHT, "the walker defeated", () -> walker.state == 5);
        assertEquals(score + 100, Player.score);
        GameDriver.waitFor("the walker gone", () -> !walker.active);
        // The longer 20 s limit gives the boost's 200 ticks time to run out.
        GameDriver.waitFor("the boost over after its 200 ticks", () -> Player.boostTimer == 0, 20000);
    }

    @Test
    public void d_boostedPlayerDefeatsTheDropper() {
        // The dropper was used up in test `a`, so level 2 is started again to get a new one.
        GameDriver.toMenu();
        newLevel2();
        crossTheHole(true);
        GameDriver.waitFor("the drop", () -> dropper.state == 4);
        int score = Player.score;
        // The boosted player is not hurt by the drop; the dropper itself is defeated, for 150
        // points.
        GameDriver.waitFor("the dropper defeated", () -> dropper.state == 5);
        assertEquals(score + 150, Player.score);
        GameDriver.waitFor("the dropper gone", () -> !dropper.active);
    }

    @Test
    public void e_flyerChasesAnUnprotectedPlayerInReach() {
        GameDriver.toMenu();
        GameDriver.newGame();
        // On level 1 the first enemy slot holds the flyer.
        PathFollower flyer = (PathFollower) Level.enemies[0];
        int x = flyer.posX;
        GameDriver.waitFor("the flyer following its waypoints", () -> flyer.posX != x);
        GameDriver.walkTo(204);
        int lives = Player.lives;
        // The hold also ends once the player is hurt, in case the flyer reaches the player before
        // landing.
        GameDriver.holdUntil('2', "landing on the ledge", () -> Player.onGround && Player.posY == 215 || Player.hurtTimer > 0);
        GameDriver.waitFor("the flyer coming", () -> flyer.state == 2);
        GameDriver.waitFor("a life lost to the flyer", () -> Player.lives == lives - 1);
    }

    @Test
    public void f_flyerKeepsAwayFromAShieldedPlayerWhoCornersAndDefeatsIt() {
        // Test `e` lost a life in this game, so the same flyer is still in slot 0 while the player
        // restarts at x 30.
        PathFollower flyer = (PathFollower) Level.enemies[0];
        GameDriver.waitFor("the start", () -> GameScreen.state == 5 && Player.posX == 30 && Player.onGround);
        // Walking to 222 takes the shield; the player then goes back to the ledge at 204.
        GameDriver.walkTo(222);
        assertTrue(Player.shielded);
        GameDriver.walkTo(204);
        int lives = Player.lives;
        GameDriver.holdUntil('2', "landing on the ledge", () -> Player.onGround && Player.posY == 215);
        // State 3 is the flyer keeping away; the 2 s sleep gives it time to strike if it were
        // going to.
        GameDriver.waitFor("the flyer keeping away", () -> flyer.state == 3);
        GameDriver.sleep(2000);
        assertEquals("no life lost", lives, Player.lives);
        assertTrue(Player.shielded);
        GameDriver.walkTo(270);
        // Past 225 the flyer has come down into the corner the player drove it to.
        GameDriver.waitFor("the flyer down in the corner by the right wall", () -> flyer.posY > 225);
        int score = Player.score;
        GameDriver.holdUntil('3', "the flyer caught in the corner", () -> flyer.state == 5);
        assertEquals("50 for the flyer, 200 for the points by the wall", score + 250, Player.score);
        assertFalse("the shield spent on it", Player.shielded);
        GameDriver.waitFor("the flyer gone", () -> !flyer.active);
    }

    @Test
    public void g_flyerDefeatedWhileItTurnsToAWaypointStopsWhereItWasHit() {
        // Each waypoint packs x into the high 16 bits and y into the low ones, so 210 << 16 | 164
        // is 13,762,560 + 164 = 13,762,724. The flyer starts on its first waypoint with the second
        // one to turn towards.
        PathFollower flyer = new PathFollower((short) 210, (short) 164, new int[] {210 << 16 | 164, 270 << 16 | 144, 320 << 16 | 164});
        flyer.setState((byte) 5);
        // Up to three ticks, stopping early once the defeated flyer goes inactive; at each tick it
        // must still be at 210,164.
        for (int tick = 0; tick < 3 && flyer.active; tick++) {
            flyer.update();
            assertEquals(210, flyer.posX);
            assertEquals(164, flyer.posY);
        }
    }
}
