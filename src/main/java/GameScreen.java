/*
 * Canvas that runs the whole game on its own thread: it shows a logo while resources load, then
 * runs fixed 100 ms ticks of a state machine and repaints after each batch of ticks. The static
 * state field picks both what paint draws and what updateState does; key events arrive on the UI
 * thread and are stored as bit masks that the ticks read and clear. Starting or advancing a level
 * reads a binary level resource into Level's static fields and builds the enemies before play
 * resumes.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable,
        ConfigTable
{
    /**
     * Used to make this canvas current and to quit when the loop ends.
     */
    private final MTMMidlet midlet;
    /**
     * Screen size is set to a fixed 176 by 220 in run, not taken from the canvas.
     */
    public static int screenHeight;
    public static int screenWidth;
    /**
     * Current state code, read by paint and updateState; 99 ends the loop and 100 is the logo
     * shown during loading.
     */
    public static byte state;
    /**
     * Byte counter bumped once per tick and reset to 0 on some state changes; it wraps from 127 to
     * -128, times the 20-tick level intro and seeds the level random generator.
     */
    public static byte frameTick;
    /**
     * The run loop keeps going only while this still refers to the thread running it, so clearing
     * it ends the loop.
     */
    public volatile Thread thread;
    /**
     * Static guard that makes a paint call arriving during another paint return without drawing.
     */
    private static boolean painting;
    private Image logoImage;
    private long now;
    private long nextFrameTime;
    /**
     * Clip rectangle last given to setClip by clipTo, kept so clipTo can skip setClip when a
     * forced area already fits inside it.
     */
    static int clipX1;
    static int clipY1;
    static int clipX2;
    static int clipY2;
    /**
     * Bits of the last key pressed, kept until a tick consumes them; keyMask also sets the sign
     * bit, so any press makes this non-zero.
     */
    public static int pressedKeys;
    public static int heldKeys;
    /**
     * Bits of the last key released; run clears them after every tick.
     */
    public static int releasedKeys;
    /**
     * Set by menu result 13 so that, once state 8 has recorded the score, the game goes to state
     * 99 instead of back to the menu.
     */
    private boolean quitRequested;

    public GameScreen(MTMMidlet midlet)
    {
        this.midlet = midlet;
        setFullScreenMode(true);
        painting = false;
    }

    /**
     * Starts at most one game thread: a second call while the thread field is set only makes this
     * canvas current again.
     */
    final void startThread()
    {
        if (midlet != null)
        {
            Display.getDisplay(midlet).setCurrent(this);
            if (thread == null)
            {
                thread = new Thread(this);
                thread.start();
            }
        }
    }

    /**
     * The loop sees the change on its next check and then falls through to midlet.quit.
     */
    final void stopThread()
    {
        thread = null;
    }

    /**
     * If the canvas is hidden during play, the game moves to state 6 and the menu is marked
     * uninitialised so it is set up again.
     */
    protected final void hideNotify()
    {
        if (state == 5)
        {
            state = 6;
            MenuScreen.initialized = false;
        }
    }

    /**
     * Input is cleared on return so keys held when the canvas was hidden are not seen as still
     * held.
     */
    protected final void showNotify()
    {
        if (state == 6)
        {
            clearInput();
            MenuScreen.start();
        }
    }

    public final void run()
    {
        // Kept locally so the loop can tell whether stopThread or a newer thread has replaced it.
        Thread thread = Thread.currentThread();
        try
        {
            quitRequested = false;
            screenWidth = 176;
            screenHeight = 220;
            clipX1 = 0;
            clipY1 = 0;
            clipX2 = screenWidth;
            clipY2 = screenHeight;
            // The logo is loaded and state set to 100 before the first flush, so it is on screen
            // while the remaining resources load.
            logoImage = GameHelper.loadImage("/res/logo");
            long currentTimeMillis = System.currentTimeMillis();
            state = 100;
            flushFrame();
            GameHelper.loadResources();
            GameHelper.loadScreen();
            GameHelper.loadImages();
            // The logo stays for at least 2000 ms counting the load time: a 1500 ms load leaves a
            // 500 ms sleep, a 2500 ms load none.
            sleepUntil(currentTimeMillis, 2000);
            // The logo is not drawn again, so its reference is dropped and memory reclaimed before
            // progress is loaded.
            logoImage = null;
            System.gc();
            GameHelper.loadProgress();
            if (MenuScreen.textLength == 0)
            {
                state = 0;
            }
            else
            {
                state = 2;
            }
            MenuScreen.start();
            frameTick = 0;
            nextFrameTime = System.currentTimeMillis();
            while (thread == this.thread && state != 99)
            {
                now = System.currentTimeMillis();
                // Runs every tick that is due, so after a slow paint several ticks run before the
                // next repaint and the game keeps about 10 ticks per second.
                while (nextFrameTime <= now)
                {
                    // A key pressed while the tick runs is kept for the next one.
                    int pressed = pressedKeys;
                    updateState(++frameTick);
                    // Example: the tick starts with 0x80000040; a press during the tick stores
                    // 0x80000080; clearing the snapshot bits leaves 0x00000080, so wasPressed(128)
                    // is still true next tick.
                    pressedKeys &= ~pressed;
                    // A release is therefore kept for at most one tick.
                    releasedKeys = 0;
                    // After a slow tick, such as a level load, the clock starts again: no ticks are run unseen.
                    if (System.currentTimeMillis() - now > 100L)
                    {
                        nextFrameTime = System.currentTimeMillis();
                    }
                    nextFrameTime += 100L;
                }
                // One repaint per pass, after all ticks that were due.
                flushFrame();
                try
                {
                    // The short sleep keeps the loop from spinning between ticks.
                    Thread.sleep(10L);
                } catch (Exception e1)
                {
                }
                Thread.yield();
            }
            // Reached when state becomes 99 or the thread field no longer matches this thread.
            midlet.quit();
            return;
        } catch (Exception e1)
        {
            return;
        }
    }

    public final void paint(Graphics graphics)
    {
        if (painting)
        {
            return;
        }
        painting = true;
        if (state == 5)
        {
            // During play only the level is drawn; state 9 draws the level label and string 43
            // over it, 5 pixels above and below the centre.
            Level.render(graphics);
        }
        else if (state == 9)
        {
            Level.render(graphics);
            int centerX = screenWidth >> 1;
            int centerY = screenHeight >> 1;
            GameHelper.drawText(graphics, Level.label, centerX,
                    centerY - 5, 33, 2);
            GameHelper.drawStringIndex(graphics, 43, centerX,
                    centerY + 5, 17, 2);
        }
        else if (state == 100)
        {
            // 16777215 is 0xFFFFFF, a white background; anchor 3 combines HCENTER and VCENTER, so
            // the logo is centred on screen.
            fillArea(graphics, 0, 0, screenWidth, screenHeight,
                    16777215);
            if (logoImage != null)
            {
                graphics.drawImage(logoImage, screenWidth >> 1,
                        screenHeight >> 1, 3);
            }
        }
        else
        {
            // Every other state, including the loading state 4, is drawn by MenuScreen.
            MenuScreen.paint(graphics);
        }
        painting = false;
    }

    /**
     * Asks for a repaint and waits for it to finish, so the screen updates between the blocking
     * steps of loading.
     */
    private void flushFrame()
    {
        repaint();
        serviceRepaints();
    }

    /**
     * Clamps the area to the screen and returns whether any of it is visible; a width or height of
     * 0 means the full screen size. Example: x -10, width 30 becomes x 0, width 20; x -40, width
     * 30 leaves width -10 and returns false; x at or past screenWidth returns false. With force
     * set, setClip is skipped when the clamped area already lies inside the cached clip; without
     * force it is always applied. The clamped values are not returned to the caller.
     */
    public static boolean clipTo(Graphics graphics, int x, int y, int width,
            int height, boolean force)
    {
        if (x < screenWidth && y < screenHeight)
        {
            if (width == 0)
            {
                width = screenWidth;
            }
            if (height == 0)
            {
                height = screenHeight;
            }
            if (x < 0)
            {
                if ((width += x) <= 0)
                {
                    return false;
                }
                x = 0;
            }
            if (y < 0)
            {
                if ((height += y) <= 0)
                {
                    return false;
                }
                y = 0;
            }
            if (x + width > screenWidth)
            {
                width = screenWidth - x;
            }
            if (y + height > screenHeight)
            {
                height = screenHeight - y;
            }
            if (x < clipX1 || x + width > clipX2 || y < clipY1
                    || y + height > clipY2 || !force)
            {
                graphics.setClip(x, y, width, height);
                clipX1 = x;
                clipY1 = y;
                clipX2 = x + width;
                clipY2 = y + height;
            }
            return true;
        }
        return false;
    }

    /**
     * Fills with the caller's own coordinates; clipTo only decides whether to draw and sets the
     * clip that trims the fill.
     */
    public static void fillArea(Graphics graphics, int x, int y, int width,
            int height, int color)
    {
        if (clipTo(graphics, x, y, width, height, true))
        {
            graphics.setColor(color);
            graphics.fillRect(x, y, width, height);
        }
    }

    /**
     * Same visibility check and clip as fillArea, drawing an outline instead.
     */
    public static void drawArea(Graphics graphics, int x, int y, int width,
            int height, int color)
    {
        if (clipTo(graphics, x, y, width, height, true))
        {
            graphics.setColor(color);
            graphics.drawRect(x, y, width, height);
        }
    }

    /**
     * Reads one level from the resource: an int level count, then one int offset per level counted
     * from the start of the file, then the level records. Returns false for an index outside 0 to
     * count-1 or on any exception. Example for index 1: the count and two offsets are read,
     * headerBytes reaches 12, and offset minus 12 bytes are skipped to reach the record.
     */
    private boolean loadLevel(int levelIndex)
    {
        DataInputStream stream = null;
        // Seeded with the tick count from before the reset, so the seed depends on how long the
        // previous state ran.
        Level.random.setSeed(frameTick);
        frameTick = 0;
        Level.countdown = 0;
        try
        {
            // Level number shown is 1-based: index 0 gives string 19 followed by " 1".
            Level.label = GameHelper.getString(19) + " " + (levelIndex + 1);
            stream = new DataInputStream(
                    MTMMidlet.appClass.getResourceAsStream("/res/levels.m2l"));
            int headerBytes = 4;
            Level.levelCount = stream.readInt();
            if (levelIndex < 0 || levelIndex >= Level.levelCount)
            {
                stream.close();
                return false;
            }
            int levelOffset = 0;
            // Reads levelIndex + 1 offsets and keeps only the last; later offsets are never read.
            for (int idx = 0; idx <= levelIndex; idx++)
            {
                levelOffset = stream.readInt();
                headerBytes += 4;
            }
            stream.skipBytes(levelOffset - headerBytes);
            // Record layout: short time limit, short start x, short start y, byte column count,
            // byte row count, then one tile byte per cell, column by column.
            Level.levelTime = Level.timeLeft = stream.readShort();
            Level.startX = stream.readShort();
            Level.startY = stream.readShort();
            byte cols = stream.readByte();
            byte rows = stream.readByte();
            Level.mapWidth = cols * TileSet.tileDataSize;
            Level.mapHeight = rows * TileSet.tileDataSize;
            // Indexed [col][row], filled in the same column-major order as the file.
            Level.tiles = new byte[cols][rows];
            Level.paintedCount = 0;
            Level.threshold = 0;
            for (int col = 0; col < cols; col++)
            {
                for (int row = 0; row < rows; row++)
                {
                    byte tile = Level.tiles[col][row] = stream.readByte();
                    // Counts even tile values from 24 to 106: 24 and 106 are counted, 25 and 108
                    // are not.
                    if (tile < 108 && tile > 23 && (tile & 1) == 0)
                    {
                        Level.threshold++;
                    }
                }
            }
            // Flushing between sections keeps the loading screen painted during long loads.
            flushFrame();
            byte decorCount;
            // Counts are signed bytes; zero or a negative value reads no entries for that section.
            if ((decorCount = stream.readByte()) > 0)
            {
                Level.decorations = new Actor[decorCount];
                for (int idx = 0; idx < decorCount; idx++)
                {
                    Level.decorations[idx] = new Actor();
                    byte decorType = stream.readByte();
                    short x = stream.readShort();
                    short y = stream.readShort();
                    // Decorations get type 24 + decorType and a null stream, while actors get the
                    // stream itself.
                    Level.decorations[idx].load(idx, 24 + decorType, x, y,
                            null, this);
                }
            }
            flushFrame();
            byte actorCount;
            if ((actorCount = stream.readByte()) > 0)
            {
                Level.actors = new Actor[actorCount];
                for (int idx = 0; idx < actorCount; idx++)
                {
                    byte actorType = stream.readByte();
                    short x = stream.readShort();
                    short y = stream.readShort();
                    Level.actors[idx] = new Actor();
                    // The stream is passed on, so the next record is read from wherever Actor.load
                    // leaves the stream.
                    Level.actors[idx].load(idx, actorType, x, y, stream, this);
                }
            }
            flushFrame();
            byte enemyCount;
            if ((enemyCount = stream.readByte()) > 0)
            {
                Level.enemies = new GameObject[enemyCount];
                for (int idx = 0; idx < enemyCount; idx++)
                {
                    byte enemyKind = stream.readByte();
                    short x = stream.readShort();
                    short y = stream.readShort();
                    // Only kinds 16, 17 and 18 are built; any other kind reads its position and
                    // leaves its slot null.
                    switch (enemyKind)
                    {
                        case 16:
                            int runSpan;
                            short spanStart;
                            short spanEnd;
                            // findRunSpan packs the span start in the high 16 bits and the end in
                            // the low 16 bits, with -1 for none; 0x00400080 gives start 64 and end
                            // 128, and -1 gives a span of just x.
                            if ((runSpan = Level.findRunSpan(x, y, (byte) 1)) != -1)
                            {
                                spanStart = (short) (runSpan >> 16 & 65535);
                                spanEnd = (short) (runSpan & 65535);
                            }
                            else
                            {
                                spanStart = x;
                                spanEnd = x;
                            }
                            Level.enemies[idx] = new PlayerActor2(x, y, spanStart,
                                    spanEnd);
                            break;
                        case 17:
                            // Each point packs its first short into the high 16 bits and its
                            // second into the low 16, so 3 then 5 gives 0x00030005; a negative
                            // count throws and the load returns false.
                            int[] points = new int[stream.readByte()];
                            for (int col = 0; col < points.length; col++)
                            {
                                points[col] = stream.readShort() << 16 & -65536
                                        | stream.readShort() & 65535;
                            }
                            Level.enemies[idx] = new PathFollower(x, y, points);
                            System.gc();
                            break;
                        case 18:
                            if ((runSpan = Level.findRunSpan(x, y, (byte) 0)) != -1)
                            {
                                spanStart = (short) (runSpan >> 16 & 65535);
                                spanEnd = (short) (runSpan & 65535);
                            }
                            else
                            {
                                spanStart = x;
                                spanEnd = x;
                            }
                            Level.enemies[idx] = new PlayerActor(x, y, spanStart,
                                    spanEnd);
                            break;
                    }
                }
            }
            flushFrame();
            // Camera starts on the level's start point before the player is reset and the cache is
            // rebuilt from the new tiles.
            Level.cameraX = Level.startX;
            Level.cameraY = Level.startY;
            Player.reset();
            Level.rebuildCache();
        } catch (Exception e1)
        {
            return false;
        } finally
        {
            try
            {
                if (stream != null)
                {
                    stream.close();
                }
            } catch (Exception e1)
            {
            }
            System.gc();
        }
        return true;
    }

    /**
     * Runs one tick of the current state; each case returns, except case 8 with a quit pending,
     * which breaks out to state 99.
     */
    private void updateState(byte tickValue)
    {
        switch (state)
        {
            case 0:
                int key;
                // Menu result 29 moves state 0 to state 2, restarting the menu for it.
                if ((key = MenuScreen.handleInput()) == 29)
                {
                    clearInput();
                    MenuScreen.release();
                    state = 2;
                    MenuScreen.start();
                }
                return;
            case 2:
                // State 2 moves on to state 3 when the menu timer expires.
                if (MenuScreen.isTimerExpired())
                {
                    MenuScreen.release();
                    state = 3;
                    MenuScreen.start();
                }
                return;
            // States 3 and 6 share the menu; input is cleared right after reading, so a key acts
            // on one tick only and a held key must be pressed again.
            case 3:
            case 6:
                key = MenuScreen.handleInput();
                clearInput();
                switch (key)
                {
                    // Result 0 breaks out of this switch to the new-game code below; unlisted
                    // results do nothing.
                    default:
                        return;
                    case 0:
                        break;
                    case 1:
                        // Result 1 starts a new game at the menu's cursor level instead of level
                        // 0.
                        Player.levelIndex = MenuScreen.cursorIndex;
                        Player.resetStats();
                        MenuScreen.release();
                        Level.releaseGraphics();
                        // State 4 is painted by the flush before loadLevel blocks.
                        state = 4;
                        MenuScreen.start();
                        flushFrame();
                        if (loadLevel(Player.levelIndex))
                        {
                            frameTick = 0;
                            state = 9;
                            MenuScreen.release();
                            // Hint thresholds are reset for each new game; at the intro
                            // hintLevels[0] is compared with the level index, so the value 0
                            // allows the hint on level index 0 only.
                            Level.hintLevels[0] = 0;
                            Level.hintLevels[1] = 3;
                            Level.hintLevels[2] = 2;
                            Level.hintLevels[3] = 12;
                            Level.hintLevels[4] = 5;
                            Level.hintLevels[5] = 10;
                            Level.hintLevels[6] = 13;
                        }
                        return;
                    case 8:
                        state = 99;
                        return;
                    case 11:
                        // Result 11 returns to play with the level as it was left.
                        MenuScreen.release();
                        state = 5;
                        return;
                    case 12:
                    // Results 12 and 13 end the game; 13 also quits once the score has been
                    // handled, and with a zero score it quits at once.
                    case 13:
                        if (key == 13)
                        {
                            quitRequested = true;
                        }
                        Level.releaseArrays();
                        MenuScreen.release();
                        if (Player.score > 0)
                        {
                            state = 8;
                        }
                        else if (quitRequested)
                        {
                            state = 99;
                        }
                        else
                        {
                            state = 3;
                            MenuScreen.start();
                        }
                        return;
                }
                // Result 0 runs the same start sequence as result 1, fixed at level index 0.
                Player.levelIndex = 0;
                Player.resetStats();
                MenuScreen.release();
                Level.releaseGraphics();
                state = 4;
                MenuScreen.start();
                flushFrame();
                if (loadLevel(Player.levelIndex))
                {
                    frameTick = 0;
                    state = 9;
                    MenuScreen.release();
                    Level.hintLevels[0] = 0;
                    Level.hintLevels[1] = 3;
                    Level.hintLevels[2] = 2;
                    Level.hintLevels[3] = 12;
                    Level.hintLevels[4] = 5;
                    Level.hintLevels[5] = 10;
                    Level.hintLevels[6] = 13;
                }
                return;
            case 5:
                handleInput();
                int result;
                // Tick results 1 and 256 restart the current level while Player.lives is zero or
                // more: the time limit is reset, type 9 actors with value -1 or -2 get flipped
                // set, the player is reset, the camera moves to the player and the intro runs
                // again. With negative lives the game ends.
                if ((result = Level.tick(tickValue)) == 1 || result == 256)
                {
                    clearInput();
                    if (Player.lives >= 0)
                    {
                        Level.timeLeft = Level.levelTime;
                        if (Level.actors != null)
                        {
                            for (int i = 0; i < Level.actors.length; i++)
                            {
                                if (Level.actors[i].type == 9
                                        && (Level.actors[i].value == -2 || Level.actors[i].value == -1))
                                {
                                    Level.actors[i].flipped = true;
                                }
                            }
                        }
                        Player.reset();
                        Level.cameraX = Player.posX;
                        Level.cameraY = Player.posY;
                        Level.rebuildCache();
                        frameTick = 0;
                        state = 9;
                    }
                    else
                    {
                        Level.releaseArrays();
                        if (Player.score > 0)
                        {
                            state = 8;
                        }
                        else
                        {
                            state = 3;
                            MenuScreen.start();
                        }
                    }
                }
                // Result 257 advances a level; past the last level the game goes to state 7.
                if (result == 257)
                {
                    clearInput();
                    Level.releaseArrays();
                    Player.levelIndex++;
                    if (Player.levelIndex >= Level.levelCount)
                    {
                        state = 7;
                        MenuScreen.start();
                    }
                    else
                    {
                        // The unlock advances only when the level just finished was the highest
                        // unlocked: with unlockedLevel 2, finishing index 2 makes levelIndex 3, 3
                        // - 1 equals 2, so unlockedLevel becomes 3 and is saved.
                        if (Player.levelIndex - 1 == Player.unlockedLevel)
                        {
                            Player.unlockedLevel++;
                            GameHelper.saveProgress();
                        }
                        state = 4;
                        MenuScreen.start();
                        flushFrame();
                        Level.releaseGraphics();
                        if (loadLevel(Player.levelIndex))
                        {
                            frameTick = 0;
                            state = 9;
                        }
                    }
                }
                // 131072 is the bit keyMask gives key code -6; it leaves play for the menu in
                // state 6.
                if (wasPressed(131072))
                {
                    clearInput();
                    state = 6;
                    MenuScreen.start();
                }
                return;
            case 7:
                // State 7 waits for menu result 29, then records a non-zero score or returns to
                // the menu.
                if (MenuScreen.handleInput() == 29)
                {
                    clearInput();
                    MenuScreen.release();
                    if (Player.score > 0)
                    {
                        state = 8;
                    }
                    else
                    {
                        state = 3;
                        MenuScreen.start();
                    }
                }
                return;
            case 8:
            {
                // The score is added each time state 8 runs, which is one tick, because every path
                // out of it changes the state.
                GameHelper.addScore(Player.score);
                if (quitRequested)
                {
                    break;
                }
                clearInput();
                MenuScreen.release();
                state = 3;
                MenuScreen.start();
                return;
            }
            case 9:
                // Decorations keep updating during the intro; frameTick is reset on entry, so 20
                // ticks, about 2 seconds, pass before play starts or hint 45 is shown in state 11.
                if (Level.decorations != null)
                {
                    for (int i = 0; i < Level.decorations.length; i++)
                    {
                        Level.decorations[i].update();
                    }
                }
                if (frameTick == 20)
                {
                    if (MenuScreen.hintsOn()
                            && Player.levelIndex <= Level.hintLevels[0])
                    {
                        // Set to -1 so the hint is shown once per game; no level index is -1 or
                        // less.
                        Level.hintLevels[0] = -1;
                        clearInput();
                        MenuScreen.loadText(45, true);
                        state = 11;
                        MenuScreen.start();
                    }
                    else
                    {
                        state = 5;
                    }
                }
                return;
            case 11:
                // Decorations also keep updating while the hint is shown; menu result 29 resumes
                // play.
                if (Level.decorations != null)
                {
                    for (int i = 0; i < Level.decorations.length; i++)
                    {
                        Level.decorations[i].update();
                    }
                }
                if (MenuScreen.handleInput() == 29)
                {
                    clearInput();
                    MenuScreen.release();
                    state = 5;
                }
                return;
            default:
                return;
        }
        // Reached only from state 8 when quitRequested is set.
        state = 99;
    }

    /**
     * Maps the keys of this tick to one player action; the first group that matches wins, so
     * earlier groups take priority. Each mask joins two keyMask bits: 129 is codes -1 and NUM2,
     * 8194 is -2 and NUM8, 520 is -3 and NUM4, 2052 is -4 and NUM6, 1040 is -5 and NUM5, and 64
     * and 256 are NUM1 and NUM3 alone. Example: holding NUM4 while pressing NUM2 calls pressUp,
     * not walkLeft.
     */
    private static void handleInput()
    {
        if (!wasPressed(129) && !isHeld(129))
        {
            if (!wasPressed(8194) && !isHeld(8194))
            {
                if (!wasPressed(64) && !isHeld(64))
                {
                    if (!wasPressed(256) && !isHeld(256))
                    {
                        if (!wasPressed(520) && !isHeld(520))
                        {
                            if (!wasPressed(2052) && !isHeld(2052))
                            {
                                // Only a fresh press of 1040 triggers interact; holding it calls
                                // stopMoving on later ticks.
                                if (wasPressed(1040))
                                {
                                    Player.interact();
                                }
                                else
                                {
                                    Player.stopMoving();
                                }
                            }
                            else
                            {
                                Player.walkRight();
                            }
                        }
                        else
                        {
                            Player.walkLeft();
                        }
                    }
                    else
                    {
                        Player.jump(false, true);
                    }
                }
                else
                {
                    Player.jump(true, false);
                }
            }
            else
            {
                Player.pressDown();
            }
        }
        else
        {
            Player.pressUp();
        }
    }

    /**
     * Replaces rather than adds to pressedKeys, so only the last press since the tick is kept;
     * heldKeys accumulates.
     */
    public final void keyPressed(int keyCode)
    {
        pressedKeys = keyMask(keyCode);
        heldKeys |= pressedKeys;
    }

    /**
     * Also clears the sign bit in heldKeys, because every mask carries it.
     */
    public final void keyReleased(int keyCode)
    {
        releasedKeys = keyMask(keyCode);
        heldKeys &= ~releasedKeys;
    }

    /**
     * One bit per known key, always with the sign bit set; an unknown code gives only 0x80000000.
     * KEY_POUND, KEY_STAR and KEY_NUM0 to KEY_NUM9 are the Canvas constants for '#', '*' and '0'
     * to '9'.
     */
    private static int keyMask(int keyCode)
    {
        int mask = 0;
        switch (keyCode)
        {
            case -7:
                mask = 262144;
                break;
            case -6:
                mask = 131072;
                break;
            case -5:
                mask = 16;
                break;
            case -4:
                mask = 4;
                break;
            case -3:
                mask = 8;
                break;
            case -2:
                mask = 2;
                break;
            case -1:
                mask = 1;
                break;
            case KEY_POUND:
                mask = 65536;
                break;
            case KEY_STAR:
                mask = 32768;
                break;
            case KEY_NUM0:
                mask = 32;
                break;
            case KEY_NUM1:
                mask = 64;
                break;
            case KEY_NUM2:
                mask = 128;
                break;
            case KEY_NUM3:
                mask = 256;
                break;
            case KEY_NUM4:
                mask = 512;
                break;
            case KEY_NUM5:
                mask = 1024;
                break;
            case KEY_NUM6:
                mask = 2048;
                break;
            case KEY_NUM7:
                mask = 4096;
                break;
            case KEY_NUM8:
                mask = 8192;
                break;
            case KEY_NUM9:
                mask = 16384;
        }
        return mask | Integer.MIN_VALUE;
    }

    /**
     * True if any bit of the mask is held, so 129 matches either of its two keys.
     */
    public static boolean isHeld(int keyBit)
    {
        if ((heldKeys & keyBit) != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Any-bit test like isHeld, against the presses not yet consumed by a tick.
     */
    public static boolean wasPressed(int keyBit)
    {
        if ((pressedKeys & keyBit) != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * A key still physically down after this is not seen as held until it is pressed again.
     */
    public static void clearInput()
    {
        pressedKeys = 0;
        heldKeys = 0;
        releasedKeys = 0;
    }

    /**
     * Sleeps only for the remaining part of millis since startTime; returns at once if that time
     * has passed, and an interrupted sleep simply returns early.
     */
    private void sleepUntil(long startTime, int millis)
    {
        long elapsed;
        if ((elapsed = System.currentTimeMillis() - startTime) < millis)
        {
            try
            {
                Thread.sleep(millis - elapsed);
            } catch (Exception e1)
            {
            }
        }
    }
}
