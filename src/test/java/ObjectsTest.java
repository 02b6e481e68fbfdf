/*
 * Walks the player through level 2 with key presses and checks each object through its slot in
 * `Level.actors`, reading fields such as `curX`, `curY`, `value`, `extra` and `flipped`. The tests
 * run in name order in one game, each starting where the last left the player. `g` loses a life
 * and puts the player back at the start for `h`. `i` and `j` start level 2 again so the cannon and
 * player are where they begin. A taken pickup shows as `flipped` false, and the hints are off so
 * no box interrupts the walks.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 2's objects, met in turn as a player walks through it with the hints off. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ObjectsTest {
    /**
     * Slot numbers are fixed by level 2's layout and used directly by the tests.
     */
    static Actor actor(int i) {
        return Level.actors[i];
    }

    /** Waits for the cannon's step text that shows while the player waits. */
    static void waitForText(int text) {
        // The text can take a while to show, so this polls rather than checking once.
        GameDriver.waitFor("text " + text, () -> GameDriver.showsText(text));
    }

    @BeforeClass
    public static void startLevel2() {
        GameDriver.startAtMenu("2");
        GameDriver.hintsOff();
        GameDriver.playLevel2();
    }

    @Test
    public void a_ladderClimbsHoldsAndLetsGo() {
        // The ground is at y 263, so y below 240 means the climb has started.
        GameDriver.walkTo(78);
        GameDriver.screen.keyPressed(GameDriver.UP);
        GameDriver.waitFor("climbing", () -> Player.posY < 240);
        GameDriver.screen.keyReleased(GameDriver.UP);
        // After letting go, the y must stay the same over half a second.
        GameDriver.sleep(200);
        int y = Player.posY;
        GameDriver.sleep(500);
        assertEquals("letting go holds the player on the ladder", y, Player.posY);
        GameDriver.climb(GameDriver.UP);
        // At the top the player stands 2 px above the ladder actor's `curY`.
        assertEquals("stepped off at the top", actor(0).curY - 2, Player.posY);
        GameDriver.climb(GameDriver.DOWN);
        assertEquals("let go at the foot", 263, Player.posY);
    }

    @Test
    public void b_teleportDoorLeadsToTheNextDoor() {
        GameDriver.walkTo(42);
        GameDriver.press(GameDriver.SELECT);
        // State 11 is the player's door animation; the player then comes out above y 100 at the x
        // of the door in slot 4.
        assertEquals("the door animation plays", 11, Player.state);
        GameDriver.waitFor("the other door", () -> Player.posY < 100 && Player.actionPhase == 0);
        assertEquals(actor(4).posX, Player.posX);
    }

    @Test
    public void c_ropeSlidesFromItsTopToItsBottom() {
        // From the upper door, walking to 70 takes the shield in slot 11.
        GameDriver.walkTo(70);
        assertTrue("the shield taken", Player.shielded);
        int score = Player.score;
        // The spikes are in once slot 1 is not flipped and its `extra` count is past 10.
        GameDriver.waitFor("the spikes to go in", () -> !actor(1).flipped && actor(1).extra > 10);
        GameDriver.screen.keyPressed(GameDriver.RIGHT);
        // Phase 7 is the slide down the rope; the key is released once it starts.
        GameDriver.waitFor("the slide", () -> Player.actionPhase == 7);
        GameDriver.screen.keyReleased(GameDriver.RIGHT);
        GameDriver.waitFor("the slide's end", () -> Player.actionPhase == 0 && Player.onGround);
        assertEquals(263, Player.posY);
        // The points in slot 13 lie on the slide and are taken on the way.
        assertEquals("200 points taken on the way", score + 200, Player.score);
        assertFalse(actor(13).flipped);
        // The slide ends between the rope's `posX` and its `extra` end plus 6.
        assertTrue(Player.posX > actor(5).posX && Player.posX <= actor(5).extra + 6);
    }

    @Test
    public void d_springBouncesHigh() {
        GameDriver.walkTo(192);
        GameDriver.screen.keyPressed(GameDriver.UP);
        // y below 218 (263 - 45) is higher than a jump reaches.
        GameDriver.waitFor("a bounce higher than a jump", () -> Player.posY < 263 - 45);
        GameDriver.screen.keyReleased(GameDriver.UP);
        GameDriver.walkTo(220);
        GameDriver.waitFor("landing", () -> Player.onGround);
    }

    @Test
    public void e_cannonLoadsPushesAimsAndFires() {
        // The cannon in slot 6 keeps the powder in the low byte of `value` and its step in the
        // byte above.
        Actor cannon = actor(6);
        GameDriver.walkTo(cannon.posX - 4);
        // Text 34 offers the cannon once the player stands at it.
        waitForText(34);
        GameDriver.press(GameDriver.SELECT);
        assertEquals("loading", 2, Player.actionPhase);
        waitForText(35);
        // '8' gets out; an empty `value` shows the cannon reset.
        GameDriver.press('8');
        GameDriver.waitFor("getting out", () -> Player.actionPhase == 0 && cannon.value == 0);
        GameDriver.press(GameDriver.SELECT);
        assertEquals("loading again", 2, Player.actionPhase);
        // Powder starts at 1 and goes up to 5 and back to 1, so six presses give 1→2→3→4→5→1→2.
        for (int i = 0; i < 6; i++) {
            GameDriver.press('5');
        }
        assertEquals("powder 1 to 5 and round", 2, cannon.value & 0xFF);
        // Four more go 2→3→4→5→1.
        for (int i = 0; i < 4; i++) {
            GameDriver.press('5');
        }
        assertEquals("powder 1: a shot up that is safe to land from", 1, cannon.value & 0xFF);
        GameDriver.press('2');
        GameDriver.waitFor("the lid closed", () -> cannon.value >> 8 == 2);
        // With the lid closed the player is inside and not drawn.
        assertFalse(Player.spriteVisible);
        int x = cannon.posX;
        GameDriver.press('6');
        // Each press of 6 pushes the loaded cannon 6 px right.
        assertEquals("pushed right", x + 6, cannon.posX);
        GameDriver.press('5');
        assertEquals("aiming", 3, cannon.value >> 8);
        // Frame 0 points up; a shot that way lands the player back at the cannon's x.
        GameDriver.waitFor("pointing up", () -> cannon.sprite.frameIndex == 0);
        GameDriver.press('5');
        GameDriver.waitFor("the shot", () -> Player.actionPhase == 3);
        GameDriver.waitFor("a flight higher than a jump", () -> Player.posY < 263 - 45);
        assertEquals("straight up", cannon.posX, Player.posX);
        GameDriver.waitFor("the flight's end", () -> Player.actionPhase == 0 && Player.onGround, 15000);
    }

    @Test
    public void f_movingPlatformsTravelAndCarry() {
        // The up-and-down platform in slot 7 rests at `posY`, its low end, and travels to `value`;
        // state 0 is resting at an end.
        Actor upDown = actor(7);
        GameDriver.walkTo(upDown.posX - 2);
        GameDriver.waitFor("the platform at its low end", () -> upDown.state == 0 && upDown.curY == upDown.posY);
        // Jumping with '2' from just left of it lands on the platform, which sets `gripping`.
        GameDriver.press('2');
        GameDriver.waitFor("landing on the platform", () -> Player.gripping);
        GameDriver.waitFor("carried to the other end", () -> upDown.curY == upDown.value && upDown.state == 0);
        // The player rides within 2 px of the platform's top end.
        assertEquals(upDown.value, Player.posY, 2);
        // The platforms in slots 8 and 9 move on their own; the checks only watch them leave their
        // start and, for slot 8, reach `value`.
        Actor across = actor(8);
        GameDriver.waitFor("the platform across to leave its end", () -> across.curX != across.posX);
        GameDriver.waitFor("the platform across to reach its other end", () -> across.curX == across.value);
        Actor diagonal = actor(9);
        GameDriver.waitFor("the diagonal platform to move", () -> diagonal.curX != diagonal.posX && diagonal.curY != diagonal.posY);
    }

    @Test
    public void g_fallingPlatformDropsWithThePlayer() {
        Actor upDown = actor(7);
        Actor falling = actor(10);
        // Test `f` last saw the platform carrying the player up, so this waits, with a longer
        // limit, for it to come back down before walking on.
        GameDriver.waitFor("the platform up and down back at its low end", () -> upDown.state == 0 && upDown.curY == upDown.posY, 20000);
        GameDriver.walkTo(294);
        // `pinned` is set while the player stands on the falling platform in slot 10.
        GameDriver.holdUntil(GameDriver.RIGHT, "stepping on the falling platform", () -> Player.pinned);
        // State 2 is the drop; `curY` past `posY` shows it has left its rest.
        GameDriver.waitFor("the drop", () -> falling.state == 2 && falling.curY > falling.posY);
        // Jumping with '3' while it drops lands past the hole beyond x 330.
        GameDriver.holdUntil('3', "landing past the hole", () -> Player.onGround && !Player.pinned && Player.posX > 330);
        assertEquals("jumped off in time", 3, Player.lives);
        int lives = Player.lives;
        GameDriver.waitFor("the platform back up", () -> falling.state == 0 && falling.curY == falling.posY, 20000);
        // This time the player steps back onto the platform and stays on it as it falls.
        GameDriver.holdUntil(GameDriver.LEFT, "stepping on the falling platform", () -> Player.pinned);
        GameDriver.waitFor("a life lost with the platform", () -> Player.lives == lives - 1, 20000);
        GameDriver.waitFor("back at the start", () -> Player.posX == 30 && Player.onGround);
        // After the lost life the shield pickup in slot 11 is back.
        assertTrue("the shield is back", actor(11).flipped);
        GameDriver.waitFor("the platform back up", () -> falling.state == 0 && falling.curY == falling.posY, 20000);
    }

    @Test
    public void h_pickupsAndSpikes() {
        // Test `g` ended at the start with the shield back and the points by the rope still gone.
        int lives = Player.lives;
        GameDriver.walkTo(78);
        GameDriver.climb(GameDriver.UP);
        GameDriver.walkTo(114);
        // The extra life in slot 14 is up the ladder, at x 114.
        assertEquals("an extra life", lives + 1, Player.lives);
        assertFalse("taken", actor(14).flipped);
        GameDriver.walkTo(78);
        GameDriver.climb(GameDriver.DOWN);
        GameDriver.walkTo(42);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor("the other door", () -> Player.posY < 100 && Player.actionPhase == 0);
        GameDriver.walkTo(70);
        assertTrue("the shield again", Player.shielded);
        assertFalse("taken", actor(11).flipped);
        GameDriver.waitFor("the spikes to go in", () -> !actor(1).flipped && actor(1).extra > 10);
        int score = Player.score;
        GameDriver.walkTo(120);
        // The rope's points were taken in `c` and do not come back with the lost life, so the
        // score stays the same.
        assertEquals("the points were taken on the first visit", score, Player.score);
        GameDriver.waitFor("the spikes to come out", () -> actor(1).flipped);
        // The spikes now take back the extra life, leaving the count read at the start of this
        // test, and leave the player in state 8.
        GameDriver.holdUntil(GameDriver.LEFT, "walking into the spikes", () -> Player.hurtTimer > 0);
        assertEquals("a life lost on the spikes", lives, Player.lives);
        assertEquals(8, Player.state);
    }

    /** Loads the cannon with the powder, pushes it left to the given x, aims it at the frame and fires; returns how far right the player lands. */
    static int shoot(int powder, int frame, int x) {
        // Shared by test `i`: each shot starts from the cannon's current place, since the last
        // shot left it pushed to a new x.
        Actor cannon = actor(6);
        GameDriver.walkTo(cannon.posX - 4);
        // `targetIndex` 6 shows the player is at the cannon, so Select loads it.
        GameDriver.waitFor("at the cannon", () -> Player.targetIndex == 6);
        GameDriver.press(GameDriver.SELECT);
        // Powder starts at 1, so `powder - 1` presses reach it.
        for (int i = 1; i < powder; i++) {
            GameDriver.press('5');
        }
        assertEquals(powder, cannon.value & 0xFF);
        GameDriver.press('2');
        GameDriver.waitFor("the lid closed", () -> cannon.value >> 8 == 2);
        // Each '4' pushes the loaded cannon left, and the hold repeats until it is at or past `x`.
        GameDriver.holdUntil('4', "the cannon pushed left", () -> cannon.posX <= x);
        GameDriver.press('5');
        // Frame 1 points left and frame 3 right, as test `i` uses them.
        GameDriver.waitFor("pointing the way", () -> cannon.sprite.frameIndex == frame);
        GameDriver.press('5');
        GameDriver.waitFor("the shot", () -> Player.actionPhase == 3);
        GameDriver.waitFor("the flight's end", () -> Player.actionPhase == 0 && Player.onGround);
        // A negative result is a landing left of the cannon.
        return Player.posX - cannon.posX;
    }

    @Test
    public void i_cannonShootsLeftAndRightFartherWithMorePowder() {
        // Test `h` left the player hurt, so level 2 starts again with the cannon in its first
        // place.
        GameDriver.toMenu();
        GameDriver.playLevel2();
        int lives = Player.lives;
        int near = shoot(1, 1, 234);
        assertTrue("shot left", near < -50);
        // Powder 2 from the same x must land more than 30 px beyond powder 1's landing.
        assertTrue("farther left with more powder", shoot(2, 1, 234) < near - 30);
        assertTrue("shot right", shoot(1, 3, 212) > 50);
        assertEquals("each landing safe", lives, Player.lives);
    }

    @Test
    public void j_cannonStepTextsShowInTurnWhileThePlayerWaits() {
        // Test `i` moved the cannon, so level 2 starts again to have it in its first place.
        GameDriver.toMenu();
        GameDriver.playLevel2();
        Actor cannon = actor(6);
        GameDriver.walkTo(cannon.posX - 4);
        waitForText(34);
        GameDriver.press(GameDriver.SELECT);
        // After loading, texts 35, 36 and 40 come one after another while the player waits.
        for (int text : new int[] {35, 36, 40}) {
            waitForText(text);
        }
        // Closing the lid with '2' moves on to texts 37 and 38, and aiming with '5' to text 39.
        GameDriver.press('2');
        for (int text : new int[] {37, 38}) {
            waitForText(text);
        }
        GameDriver.press('5');
        waitForText(39);
        GameDriver.press('8');
        GameDriver.waitFor("getting out while aiming", () -> Player.actionPhase == 0 && cannon.value == 0);
    }
}
