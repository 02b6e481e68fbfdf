/*
 * Starts with no saved name and checks name entry (state 0, menu mode 3), then enters a name and
 * waits for the title and the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstRunShowsNameEntryThenTitleThenMenu() {
        GameDriver.start();
        assertEquals("name entry on a first run", 0, GameScreen.state);
        assertEquals(3, MenuScreen.mode);
        GameDriver.typeName("6");
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor("the title screen", () -> GameScreen.state == 2);
        GameDriver.waitFor("the main menu", () -> GameScreen.state == 3);
        assertEquals(0, MenuScreen.mode);
    }
}
