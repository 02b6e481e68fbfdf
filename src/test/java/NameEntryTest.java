/*
 * Starts the MIDlet at its name entry and checks multi-tap letters, deleting with the right soft
 * key, the message for an empty name, and the name saved on OK.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NameEntryTest {
    @Test
    public void multiTapClearEmptyOkAndSave() throws Exception {
        GameDriver.start();
        // `press` waits only 250 ms, less than the multi-tap delay `typeName` waits out, so three
        // taps of 2 step through one key's letters to the third.
        GameDriver.press('2');
        GameDriver.press('2');
        GameDriver.press('2');
        assertEquals("three quick taps of 2 make a c", "c", MenuScreen.textBuffer.toString().substring(0, MenuScreen.textLength));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals("the right soft key deletes", 0, MenuScreen.textLength);

        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals("OK with no name shows the message", 11, GameDriver.menuInt("state"));
        assertEquals(GameHelper.getString(25), ((java.util.Vector) GameDriver.menu("lines")).elementAt(0));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals("Back returns to the entry", 0, GameDriver.menuInt("state"));
        // `GameScreen` state 0 shows the game is still at the name entry.
        assertEquals(0, GameScreen.state);

        // With the delay between taps, 9 and 4 each give their first letter, making "wg".
        GameDriver.typeName("94");
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor("the title screen", () -> GameScreen.state == 2);
        assertEquals("wg", GameDriver.savedProgress()[1]);
    }
}
