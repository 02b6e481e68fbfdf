import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** Losing lives on level 1, as a player does, until Game over puts the score in the table. */
public class LivesTest {
    /** Waits for the life to be lost and the player to be put back at the start with the clock reset. */
    static void lifeLost(int livesLeft) {
        GameDriver.waitFor("a life lost", () -> Player.lives == livesLeft);
        GameDriver.playUntil("the restart", () -> GameScreen.state == 5 && Player.posX == 30 && Player.onGround);
        // The clock is back at 24 after every lost life.
        assertEquals(24, Level.timeLeft);
    }

    @Test
    public void longFallHoleTimeUpAndGameOver() {
        GameDriver.startAtMenu("2");
        GameDriver.hintsOff();
        GameDriver.newGame();
        GameDriver.waitFor("landing", () -> Player.onGround);

        GameDriver.walkTo(66);
        GameDriver.climb(GameDriver.UP);
        // Walking off the ladder's top to x 145 is the long fall.
        GameDriver.walkTo(145);
        lifeLost(2);

        GameDriver.walkTo(312);
        GameDriver.waitFor("falling off the map", () -> Player.posY > Level.mapHeight);
        lifeLost(1);

        GameDriver.walkTo(60);
        // Waits out the clock, allowing up to 45 s.
        GameDriver.waitFor("Time up", () -> Player.blinkTimer > 0 && Level.countdown > 0, 45000);
        lifeLost(0);

        GameDriver.walkTo(312);
        // With no lives left, one more loss takes lives below zero, which is game over.
        GameDriver.waitFor("Game over", () -> Player.lives < 0);
        GameDriver.waitFor("the main menu", () -> GameScreen.state == 3);
        Vector scores = new Vector();
        GameHelper.fillScoreList(scores);
        // Each entry is a name and its score as two elements; "a" is the name typed with the
        // single 2.
        assertEquals(2, scores.size());
        assertEquals("a", scores.elementAt(0));
        assertEquals(Integer.toString(Player.score), scores.elementAt(1));
    }
}
