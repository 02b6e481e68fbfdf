/*
 * Checks the game's hint boxes by walking the player towards objects until the game switches to
 * state 11, the box, and reading its first text line through `GameDriver.showsText`. The tests run
 * in name order in one session. `a` plays level 1 with the hints still on from the start, and `b`
 * plays level 2 through Select level. `c` turns the hints off and plays level 1 again.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The hint boxes: each opens once a game near its object with the hints on, and none with them off. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HintsTest {
    @BeforeClass
    public static void startAtMenu() {
        GameDriver.startAtMenu("2");
    }

    /** Walks towards x until the hint box opens, checks its text and closes it with OK. */
    static void walkToHint(int x, int text) {
        // The key is held, not pressed, so the player keeps moving until the box stops play; `x`
        // only chooses the direction.
        int key = Player.posX < x ? GameDriver.RIGHT : GameDriver.LEFT;
        GameDriver.screen.keyPressed(key);
        GameDriver.waitFor("hint " + text, () -> GameScreen.state == 11);
        GameDriver.screen.keyReleased(key);
        assertTrue("hint " + text, GameDriver.showsText(text));
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor("play", () -> GameScreen.state == 5);
    }

    @Test
    public void a_level1HintsOpenOnceAGame() {
        // New game opens its start hint before any walking.
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor("the start hint", () -> GameScreen.state == 11);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor("play", () -> GameScreen.state == 5);
        walkToHint(200, 48);
        walkToHint(260, 49);
        // Going back to 150 and on to 200 again crosses the spot of the first hint, and play
        // staying in state 5 shows it opens just once a game.
        GameDriver.walkTo(150);
        GameDriver.walkTo(200);
        assertEquals("once a game", 5, GameScreen.state);
    }

    @Test
    public void b_level2HintsOpenNearTheirObjects() {
        GameDriver.toMenu();
        // Setting `unlockedLevel` to 1 makes Select level offer level 2, the second item chosen by
        // DOWN then SELECT.
        Player.unlockedLevel = 1;
        MenusTest.choose(1);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor("the door hint", () -> GameScreen.state == 11);
        assertTrue(GameDriver.showsText(51));
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor("play", () -> GameScreen.state == 5);
        GameDriver.walkTo(42);
        // Select at x 42 uses the door, and arriving at the other door opens the shield hint.
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor("the shield hint by the other door", () -> GameScreen.state == 11);
        assertTrue(GameDriver.showsText(48));
        GameDriver.press(GameDriver.SELECT);
        // Waiting for `actionPhase` 0 lets the door animation finish before the walk.
        GameDriver.waitFor("play", () -> GameScreen.state == 5 && Player.actionPhase == 0);
        walkToHint(70, 47);
        // The spikes must be in before the player walks right past them onto the rope.
        GameDriver.waitFor("the spikes to go in", () -> !Level.actors[1].flipped && Level.actors[1].extra > 10);
        GameDriver.holdUntil(GameDriver.RIGHT, "the rope's bottom", () -> Player.actionPhase == 0 && Player.posY == 263);
        walkToHint(200, 46);
        walkToHint(290, 50);
    }

    @Test
    public void c_noHintWithTheHintsOff() {
        // Test `b` left the hints on, so they are turned off here first.
        GameDriver.toMenu();
        GameDriver.hintsOff();
        GameDriver.newGame();
        // Walking to 280 passes the spots where test `a` opened its boxes.
        GameDriver.walkTo(280);
        assertEquals(5, GameScreen.state);
    }
}
