/*
 * Drives one game into play, then pauses it twice: once from the pause menu and once through the
 * MIDlet's pauseApp and startApp lifecycle calls. It checks that the player does not move while
 * paused and that quitting from the pause menu saves the score to the stored list.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {
    @Test
    public void pauseResumePauseAppAndExitGame() throws Exception {
        GameDriver.startAtMenu("2");
        GameDriver.hintsOff();
        GameDriver.newGame();
        GameDriver.walkTo(60);
        GameDriver.press(GameDriver.SOFT_LEFT);
        // SOFT_LEFT during play opens the pause menu, state 6.
        assertEquals(6, GameScreen.state);
        int x = Player.posX;
        GameDriver.sleep(500);
        assertEquals("the game stands still while paused", x, Player.posX);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals("Resume", 5, GameScreen.state);

        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // Calls the lifecycle directly, as the emulator would on an interruption, rather than
        // sending a key.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertEquals("pauseApp pauses the game", 6, GameScreen.state);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        // startApp returns before the pause menu is ready, so keys are sent only once
        // MenuScreen.initialized is set.
        GameDriver.waitFor("the pause menu", () -> MenuScreen.initialized);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        // Read just before the exit entry is chosen, so the saved value can be compared with it.
        int score = Player.score;
        GameDriver.press(GameDriver.SELECT);
        // A null screen thread is taken as the game loop having stopped.
        GameDriver.waitFor("the MIDlet to quit", () -> GameDriver.screen.thread == null);
        Vector scores = new Vector();
        GameHelper.fillScoreList(scores);
        assertEquals("Exit game recorded the score", Integer.toString(score), scores.elementAt(1));
    }
}
