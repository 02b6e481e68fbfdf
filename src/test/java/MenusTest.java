/*
 * Presses keys on the running MIDlet's menus and reads `MenuScreen`'s private fields by reflection
 * to check which screen (`state`), item (`selectedIndex`) and scroll position each key leads to.
 * The tests run in name order, each ending at the main menu so the next can choose from it. `e`
 * quits the MIDlet, so it must stay last.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu and the screens it opens; each test starts and ends at the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    /**
     * Value of `MenuScreen`'s `state` field for the main menu.
     */
    static final int MAIN = 1;

    @BeforeClass
    public static void startAtMenu() {
        GameDriver.startAtMenu("2");
    }

    /** Moves the highlight to an item, as a player does with up and down, and chooses it. */
    static void choose(int item) {
        // The highlight is read again after each press, so `choose` stops on the item from
        // wherever the highlight starts; from item 0, `choose(3)` presses DOWN three times.
        while (GameDriver.menuInt("selectedIndex") < item) {
            GameDriver.press(GameDriver.DOWN);
        }
        while (GameDriver.menuInt("selectedIndex") > item) {
            GameDriver.press(GameDriver.UP);
        }
        GameDriver.press(GameDriver.SELECT);
    }

    @Test
    public void a_upAndDownMoveTheHighlight() {
        assertEquals(MAIN, GameDriver.menuInt("state"));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(2, GameDriver.menuInt("selectedIndex"));
        GameDriver.press(GameDriver.UP);
        assertEquals(1, GameDriver.menuInt("selectedIndex"));
        // Eight presses from item 1 would reach 9, but the highlight stops at 5, the last of six
        // items.
        for (int i = 0; i < 8; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        assertEquals("stops at the last item", 5, GameDriver.menuInt("selectedIndex"));
        // Six presses from 5 pass 0 by one, so ending at 0 shows the highlight stops there and
        // does not wrap round to the last item.
        for (int i = 0; i < 6; i++) {
            GameDriver.press(GameDriver.UP);
        }
        assertEquals(0, GameDriver.menuInt("selectedIndex"));
    }

    @Test
    public void b_optionsFlipHintsAndChangeTheName() throws Exception {
        // The first option's label is text 44 with the hints on and text 52 with them off;
        // choosing it twice leaves the hints on as the later tests expect.
        choose(3);
        assertEquals(GameHelper.getString(44), GameHelper.getString(((int[]) GameDriver.menu("items"))[0]));
        GameDriver.press(GameDriver.SELECT);
        assertFalse(MenuScreen.hintsOn());
        assertEquals(GameHelper.getString(52), GameHelper.getString(((int[]) GameDriver.menu("items"))[0]));
        GameDriver.press(GameDriver.SELECT);
        assertTrue(MenuScreen.hintsOn());

        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.SELECT);
        assertEquals("Change name opens the name entry", 3, MenuScreen.mode);
        // One tap of 3 adds "d" to the name "a" typed at start, and OK saves it, so the stored
        // name reads "ad".
        GameDriver.typeName("3");
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals("OK returns to the options", 5, GameDriver.menuInt("state"));
        assertEquals("ad", GameDriver.savedProgress()[1]);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(MAIN, GameDriver.menuInt("state"));
    }

    @Test
    public void c_helpTextsOpenScrollAndGoBack() {
        choose(4);
        assertEquals(6, GameDriver.menuInt("state"));
        GameDriver.press(GameDriver.SELECT);
        assertEquals("How to play", 7, GameDriver.menuInt("state"));
        // Scrolling can move only when the text has more lines than the screen shows rows.
        assertTrue("the text is longer than the screen", GameDriver.menuInt("lineCount") > GameDriver.menuInt("visibleRows"));
        // Two presses down and one up leave the offset at 1.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.UP);
        assertEquals(1, GameDriver.menuInt("scrollOffset"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(6, GameDriver.menuInt("state"));

        // In the help screen item 1 is Controls; it takes two presses of Back to get from it
        // through the help screen to the main menu.
        choose(1);
        assertEquals("Controls", 8, GameDriver.menuInt("state"));
        assertTrue(GameDriver.menuInt("lineCount") > 1);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(MAIN, GameDriver.menuInt("state"));

        // About is item 5 of the main menu, and one Back from it returns there.
        choose(5);
        assertEquals("About", 9, GameDriver.menuInt("state"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(MAIN, GameDriver.menuInt("state"));
    }

    /** Every word of a help text, in order, on the lines it showed; a '|' in the text is a line break. */
    static void assertAllWords(int text, java.util.Vector lines) {
        // The text's '|' breaks become spaces, the lines are joined with spaces and runs of spaces
        // squeezed, so the comparison ignores where lines wrap. A word dropped or repeated at a
        // break fails it: text "a|b c" and lines "a", "b c" both give "a b c".
        assertEquals(GameHelper.getString(text).replace('|', ' '), String.join(" ", lines).replaceAll(" +", " ").trim());
    }

    @Test
    public void c_helpTextsKeepTheWordAfterEachLineBreak() {
        choose(4);
        GameDriver.press(GameDriver.SELECT);
        // A copy is kept so the lines survive leaving this screen, whether `MenuScreen` refills or
        // replaces the vector.
        java.util.Vector howToPlay = new java.util.Vector((java.util.Vector) GameDriver.menu("lines"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        choose(1);
        java.util.Vector controls = new java.util.Vector((java.util.Vector) GameDriver.menu("lines"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(MAIN, GameDriver.menuInt("state"));

        assertAllWords(30, howToPlay);
        // The line after the one ending "done." starts with the words that followed that break in
        // the text.
        assertEquals("Falling off the map, a long", howToPlay.elementAt(howToPlay.indexOf("done.") + 1));
        assertAllWords(31, controls);
        assertTrue(controls.contains("Select or 5: use a"));

        java.util.Vector lastWordBreaks = new java.util.Vector();
        // The break here falls just before the last word, "Go!", which must still come out on its
        // own line.
        GameHelper.wrapText(lastWordBreaks, "Paint it all.|Go!", 0, GameScreen.screenWidth - 10);
        assertEquals("a break in the last word keeps what follows it", "[Paint it all., Go!]", lastWordBreaks.toString());
    }

    @Test
    public void d_highScoresOpenEmptyAndGoBack() {
        choose(2);
        assertEquals(2, GameDriver.menuInt("state"));
        // No test in this class reaches Game over, so the table is still empty.
        assertEquals("no scores on a first run", 0, GameDriver.menuInt("lineCount"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(MAIN, GameDriver.menuInt("state"));
    }

    @Test
    public void e_rightSoftKeyQuits() {
        // The MIDlet is taken before the key so the context lookup afterwards asks about the one
        // that was running.
        javax.microedition.midlet.MIDlet midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
        GameDriver.press(GameDriver.SOFT_RIGHT);
        // The game loop's `thread` is cleared once the loop has ended.
        GameDriver.waitFor("the game loop to end", () -> GameDriver.screen.thread == null);
        GameDriver.waitFor("the MIDlet to be destroyed", () -> org.microemu.MIDletBridge.getMIDletContext(midlet) == null);
    }
}
