import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Runs MTMMidlet in MicroEmulator's headless host and presses its keys as MicroEmulator sends them. */
final class GameDriver {
    /**
     * The game keys as MicroEmulator sends them; digit keys go as their character codes, so
     * press('2') passes 50.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static GameScreen screen;

    /** Starts the MIDlet (one per JVM) and waits for the first menu screen. */
    static void start() {
        // The system class loader makes the game's statics the same ones these tests read, such as
        // Player.posX.
        Headless.main(new String[] {"--usesystemclassloader", "MTMMidlet"});
        waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() instanceof MTMMidlet);
        screen = ((MTMMidlet) MIDletBridge.getCurrentMIDlet()).engine;
        waitFor("the logo to end", () -> GameScreen.state != 100 && MenuScreen.initialized);
    }

    /** Starts the MIDlet, enters a name and waits for the main menu. */
    static void startAtMenu(String digits) {
        start();
        typeName(digits);
        press(SOFT_LEFT);
        waitFor("the main menu", () -> GameScreen.state == 3 && menuInt("state") == 1);
    }

    /** Types each digit once, waiting out the multi-tap delay between them. */
    static void typeName(String digits) {
        for (char c : digits.toCharArray()) {
            press(c);
            // Digits 800 ms apart each start a new letter, while quicker taps cycle the same key,
            // as three taps of 2 give c.
            sleep(800);
        }
    }

    static void press(int keyCode) {
        // The pauses let the game loop see the press and the release before press returns.
        screen.keyPressed(keyCode);
        sleep(150);
        screen.keyReleased(keyCode);
        sleep(100);
    }

    /** Reads one of MenuScreen's private fields (its sub-screen, highlight, scroll position). */
    static Object menu(String field) {
        try {
            java.lang.reflect.Field f = MenuScreen.class.getDeclaredField(field);
            f.setAccessible(true);
            // Reads static fields only; get(null) on an instance field throws
            // NullPointerException.
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static int menuInt(String field) {
        // Going through Number lets byte, short and int fields all read alike.
        return ((Number) menu(field)).intValue();
    }

    /** Whether the menu's text lines (a hint box, a message, the ending) begin the given string. */
    static boolean showsText(int text) {
        java.util.Vector lines = (java.util.Vector) menu("lines");
        // The first wrapped line is a prefix of the whole text; with no lines the answer is false.
        return !lines.isEmpty() && GameHelper.getString(text).startsWith((String) lines.elementAt(0));
    }

    /** Reads the first record of the RecordStore "mtm2": the unlocked levels and the name. */
    static Object[] savedProgress() throws Exception {
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("mtm2", false);
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
        Object[] progress = {in.readInt(), in.readUTF()};
        store.closeRecordStore();
        return progress;
    }

    /** From the main menu, turns the hints off in the options, as a player does. */
    static void hintsOff() {
        // Three downs reach Options; the first select opens it, the second flips the hints, the
        // right soft key goes back, and three ups return the highlight to New game.
        for (int i = 0; i < 3; i++) {
            press(DOWN);
        }
        press(SELECT);
        press(SELECT);
        press(SOFT_RIGHT);
        for (int i = 0; i < 3; i++) {
            press(UP);
        }
    }

    /** Chooses New game at the main menu and waits for play. */
    static void newGame() {
        press(SELECT);
        waitFor("play", () -> GameScreen.state == 5);
    }

    /** From the main menu, plays level 2 through Select level, as a player with level 2 unlocked does. */
    static void playLevel2() {
        // Level index 1 is level 2; setting it directly unlocks it without playing level 1.
        Player.unlockedLevel = 1;
        waitFor("the main menu", () -> GameScreen.state == 3 && menuInt("state") == 1);
        press(DOWN);
        press(SELECT);
        press(DOWN);
        press(SELECT);
        // Level 2 may open a hint box at its start, which playUntil closes.
        playUntil("play", () -> GameScreen.state == 5 && Player.onGround);
    }

    /** Pauses and goes back to the main menu. */
    static void toMenu() {
        press(SOFT_LEFT);
        press(DOWN);
        press(SELECT);
        waitFor("the main menu", () -> GameScreen.state == 3 && menuInt("state") == 1);
    }

    /** Holds left or right until the player's x passes the given x. */
    static void walkTo(int x) {
        int key = Player.posX < x ? RIGHT : LEFT;
        holdUntil(key, "the player to walk to x " + x, () -> key == RIGHT ? Player.posX >= x : Player.posX <= x);
        sleep(300);
    }

    /** Holds a key until the condition holds, closing hint boxes on the way with OK. */
    static void holdUntil(int key, String what, BooleanSupplier condition) {
        // A hint box (state 11) ends each wait early; the key is released, the box closed and the
        // key pressed again.
        while (!condition.getAsBoolean()) {
            screen.keyPressed(key);
            waitFor(what, () -> condition.getAsBoolean() || GameScreen.state == 11);
            screen.keyReleased(key);
            closeHint();
        }
    }

    /** Waits while the game plays, closing hint boxes with OK, until the condition holds. */
    static void playUntil(String what, BooleanSupplier condition) {
        while (!condition.getAsBoolean()) {
            waitFor(what, () -> condition.getAsBoolean() || GameScreen.state == 11, 45000);
            closeHint();
        }
    }

    /** Closes an open hint box with OK. */
    static void closeHint() {
        // Gives a box that opened just as the key was released time to show before the state is
        // read.
        sleep(150);
        if (GameScreen.state == 11) {
            press(SELECT);
            waitFor("play", () -> GameScreen.state == 5);
        }
    }

    /** Walks left to the wall. */
    static void walkToWall() {
        screen.keyPressed(LEFT);
        // Holds the last two readings of x; at the wall they match over 200 ms.
        int[] last = {Player.posX, 0};
        waitFor("the wall", () -> {
            sleep(200);
            last[1] = last[0];
            last[0] = Player.posX;
            return last[0] == last[1];
        });
        screen.keyReleased(LEFT);
        sleep(200);
    }

    /** Holds up or down on a ladder until the player stands on its top or at its foot again. */
    static void climb(int key) {
        screen.keyPressed(key);
        // Lets the climb start first, since at the foot the end condition already holds.
        sleep(300);
        waitFor("the climb to end", () -> Player.actionPhase == 0 && Player.onGround);
        screen.keyReleased(key);
        sleep(300);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, condition, 15000);
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // The condition is checked before the clock, so a condition that holds never times
            // out.
            assertTrue("timed out waiting for " + what + " (state " + GameScreen.state + ", player " + Player.posX + "," + Player.posY
                    + ", painted " + Level.paintedCount + "/" + Level.threshold + ", lives " + Player.lives + ", clock " + Level.timeLeft + ")",
                    System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
