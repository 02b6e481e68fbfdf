/*
 * Plays one game as a player would, from level 1 through the unlock of level 2 and Select level to
 * the ending. All tests share the static game state and one session opened in @BeforeClass.
 * NAME_ASCENDING with the a_ to e_ prefixes makes each test start where the previous one stopped,
 * so a test run on its own starts from the wrong state.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One game played through as a player would: level 1, level 2 unlocked, Select level, the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * Runs once for the class, not before each test, so the game is never restarted between steps.
     */
    @BeforeClass
    public static void startAtMenu() {
        GameDriver.startAtMenu("2");
    }

    @Test
    public void a_newGameShowsLoadingLevelOneAndTheHint() {
        GameDriver.press(GameDriver.SELECT);
        // State 9 is the Get ready screen, followed by the hint in state 11 and play in state 5.
        GameDriver.waitFor("Get ready", () -> GameScreen.state == 9);
        assertEquals("Level 1", Level.label);
        GameDriver.waitFor("the level 1 hint", () -> GameScreen.state == 11);
        assertTrue(GameDriver.showsText(45));
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor("play", () -> GameScreen.state == 5);
        assertEquals("the HUD's lives", 3, Player.lives);
        assertEquals("the HUD's clock", 24, Level.timeLeft);
        assertEquals(33, Level.threshold);
    }

    @Test
    public void b_walkingJumpingClimbingAndPainting() {
        // Play begins with the player in the air; the first landing paints one tile and gives 15
        // points.
        GameDriver.waitFor("landing", () -> Player.onGround);
        assertEquals("the floor holds", 239, Player.posY);
        assertEquals("landing painted the tile under the feet", 1, Level.paintedCount);
        assertEquals(15, Player.score);
        GameDriver.press('2');
        GameDriver.waitFor("the jump", () -> Player.posY < 220);
        GameDriver.waitFor("landing", () -> Player.onGround && Player.posY == 239);
        GameDriver.walkToWall();
        assertEquals("the wall holds", 17, Player.posX);
        assertEquals("walking painted the tile by the wall", 2, Level.paintedCount);
        // walkTo and climb targets are fixed coordinates in this level's layout, so the route
        // breaks if the map changes.
        GameDriver.walkTo(66);
        GameDriver.climb(GameDriver.UP);
        assertTrue("climbed onto the ledge", Player.posY < 145);
        assertTrue("the clock counts down", Level.timeLeft < 24);
    }

    @Test
    public void c_levelCompleteAddsTheTimeLeftAndUnlocksLevel2() throws Exception {
        GameDriver.walkTo(42);
        GameDriver.walkTo(125);
        GameDriver.walkTo(66);
        GameDriver.climb(GameDriver.DOWN);
        GameDriver.walkTo(294);
        // Holding '3' carries the player over the hole, which ends once it has landed past x 330.
        GameDriver.holdUntil('3', "landing past the hole", () -> Player.onGround && Player.posX > 330);
        GameDriver.holdUntil(GameDriver.LEFT, "Level complete", () -> Level.countdown > 0);
        assertEquals(GameHelper.getString(20), ((Vector) GameDriver.menu("lines")).elementAt(0));
        // Taken before the level 2 load, which adds the time left to the score.
        int total = Player.score + Level.timeLeft;
        GameDriver.waitFor("level 2", () -> GameScreen.state == 9);
        assertEquals("Level 2", Level.label);
        // The ints are compared as doubles with a tolerance of 1.
        assertEquals("the time left went into the score", total, Player.score, 1);
        assertEquals(1, Player.unlockedLevel);
        assertEquals("level 2 unlocked in the RecordStore", 1, GameDriver.savedProgress()[0]);
        // Clearing the field first shows that loadProgress reads the value from storage, not from
        // memory.
        Player.unlockedLevel = 0;
        GameHelper.loadProgress();
        assertEquals("read back as at a restart", 1, Player.unlockedLevel);
    }

    @Test
    public void d_pauseMainMenuRecordsTheScoreAndSelectLevelPlaysLevel2() {
        GameDriver.playUntil("play", () -> GameScreen.state == 5);
        int score = Player.score;
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals("paused", 6, GameScreen.state);
        // Index 1 of the pause menu leads to the main menu, as the wait that follows shows.
        MenusTest.choose(1);
        GameDriver.waitFor("the main menu", () -> GameScreen.state == 3);
        Vector scores = new Vector();
        GameHelper.fillScoreList(scores);
        assertEquals(Integer.toString(score), scores.elementAt(1));

        // On the main menu, index 1 opens level selection, menu mode 2.
        MenusTest.choose(1);
        assertEquals(2, MenuScreen.mode);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        // Only levels 0 and 1 are unlocked, so the second DOWN press leaves the cursor at 1.
        assertEquals("the list ends at the last unlocked level", 1, MenuScreen.cursorIndex);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor("Get ready", () -> GameScreen.state == 9);
        assertEquals("Level 2", Level.label);
        // Starting from Select level resets the score to 0.
        assertEquals(0, Player.score);
    }

    @Test
    public void e_finishingLevel2ShowsTheEndingThenTheMenu() {
        GameDriver.playUntil("play", () -> GameScreen.state == 5);
        GameDriver.walkToWall();
        GameDriver.walkTo(78);
        GameDriver.climb(GameDriver.UP);
        GameDriver.walkTo(66);
        GameDriver.walkTo(113);
        GameDriver.walkTo(78);
        GameDriver.climb(GameDriver.DOWN);
        // State 7 is the ending screen, reached by walking right off the last ledge.
        GameDriver.holdUntil(GameDriver.RIGHT, "the ending", () -> GameScreen.state == 7);
        assertNotNull(GameDriver.menu("finalImage"));
        assertTrue(GameDriver.showsText(33));
        int score = Player.score;
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor("the main menu", () -> GameScreen.state == 3);
        Vector scores = new Vector();
        GameHelper.fillScoreList(scores);
        // Both games' scores are kept, and this game's lower score is stored after the higher
        // score saved in d_.
        assertEquals("the lower score second", Integer.toString(score), scores.elementAt(3));
        assertTrue("the higher score first", Integer.parseInt((String) scores.elementAt(2)) > score);
    }
}
