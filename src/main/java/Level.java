/*
 * Keeps the loaded level as shared static state: a column-major tile grid, decorations, actors,
 * enemies, the camera and an offscreen background cache. It provides the per-frame update, the
 * drawing and the tile queries used by the player and other objects. tick moves the camera to the
 * player plus any decaying shake, runs the level clock and the end countdown, then updates
 * decorations, actors and enemies. render centres a view on that camera, scrolls the cache by
 * whole tiles, blits it and draws entities and the HUD on top. The collision helpers turn pixel
 * boxes into tile cells and read each TileSet entry's kind bits and height profile. rebuildCache
 * is the only method that creates the cache image, so it must run before render or before any
 * collecting checkPathCollision call, because both draw into it.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Level
{
    public static Random random;
    /**
     * Indexed [column][row], so tiles.length is the column count and tiles[0].length the row
     * count. Entries index TileSet.tiles; render and rebuildCache skip any entry that reads
     * negative or lies past that table.
     */
    public static byte[][] tiles;
    public static Actor[] decorations;
    public static Actor[] actors;
    public static GameObject[] enemies;
    public static int startX;
    public static int startY;
    /**
     * Camera centre in map pixels, recomputed each tick from the player position plus shake.
     * render and rebuildCache centre the view on it.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Map size in pixels. render and rebuildCache clamp the view and the cache inside it.
     */
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Offscreen copy of the background tiles around the view. cacheX and cacheY give its top-left
     * position in map pixels; they are tile-aligned when set from the camera and only move by
     * whole tiles in render.
     */
    private static Image cacheImage;
    private static Graphics cacheGraphics;
    private static int cacheX;
    private static int cacheY;
    private static int cacheWidth;
    private static int cacheHeight;
    /**
     * tick ends the level once paintedCount reaches threshold. Within this class paintedCount
     * grows only in the collecting branch of checkPathCollision.
     */
    public static int threshold;
    public static int paintedCount;
    /**
     * Non-zero while the end-of-level or out-of-time sequence runs. tick counts it down, and while
     * it is above 1 each tick moves one unit from timeLeft into the score.
     */
    public static int countdown;
    /**
     * Level clock; tick lowers it once every 16 frames.
     */
    public static int timeLeft;
    public static int levelTime;
    public static int levelCount;
    public static String label;
    public static byte[] hintLevels;
    /**
     * shakeX and shakeY hold the full offset. A shake plays while the matching step is below 10;
     * the steps start at 10, so no shake runs until something lowers them.
     */
    public static int shakeX;
    public static int shakeY;
    public static int shakeStepX;
    public static int shakeStepY;
    private static long[] shakeCurve;
    public static final long FIXED_TWO;

    static
    {
        random = new Random();
        cameraX = 0;
        cameraY = 0;
        cacheImage = null;
        cacheGraphics = null;
        threshold = 0;
        paintedCount = 0;
        countdown = 0;
        timeLeft = 0;
        levelTime = 0;
        levelCount = 0;
        hintLevels = new byte[7];
        shakeX = 0;
        shakeY = 0;
        shakeStepX = 10;
        shakeStepY = 10;
        shakeCurve = new long[10];
        // Precomputed falloff curve for the camera offsets, one entry per step
        for (int step = 0; step < 10; ++step)
        {
            final long progress = FixedMath.divide(FixedMath.toFixed(step), FixedMath.toFixed(10));
            final long remaining = FixedMath.toFixed(1) - progress;
            // The factor toFixed(0) makes the first product zero, so each entry reduces to
            // remaining squared in fixed point. Step 0 gives 1.0, step 5 gives 0.25 and step 9
            // gives 0.01, so the offset falls off quickly.
            Level.shakeCurve[step] = FixedMath.divide(FixedMath.multiply(FixedMath.toFixed(2), FixedMath.multiply(FixedMath.toFixed(0), FixedMath.multiply(progress, remaining))) + FixedMath.multiply(FixedMath.toFixed(10), FixedMath.multiply(remaining, remaining)), FixedMath.toFixed(10));
        }
        FIXED_TWO = FixedMath.toFixed(2);
    }

    /**
     * Drops the per-level arrays and requests a collection so their memory can be reused. tick and
     * render guard only decorations, actors and enemies against null; the tile queries read tiles
     * without a check.
     */
    public static void releaseArrays()
    {
        tiles = null;
        enemies = null;
        decorations = null;
        actors = null;
        System.gc();
    }

    /**
     * Walks forward from start, wrapping from the last actor to index 0. It stops at the first
     * actor whose type is 3, or when it gets back to start, so with no other type 3 actor the
     * result is start itself. Example with four actors and type 3 only at index 1: start 2 visits
     * 3, 0 and 1, and returns 1.
     */
    public static int nextActorIndex(final int start)
    {
        int index = start;
        do
        {
            if (index < Level.actors.length - 1)
            {
                ++index;
            }
            else
            {
                index = 0;
            }
        }
        while (index != start && Level.actors[index].type != 3);
        // Maps an index outside the actor array to -1.
        if (index < 0 || index >= Level.actors.length)
        {
            return -1;
        }
        return index;
    }

    /**
     * Tests the box left..right, top..bottom against every actor and lets Player.tryInteract
     * decide the outcome of each touch. The loop stops once the result is 1; otherwise each later
     * touching actor's result replaces the earlier one. Actors the player is pinned to or gripping
     * also release the player here once the box no longer overlaps them.
     */
    public static int handleActorCollision(final int left, final int top, final int right, final int bottom, final boolean checkLanding, final boolean reserved, final boolean active)
    {
        int result = 0;
        if (Level.actors != null)
        {
            for (int i = 0; i < Level.actors.length && result != 1; ++i)
            {
                switch (Level.actors[i].type)
                {
                    case 0:
                    {
                        // Only a one-pixel strip at the box bottom counts. With checkLanding and
                        // an active player whose posY is at or above the actor's posY, the result
                        // is forced to 2.
                        if (Level.actors[i].collidesWith(left, bottom - 1, right, bottom))
                        {
                            result = Player.tryInteract(i, active);
                            if (checkLanding && active && Player.posY <= Level.actors[i].posY)
                            {
                                result = 2;
                            }
                        }
                        break;
                    }
                    case 1:
                    {
                        if (Level.actors[i].collidesWith(left, top, right, bottom))
                        {
                            result = Player.tryInteract(i, active);
                            break;
                        }
                        // Reached only when the box no longer overlaps. If the player was pinned
                        // to this actor, the actor moves to state 3, advancing its sprite when it
                        // came from state 2, and the player is launched upward with jumpFlags 8.
                        if (Player.pinned && Player.targetIndex == i)
                        {
                            if (Level.actors[i].state == 2)
                            {
                                Level.actors[i].state = 3;
                                Level.actors[i].sprite.advance();
                            }
                            else if (Level.actors[i].state == 1)
                            {
                                Level.actors[i].state = 3;
                            }
                            Player.pinned = false;
                            Player.onGround = false;
                            int jump;
                            // Launch strength is a third of the actor's velY, capped at 12. velY
                            // 24 gives 8; velY 45 gives 15, which is cut to 12.
                            if ((jump = Level.actors[i].velY / 3) > 12)
                            {
                                jump = 12;
                            }
                            Player.jumpCounter = (int)FixedMath.toFixed(jump);
                            Player.jumpFlags = 8;
                        }
                        break;
                    }
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 23:
                    {
                        // Bottom-strip test as for type 0, but without the landing override.
                        if (Level.actors[i].collidesWith(left, bottom - 1, right, bottom))
                        {
                            result = Player.tryInteract(i, active);
                        }
                        break;
                    }
                    case 9:
                    {
                        // Type 9 interacts only while flipped, and its interaction result is
                        // discarded.
                        if (Level.actors[i].flipped && Level.actors[i].collidesWith(left, top, right, bottom))
                        {
                            Player.tryInteract(i, active);
                        }
                        break;
                    }
                    case 20:
                    case 21:
                    case 22:
                    {
                        if (Level.actors[i].collidesWith(left, top, right, bottom))
                        {
                            result = Player.tryInteract(i, active);
                            break;
                        }
                        // Leaving a gripped actor drops the grip and clears onGround. If the
                        // actor's state is not 0, the player also gets a jump of 4. Its flags copy
                        // the actor's velocity signs: 2 or 1 for positive or negative velX, plus 8
                        // or 4 for positive or negative velY.
                        if (Player.gripping && Player.targetIndex == i)
                        {
                            Player.gripping = false;
                            Player.onGround = false;
                            if (Level.actors[i].state != 0)
                            {
                                Player.jumpCounter = (int)FixedMath.toFixed(4);
                                Player.jumpFlags = 0;
                                if (Level.actors[i].velX > 0)
                                {
                                    Player.jumpFlags = 2;
                                }
                                else if (Level.actors[i].velX < 0)
                                {
                                    Player.jumpFlags = 1;
                                }
                                if (Level.actors[i].velY > 0)
                                {
                                    Player.jumpFlags |= 0x8;
                                    break;
                                }
                                if (Level.actors[i].velY < 0)
                                {
                                    Player.jumpFlags |= 0x4;
                                }
                            }
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns 0 when nothing blocks, -252645136 when a tile blocks, and in column mode possibly a
     * small non-positive step value. Kind bit 0x1 clear means the tile is passable. Bit 0x1 set
     * with 0x2 clear means it is fully solid. Both bits set means it is shaped, with a region
     * array giving a surface height for each sampleWidth-pixel slice.
     */
    public static int checkPathCollision(final int left, final int top, final int right, final int bottom, final boolean scanRow, final boolean fromRight, final boolean downward, final boolean collect)
    {
        // Boxes that start left of or above the map, or end past its right or bottom edge, report
        // open (0).
        if (left < 0 || top < 0)
        {
            return 0;
        }
        final int leftCol = left / TileSet.tileDataSize;
        final int rightCol = right / TileSet.tileDataSize;
        final int topRow = top / TileSet.tileDataSize;
        final int bottomRow = bottom / TileSet.tileDataSize;
        if (rightCol >= Level.tiles.length || bottomRow >= Level.tiles[0].length)
        {
            return 0;
        }
        // Depth of the box bottom inside its tile row, from 1 to tileDataSize. With 16-pixel
        // tiles, bottom 37 gives bottomRow 2 and depth 6.
        final int depth = 1 + bottom - bottomRow * TileSet.tileDataSize;
        // Sample indices into a tile's region profile for the box's left and right edges.
        final int leftSample = (left - leftCol * TileSet.tileDataSize) / TileSet.sampleWidth;
        final int rightSample = (right - rightCol * TileSet.tileDataSize) / TileSet.sampleWidth;
        // Row mode scans every covered column along the bottom row when moving down, and along the
        // top row otherwise.
        if (scanRow)
        {
            boolean open = true;
            for (int col = leftCol; col <= rightCol; ++col)
            {
                byte tile;
                if (downward)
                {
                    tile = Level.tiles[col][bottomRow];
                }
                else
                {
                    // A non-downward scan at the map's top edge always blocks.
                    if (top == 0)
                    {
                        return -252645136;
                    }
                    tile = Level.tiles[col][topRow];
                }
                final TileInfo tileInfo;
                if (((tileInfo = TileSet.tiles[tile]).kind & 0x1) == 0x0)
                {
                    continue;
                }
                if ((tileInfo.kind & 0x2) == 0x0)
                {
                    return -252645136;
                }
                // Shaped tiles never block a non-downward scan.
                if (!downward)
                {
                    continue;
                }
                int sample;
                // Chooses which sample to test. When the profile's first value exceeds its last,
                // the right sample is used (the last sample for the leftmost of several columns).
                // Otherwise the left sample is used, or sample 0 for columns after the first.
                if (leftCol == rightCol)
                {
                    if (tileInfo.region[0] > tileInfo.region[tileInfo.region.length - 1])
                    {
                        sample = rightSample;
                    }
                    else
                    {
                        sample = leftSample;
                    }
                }
                else if (col == leftCol)
                {
                    if (tileInfo.region[0] > tileInfo.region[tileInfo.region.length - 1])
                    {
                        sample = tileInfo.region.length - 1;
                    }
                    else
                    {
                        sample = leftSample;
                    }
                }
                else if (tileInfo.region[0] > tileInfo.region[tileInfo.region.length - 1])
                {
                    sample = rightSample;
                }
                else
                {
                    sample = 0;
                }
                // Contact requires an image listed by classifyTile and a box bottom on the surface
                // or at most one pixel below it. With region value 5, depths 5 and 6 touch and
                // depth 7 does not.
                if (classifyTile(tileInfo.imageIndex, false) != 193 && tileInfo.region[sample] <= depth && depth - tileInfo.region[sample] <= 1)
                {
                    if (collect)
                    {
                        // Collectible tiles switch to their odd variant and are redrawn into the cache
                        if (tile < 108 && tile > 23 && (tile & 0x1) == 0x0)
                        {
                            // Even ids from 24 to 106 become the next odd id, so each tile is
                            // counted only once. Score rises by 15, and the new tile is drawn
                            // straight into the cache at its cache-relative position.
                            Level.tiles[col][bottomRow] = (byte)(tile + 1);
                            ++Level.paintedCount;
                            Player.score += 15;
                            final int drawX = col * TileSet.tileDataSize - Level.cacheX;
                            final int drawY = bottomRow * TileSet.tileDataSize - Level.cacheY;
                            final FrameInfo frameInfo = SpriteBank.sprites[TileSet.tiles[Level.tiles[col][bottomRow]].imageIndex];
                            Level.cacheGraphics.setClip(drawX, drawY, frameInfo.width, frameInfo.height);
                            Level.cacheGraphics.drawImage(SpriteBank.images[frameInfo.imageIndex], drawX - frameInfo.offsetX, drawY - frameInfo.offsetY, 20);
                        }
                        int below;
                        byte belowTile;
                        // The tile directly below is converted the same way when its image is in
                        // none of classifyTile's groups, but it adds no score.
                        if ((below = bottomRow + 1) < Level.tiles[0].length && (belowTile = Level.tiles[col][below]) < 108 && belowTile > 23 && classifyTile(TileSet.tiles[belowTile].imageIndex, false) == 193 && (belowTile & 0x1) == 0x0)
                        {
                            Level.tiles[col][below] = (byte)(belowTile + 1);
                            ++Level.paintedCount;
                            final int drawX = col * TileSet.tileDataSize - Level.cacheX;
                            final int drawY = below * TileSet.tileDataSize - Level.cacheY;
                            final FrameInfo frameInfo = SpriteBank.sprites[TileSet.tiles[Level.tiles[col][below]].imageIndex];
                            Level.cacheGraphics.setClip(drawX, drawY, frameInfo.width, frameInfo.height);
                            Level.cacheGraphics.drawImage(SpriteBank.images[frameInfo.imageIndex], drawX - frameInfo.offsetX, drawY - frameInfo.offsetY, 20);
                        }
                    }
                    // The scan keeps going after a contact so every covered column can be
                    // collected; any contact makes the final answer blocked.
                    open = false;
                }
            }
            if (open)
            {
                return 0;
            }
            return -252645136;
        }
        // Column mode walks one edge column (the right one when fromRight) from the bottom row up,
        // and solid tiles block. A sloped shaped tile on the bottom row within two pixels returns
        // its surface minus depth; region 10 with depth 12 returns -2. Flat profiles and shaped
        // tiles on higher rows are passed over.
        for (int row = bottomRow; row >= topRow; --row)
        {
            int col = leftCol;
            int sample = leftSample;
            if (fromRight)
            {
                col = rightCol;
                sample = rightSample;
            }
            final byte tile = Level.tiles[col][row];
            final TileInfo tileInfo;
            if (((tileInfo = TileSet.tiles[tile]).kind & 0x1) == 0x0)
            {
                continue;
            }
            if ((tileInfo.kind & 0x2) == 0x0)
            {
                return -252645136;
            }
            if (tileInfo.region[sample] <= depth && depth - tileInfo.region[sample] <= 2 && row == bottomRow && tileInfo.region[0] != tileInfo.region[tileInfo.region.length - 1])
            {
                return tileInfo.region[sample] - depth;
            }
        }
        return 0;
    }

    /**
     * Advances the level one frame. It returns Player.update's result in normal play, 0 while the
     * countdown runs, and 256 or 257 on the frame the countdown ends (257 when Player.blinkTimer
     * is 0). Entity updates are skipped on that final frame.
     */
    public static int tick(final byte frame)
    {
        Level.cameraX = Player.posX;
        Level.cameraY = Player.posY;
        if (Level.shakeStepX < 10)
        {
            // Offset is the full shakeX scaled by the curve: shakeX 8 adds 8 at step 0 and 2 at
            // step 5, and nothing once the step reaches 10.
            Level.cameraX += FixedMath.toInt(Level.shakeX * Level.shakeCurve[Level.shakeStepX]);
            ++Level.shakeStepX;
        }
        if (Level.shakeStepY < 10)
        {
            Level.cameraY += FixedMath.toInt(Level.shakeY * Level.shakeCurve[Level.shakeStepY]);
            ++Level.shakeStepY;
        }
        int result = 0;
        if (Level.countdown == 0)
        {
            if (Level.timeLeft > 0)
            {
                // The clock drops on every 16th frame. Reaching 9 sets the player's low-time flag,
                // which makes render draw the red timer box.
                if ((frame & 0xF) == 0x0)
                {
                    --Level.timeLeft;
                    if (Level.timeLeft == 9)
                    {
                        Player.timeRunningOut = true;
                    }
                }
                result = Player.update(frame);
                // Level complete: the countdown lasts the remaining time but at least 30 ticks.
                // The player is stopped in state 10, and hurtTimer is set one past the countdown.
                if (Level.paintedCount >= Level.threshold)
                {
                    Level.countdown = Level.timeLeft;
                    if (Level.countdown < 30)
                    {
                        Level.countdown = 30;
                    }
                    Player.stopMoving();
                    Player.setState(10);
                    Player.stateChangeAllowed = false;
                    Player.hurtTimer = Level.countdown + 1;
                    Player.blinkTimer = 0;
                    Player.levelDone = true;
                    MenuScreen.loadText(20, false);
                }
            }
            else
            {
                // Time ran out: a life is lost and a fixed 30-tick countdown runs.
                Player.loseLife(9);
                Level.countdown = 30;
            }
        }
        // Also runs on the tick that started the countdown. With 40 left, the countdown is 40, so
        // 39 ticks each move one unit into the score and the final tick adds the last 1. With 10
        // left the countdown is 30, and the time is gone after 10 ticks.
        if (Level.countdown > 1)
        {
            Player.update(frame);
            --Level.countdown;
            if (Level.timeLeft > 0)
            {
                ++Player.score;
                --Level.timeLeft;
            }
        }
        else if (Level.countdown == 1)
        {
            // Final tick: any time still left is added to the score.
            Level.countdown = 0;
            if (Level.timeLeft >= 1)
            {
                Player.score += Level.timeLeft;
            }
            if (Player.blinkTimer == 0)
            {
                return 257;
            }
            return 256;
        }
        // Entities update after the player: decorations first, then actors, then enemies.
        if (Level.decorations != null)
        {
            for (int i = 0; i < Level.decorations.length; ++i)
            {
                Level.decorations[i].update();
            }
        }
        if (Level.actors != null)
        {
            for (int j = 0; j < Level.actors.length; ++j)
            {
                Level.actors[j].update();
            }
        }
        if (Level.enemies != null)
        {
            for (int k = 0; k < Level.enemies.length; ++k)
            {
                Level.enemies[k].update();
            }
        }
        return result;
    }

    /**
     * Draws one frame in this order: the cached background placed for the view, decorations,
     * actors, the player, enemies, then the HUD. The view is the screen-sized rectangle centred on
     * the camera and clamped inside the map.
     */
    public static void render(final Graphics graphics)
    {
        final int halfWidth = GameScreen.screenWidth >> 1;
        final int halfHeight = GameScreen.screenHeight >> 1;
        int viewX = Level.cameraX - halfWidth;
        int viewY = Level.cameraY - halfHeight;
        int viewRight;
        if (viewX < 0)
        {
            viewX = 0;
            viewRight = GameScreen.screenWidth;
        }
        else if ((viewRight = viewX + GameScreen.screenWidth) >= Level.mapWidth)
        {
            // Past the right edge the view ends at mapWidth - 1; map 480 with screen 176 gives
            // viewX 303.
            viewX = (viewRight = Level.mapWidth - 1) - GameScreen.screenWidth;
        }
        int viewBottom;
        if (viewY < 0)
        {
            viewY = 0;
            viewBottom = GameScreen.screenHeight;
        }
        else if ((viewBottom = viewY + GameScreen.screenHeight) >= Level.mapHeight)
        {
            viewY = (viewBottom = Level.mapHeight - 1) - GameScreen.screenHeight;
        }
        int drawX = 0;
        int drawY = 0;
        boolean scrolledX = false;
        int tileCount = 0;
        int firstTile = 0;
        // Shift the cached background sideways and redraw the uncovered tile columns
        if (viewX < Level.cacheX)
        {
            // The exposed gap is counted in whole tiles plus one, so a gap that is already a tile
            // multiple still gains a tile. With 16-pixel tiles, cacheX 160 and viewX 150, that is
            // one tile: shift 16 and new cacheX 144.
            int shift = (tileCount = (Level.cacheX - viewX) / TileSet.tileDataSize + 1) * TileSet.tileDataSize;
            Level.cacheX -= shift;
            // Near the map's left edge the shift shrinks so cacheX stops at 0, and only the
            // columns actually uncovered are redrawn.
            if (Level.cacheX < 0)
            {
                shift += Level.cacheX;
                Level.cacheX = 0;
                tileCount = shift / TileSet.tileDataSize;
            }
            // Moves existing cache pixels right by shift, in strips of width shift. It starts with
            // the rightmost strip so the source pixels to its left are read before they are
            // overwritten.
            for (int x = Level.cacheWidth - shift; x >= 0; x -= shift)
            {
                Level.cacheGraphics.setClip(x, 0, shift, Level.cacheHeight);
                Level.cacheGraphics.drawImage(Level.cacheImage, shift, 0, 20);
            }
            drawX = 0;
            firstTile = Level.cacheX / TileSet.tileDataSize;
            scrolledX = true;
        }
        else if (viewRight > Level.cacheX + Level.cacheWidth)
        {
            int shift = (tileCount = (viewRight - (Level.cacheX + Level.cacheWidth)) / TileSet.tileDataSize + 1) * TileSet.tileDataSize;
            Level.cacheX += shift;
            if (Level.cacheX + Level.cacheWidth > Level.mapWidth)
            {
                shift -= Level.mapWidth - (Level.cacheX + Level.cacheWidth);
                Level.cacheX = Level.mapWidth - Level.cacheWidth;
                tileCount = shift / TileSet.tileDataSize;
            }
            // Moving content left, strips are copied starting from the left edge, so each source
            // strip to the right is still intact when it is read.
            for (int x = 0; x < Level.cacheWidth; x += shift)
            {
                Level.cacheGraphics.setClip(x, 0, shift, Level.cacheHeight);
                Level.cacheGraphics.drawImage(Level.cacheImage, -shift, 0, 20);
            }
            drawX = Level.cacheWidth - shift;
            // Column index of the first of the tileCount columns at the cache's right end.
            firstTile = (Level.cacheX + Level.cacheWidth - 1) / TileSet.tileDataSize - tileCount + 1;
            scrolledX = true;
        }
        if (scrolledX)
        {
            // Fresh columns are drawn over the cache's full height, starting at drawX.
            final int topRow = Level.cacheY / TileSet.tileDataSize;
            final int bottomRow = (Level.cacheY + Level.cacheHeight) / TileSet.tileDataSize;
            for (int col = firstTile; col < firstTile + tileCount; ++col)
            {
                drawY = 0;
                for (int row = topRow; row < bottomRow; ++row)
                {
                    final byte tile;
                    if ((tile = Level.tiles[col][row]) >= 0 && tile < TileSet.tiles.length)
                    {
                        final FrameInfo frameInfo = SpriteBank.sprites[TileSet.tiles[tile].imageIndex];
                        Level.cacheGraphics.setClip(drawX, drawY, frameInfo.width, frameInfo.height);
                        Level.cacheGraphics.drawImage(SpriteBank.images[frameInfo.imageIndex], drawX - frameInfo.offsetX, drawY - frameInfo.offsetY, 20);
                    }
                    drawY += TileSet.tileDataSize;
                }
                drawX += TileSet.tileDataSize;
            }
        }
        boolean scrolledY = false;
        // Same for vertical movement: shift the cache and redraw the uncovered tile rows
        if (viewY < Level.cacheY)
        {
            int shift = (tileCount = (Level.cacheY - viewY) / TileSet.tileDataSize + 1) * TileSet.tileDataSize;
            Level.cacheY -= shift;
            if (Level.cacheY < 0)
            {
                shift += Level.cacheY;
                Level.cacheY = 0;
                tileCount = shift / TileSet.tileDataSize;
            }
            // Vertical copies run bottom-up when content moves down and top-down when it moves up,
            // for the same reason as the horizontal case.
            for (int y = Level.cacheHeight - shift; y >= 0; y -= shift)
            {
                Level.cacheGraphics.setClip(0, y, Level.cacheWidth, shift);
                Level.cacheGraphics.drawImage(Level.cacheImage, 0, shift, 20);
            }
            drawY = 0;
            firstTile = Level.cacheY / TileSet.tileDataSize;
            scrolledY = true;
        }
        else if (viewBottom > Level.cacheY + Level.cacheHeight)
        {
            int shift = (tileCount = (viewBottom - (Level.cacheY + Level.cacheHeight)) / TileSet.tileDataSize + 1) * TileSet.tileDataSize;
            Level.cacheY += shift;
            if (Level.cacheY + Level.cacheHeight > Level.mapHeight)
            {
                shift -= Level.mapHeight - (Level.cacheY + Level.cacheHeight);
                Level.cacheY = Level.mapHeight - Level.cacheHeight;
                tileCount = shift / TileSet.tileDataSize;
            }
            for (int y = 0; y < Level.cacheHeight; y += shift)
            {
                Level.cacheGraphics.setClip(0, y, Level.cacheWidth, shift);
                Level.cacheGraphics.drawImage(Level.cacheImage, 0, -shift, 20);
            }
            drawY = Level.cacheHeight - shift;
            firstTile = (Level.cacheY + Level.cacheHeight - 1) / TileSet.tileDataSize - tileCount + 1;
            scrolledY = true;
        }
        if (scrolledY)
        {
            // Exposed rows span the whole cache width, using cacheX as already updated by any
            // horizontal scroll this frame.
            final int leftCol = Level.cacheX / TileSet.tileDataSize;
            final int rightCol = (Level.cacheX + Level.cacheWidth) / TileSet.tileDataSize;
            for (int row = firstTile; row < firstTile + tileCount; ++row)
            {
                int tileX = 0;
                for (int col = leftCol; col < rightCol; ++col)
                {
                    final byte tile;
                    if ((tile = Level.tiles[col][row]) >= 0 && tile < TileSet.tiles.length)
                    {
                        final FrameInfo frameInfo = SpriteBank.sprites[TileSet.tiles[tile].imageIndex];
                        Level.cacheGraphics.setClip(tileX, drawY, frameInfo.width, frameInfo.height);
                        Level.cacheGraphics.drawImage(SpriteBank.images[frameInfo.imageIndex], tileX - frameInfo.offsetX, drawY - frameInfo.offsetY, 20);
                    }
                    tileX += TileSet.tileDataSize;
                }
                drawY += TileSet.tileDataSize;
            }
        }
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // The cache's map position relative to the view gives where it lands on screen.
        graphics.drawImage(Level.cacheImage, Level.cacheX - viewX, Level.cacheY - viewY, 20);
        if (Level.decorations != null)
        {
            for (int i = 0; i < Level.decorations.length; ++i)
            {
                Level.decorations[i].render(graphics, viewX, viewY);
            }
        }
        Actor.doorNumber = 0;
        if (Level.actors != null)
        {
            for (int i = 0; i < Level.actors.length; ++i)
            {
                Level.actors[i].render(graphics, viewX, viewY);
            }
        }
        Player.render(graphics, viewX, viewY);
        if (Level.enemies != null)
        {
            for (int i = 0; i < Level.enemies.length; ++i)
            {
                Level.enemies[i].drawIfVisible(graphics, viewX, viewY);
            }
        }
        final int spriteWidth = SpriteBank.getSpriteWidth(187);
        final int spriteHeight = SpriteBank.getSpriteHeight(187);
        // When time runs low, a red rounded box with a white outline is drawn behind the clock,
        // sized for the clock sprite plus three digits. GameScreen.clipTo decides whether any of
        // it is drawn.
        if (Player.timeRunningOut)
        {
            final int boxWidth = spriteWidth + GameHelper.measureDigits("000");
            if (GameScreen.clipTo(graphics, 3, 1, boxWidth + 10, spriteHeight + 4, true))
            {
                graphics.setColor(16711680);
                graphics.fillRoundRect(3, 1, boxWidth + 9, spriteHeight + 3, 9, 9);
                graphics.setColor(16777215);
                graphics.drawRoundRect(3, 1, boxWidth + 9, spriteHeight + 3, 9, 9);
            }
        }
        // Digits are vertically centred against the clock sprite. The timer is left-anchored after
        // the icon; the score is right-anchored 5 pixels from the screen's right edge (anchors 20
        // and 24 are Graphics TOP|LEFT and TOP|RIGHT).
        final int textY = 3 + (spriteHeight - GameHelper.getDigitHeight() >> 1);
        final int textX = 10 + spriteWidth;
        SpriteBank.drawSprite(graphics, 8, 3, 187, 20);
        GameHelper.drawNumber(graphics, textX, textY, Level.timeLeft, true, 20);
        GameHelper.drawNumber(graphics, GameScreen.screenWidth - 5, textY, Player.score, false, 24);
        // One life icon per remaining life along the bottom-left edge, one pixel apart; none is
        // drawn when lives is 0 or less.
        int lifeX = 1;
        final int lifeY = GameScreen.screenHeight - SpriteBank.getSpriteHeight(208) - 1;
        final int lifeStep = SpriteBank.getSpriteWidth(208) + 1;
        for (int life = 0; life < Player.lives; ++life)
        {
            SpriteBank.drawSprite(graphics, lifeX, lifeY, 208, 20);
            lifeX += lifeStep;
        }
        // During the countdown, message 21 is shown while the player blinks, ending the frame
        // early; otherwise the lines MenuScreen last loaded are shown, such as the level-complete
        // text from tick. Outside the countdown, message 53 appears while hurt with lives below 0.
        if (Level.countdown > 0)
        {
            if (Player.blinkTimer > 0)
            {
                GameHelper.drawStringIndex(graphics, 21, halfWidth, halfHeight - 20, 17, 2);
                return;
            }
            MenuScreen.drawTextLines(graphics, halfWidth, halfHeight, 3);
        }
        else if (Player.hurtTimer > 0 && Player.lives < 0)
        {
            GameHelper.drawStringIndex(graphics, 53, halfWidth, halfHeight, 17, 2);
        }
    }

    /**
     * Drops the cache image so it can be collected. rebuildCache has to run again before render or
     * a collecting collision check.
     */
    public static void releaseGraphics()
    {
        Level.cacheImage = null;
        Level.cacheGraphics = null;
        System.gc();
    }

    /**
     * Recreates the background cache around the camera and draws every tile it covers. The cache
     * is the whole tiles on screen plus two, per axis, capped at the map size; a 176-pixel screen
     * with 16-pixel tiles gives 208. Its origin is the view's top-left rounded toward zero to a
     * tile boundary, then clamped into the map.
     */
    public static void rebuildCache()
    {
        Level.cacheWidth = (GameScreen.screenWidth / TileSet.tileDataSize + 2) * TileSet.tileDataSize;
        if (Level.cacheWidth > Level.mapWidth)
        {
            Level.cacheWidth = Level.mapWidth;
        }
        Level.cacheHeight = (GameScreen.screenHeight / TileSet.tileDataSize + 2) * TileSet.tileDataSize;
        if (Level.cacheHeight > Level.mapHeight)
        {
            Level.cacheHeight = Level.mapHeight;
        }
        Level.cacheX = (Level.cameraX - (GameScreen.screenWidth >> 1)) / TileSet.tileDataSize * TileSet.tileDataSize;
        Level.cacheY = (Level.cameraY - (GameScreen.screenHeight >> 1)) / TileSet.tileDataSize * TileSet.tileDataSize;
        int cacheRight;
        if (Level.cacheX < 0)
        {
            Level.cacheX = 0;
            cacheRight = Level.cacheWidth;
        }
        else if ((cacheRight = Level.cacheX + Level.cacheWidth) >= Level.mapWidth)
        {
            Level.cacheX = (cacheRight = Level.mapWidth) - Level.cacheWidth;
        }
        int cacheBottom;
        if (Level.cacheY < 0)
        {
            Level.cacheY = 0;
            cacheBottom = Level.cacheHeight;
        }
        else if ((cacheBottom = Level.cacheY + Level.cacheHeight) >= Level.mapHeight)
        {
            Level.cacheY = (cacheBottom = Level.mapHeight) - Level.cacheHeight;
        }
        final int leftCol = Level.cacheX / TileSet.tileDataSize;
        final int rightCol = cacheRight / TileSet.tileDataSize;
        final int topRow = Level.cacheY / TileSet.tileDataSize;
        final int bottomRow = cacheBottom / TileSet.tileDataSize;
        // The old image is released and a collection requested before the new one is allocated, so
        // the old memory can be reclaimed first.
        Level.cacheImage = null;
        Level.cacheGraphics = null;
        System.gc();
        Level.cacheImage = Image.createImage(Level.cacheWidth, Level.cacheHeight);
        Level.cacheGraphics = Level.cacheImage.getGraphics();
        int drawX = 0;
        for (int col = leftCol; col < rightCol; ++col)
        {
            int drawY = 0;
            for (int row = topRow; row < bottomRow; ++row)
            {
                final byte tile;
                // Tile bytes are signed, so values above 127 read negative and are skipped, as are
                // ids past the TileSet table.
                if ((tile = Level.tiles[col][row]) >= 0 && tile < TileSet.tiles.length)
                {
                    final FrameInfo frameInfo = SpriteBank.sprites[TileSet.tiles[tile].imageIndex];
                    Level.cacheGraphics.setClip(drawX, drawY, frameInfo.width, frameInfo.height);
                    Level.cacheGraphics.drawImage(SpriteBank.images[frameInfo.imageIndex], drawX - frameInfo.offsetX, drawY - frameInfo.offsetY, 20);
                }
                drawY += TileSet.tileDataSize;
            }
            drawX += TileSet.tileDataSize;
        }
    }

    /**
     * Maps a tile image index to 193, 194 or 195 using three listed groups. With alternate false,
     * every listed index gives 195 and every other index 193. With alternate true, the first group
     * gives 194, the second 195, and the third and all unlisted indices 193.
     */
    private static int classifyTile(final int imageIndex, final boolean alternate)
    {
        switch (imageIndex)
        {
            case 24:
            case 25:
            case 28:
            case 29:
            case 32:
            case 33:
            case 52:
            case 53:
            case 56:
            case 57:
            case 60:
            case 61:
            case 80:
            case 81:
            case 84:
            case 85:
            case 88:
            case 89:
                // With alternate false the first group falls into the second group's cases and
                // reaches the break, ending at 195.
                if (alternate)
                {
                    return 194;
                }
                // falls through
            case 42:
            case 43:
            case 46:
            case 47:
            case 50:
            case 51:
            case 70:
            case 71:
            case 74:
            case 75:
            case 78:
            case 79:
            case 98:
            case 99:
            case 102:
            case 103:
            case 106:
            case 107:
                if (alternate)
                {
                    return 195;
                }
                break;
            case 34:
            case 35:
            case 36:
            case 37:
            case 40:
            case 41:
            case 62:
            case 63:
            case 64:
            case 65:
            case 68:
            case 69:
            case 90:
            case 91:
            case 92:
            case 93:
            case 96:
            case 97:
                break;
            default:
                return 193;
        }
        if (alternate)
        {
            return 193;
        }
        return 195;
    }

    /**
     * Scans the box's top tile row from left to right and returns the first classification other
     * than 193. It returns 193 when none is found or when the box reaches outside the map.
     */
    public static int findBlockingTile(final int left, final int top, final int right, final int bottom, final boolean alternate)
    {
        if (left < 0 || top < 0)
        {
            return 193;
        }
        final int leftCol = left / TileSet.tileDataSize;
        final int rightCol = right / TileSet.tileDataSize;
        final int topRow = top / TileSet.tileDataSize;
        final int bottomRow = bottom / TileSet.tileDataSize;
        if (rightCol >= Level.tiles.length || bottomRow >= Level.tiles[0].length)
        {
            return 193;
        }
        for (int col = leftCol; col <= rightCol; ++col)
        {
            final byte tile = Level.tiles[col][topRow];
            final TileInfo tileInfo;
            final int classification;
            if ((classification = classifyTile((tileInfo = TileSet.tiles[tile]).imageIndex, alternate)) != 193)
            {
                return classification;
            }
        }
        return 193;
    }

    /**
     * Steps through the tile cells on a Bresenham line from the cell holding (x1, y1) to the cell
     * holding (x2, y2). It returns false as soon as a cell's image is in category 4 (image indices
     * 4 to 11). A negative start, or any endpoint past the map's right or bottom edge, gives true.
     */
    public static boolean isPathClear(final int x1, final int y1, final int x2, final int y2)
    {
        if (x1 < 0 || y1 < 0)
        {
            return true;
        }
        int col = x1 / TileSet.tileDataSize;
        int row = y1 / TileSet.tileDataSize;
        final int endCol = x2 / TileSet.tileDataSize;
        final int endRow = y2 / TileSet.tileDataSize;
        if (endCol >= Level.tiles.length || endRow >= Level.tiles[0].length || col >= Level.tiles.length || row >= Level.tiles[0].length)
        {
            return true;
        }
        boolean steep = false;
        int stepCol = 0;
        int deltaCol;
        if ((deltaCol = endCol - col) < 0)
        {
            deltaCol = -deltaCol;
            --stepCol;
        }
        else if (deltaCol > 0)
        {
            ++stepCol;
        }
        int stepRow = 0;
        int deltaRow;
        if ((deltaRow = endRow - row) < 0)
        {
            deltaRow = -deltaRow;
            --stepRow;
        }
        else if (deltaRow > 0)
        {
            ++stepRow;
        }
        int steps = deltaCol;
        // Bresenham walk along the longer axis
        if (deltaCol < deltaRow)
        {
            // After the swap deltaCol holds the longer span and deltaRow the shorter, whichever
            // axis each came from; steep records that rows advance on every step.
            final int longer = deltaRow;
            deltaRow = deltaCol;
            deltaCol = longer;
            steps = longer;
            steep = true;
        }
        final int twoMinor = deltaRow << 1;
        // Error starts at 2*minor - major. From cell (0,0) to (3,1): steps 3 and error -1,
        // visiting (1,0), (2,1) and (3,1) after the start.
        int error = twoMinor - deltaCol;
        final int twoMajor = deltaCol << 1;
        // The starting cell is checked too, so a line that begins in a category 4 cell is never
        // clear.
        if (col > -1 && col < Level.tiles.length && row > -1 && row < Level.tiles[col].length && tileCategory(TileSet.tiles[Level.tiles[col][row]].imageIndex) == 4)
        {
            return false;
        }
        while (--steps >= 0)
        {
            if (error >= 0)
            {
                if (steep)
                {
                    col += stepCol;
                }
                else
                {
                    row += stepRow;
                }
                error -= twoMajor;
            }
            if (steep)
            {
                row += stepRow;
            }
            else
            {
                col += stepCol;
            }
            error += twoMinor;
            if (col > -1 && col < Level.tiles.length && row > -1 && row < Level.tiles[col].length && tileCategory(TileSet.tiles[Level.tiles[col][row]].imageIndex) == 4)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Groups image indices. Each of 34, 36, 38 and 40 stands for itself, the next index, and the
     * same pair 28 and 56 higher; for example 34 covers 34, 35, 62, 63, 90 and 91. Indices 4 to 11
     * give 4, indices 0 to 3 and 12 to 15 give 12, and all others give -1.
     */
    public static int tileCategory(final int imageIndex)
    {
        switch (imageIndex)
        {
            case 34:
            case 35:
            case 62:
            case 63:
            case 90:
            case 91:
                return 34;
            case 36:
            case 37:
            case 64:
            case 65:
            case 92:
            case 93:
                return 36;
            case 38:
            case 39:
            case 66:
            case 67:
            case 94:
            case 95:
                return 38;
            case 40:
            case 41:
            case 68:
            case 69:
            case 96:
            case 97:
                return 40;
            default:
                if (imageIndex >= 4 && imageIndex <= 11)
                {
                    return 4;
                }
                if (imageIndex >= 0 && imageIndex <= 3 || imageIndex >= 13 && imageIndex <= 15 || imageIndex == 12)
                {
                    return 12;
                }
                return -1;
        }
    }

    /**
     * Decides whether the cell at col, row continues a run, returning the category to carry on or
     * -1 to stop. A matching category continues. Otherwise only a switch between 4 and 34
     * (direction 0) or between 4 and 36 (direction 1) is accepted, and the run adopts the new
     * category.
     */
    private static int extendRun(final int col, final int row, int category, final byte direction)
    {
        final byte tile = Level.tiles[col][row];
        final int tileCat;
        if ((tileCat = tileCategory(TileSet.tiles[tile].imageIndex)) != category)
        {
            if (tileCat == 4)
            {
                if ((direction != 0 || category != 34) && (direction != 1 || category != 36))
                {
                    return -1;
                }
                category = 4;
            }
            else
            {
                if (category != 4)
                {
                    return -1;
                }
                if (direction == 0 && tileCat == 34)
                {
                    category = 34;
                }
                else
                {
                    if (direction != 1 || tileCat != 36)
                    {
                        return -1;
                    }
                    category = 36;
                }
            }
        }
        int neighbourCat;
        // The cell above (direction 0) or below (direction 1) must not be category 4. Off the map
        // it counts as 12, which passes.
        if (direction == 0 && row - 1 >= 0)
        {
            final byte neighbour = Level.tiles[col][row - 1];
            neighbourCat = tileCategory(TileSet.tiles[neighbour].imageIndex);
        }
        else if (direction == 1 && row + 1 < Level.tiles[0].length)
        {
            final byte neighbour = Level.tiles[col][row + 1];
            neighbourCat = tileCategory(TileSet.tiles[neighbour].imageIndex);
        }
        else
        {
            neighbourCat = 12;
        }
        if (neighbourCat == 4)
        {
            return -1;
        }
        return category;
    }

    /**
     * Finds the horizontal run of connected tiles through the cell at (x, y) and packs its pixel
     * extent: the left edge in the high 16 bits and the exclusive right edge in the low 16 bits.
     * Returns -1 when the point is off the map or its cell's category is -1 or 12.
     */
    public static int findRunSpan(final short x, final short y, final byte direction)
    {
        if (x < 0 || y < 0)
        {
            return -1;
        }
        final int col = x / TileSet.tileDataSize;
        int row;
        if (direction == 0)
        {
            row = y / TileSet.tileDataSize;
        }
        else
        {
            // Direction 1 looks at y - 1, so a y exactly on a tile boundary selects the tile above
            // it.
            row = (y - 1) / TileSet.tileDataSize;
        }
        if (col >= Level.tiles.length || row >= Level.tiles[0].length)
        {
            return -1;
        }
        int rightCol = col;
        int leftCol = col;
        final byte tile = Level.tiles[col][row];
        int category;
        if ((category = tileCategory(TileSet.tiles[tile].imageIndex)) == -1 || category == 12)
        {
            return -1;
        }
        // The left pass carries the category from cell to cell. The right pass restarts from the
        // start cell's own category because the left pass may have switched it.
        for (int c = col - 1; c >= 0 && (category = extendRun(c, row, category, direction)) != -1; --c)
        {
            leftCol = c;
        }
        final byte startTile = Level.tiles[col][row];
        int rightCategory = tileCategory(TileSet.tiles[startTile].imageIndex);
        for (int c = col + 1; c < Level.tiles.length && (rightCategory = extendRun(c, row, rightCategory, direction)) != -1; ++c)
        {
            // Packing example with 16-pixel tiles: columns 3 to 5 give 48 << 16 | 96 = 3145824.
            // Edges above 65535 do not fit in their half.
            rightCol = c;
        }
        // Left edge in the high half, right edge in the low half
        return ((leftCol * TileSet.tileDataSize << 16) & 0xFFFF0000) | ((rightCol * TileSet.tileDataSize + TileSet.tileDataSize) & 0xFFFF);
    }

    /**
     * Returns the pixel y of the first surface below the cell holding (x, y), starting one row
     * down: a solid tile's top, or a shaped tile's top plus its profile height at x. Passable
     * tiles are skipped. When none is found, or x or y is off the map, the result is the map's
     * pixel height. With 16-pixel tiles, y 40 and a shaped tile in row 5 whose sample value is 6,
     * the result is 86.
     */
    public static short findFloorBelow(final int x, final int y)
    {
        if (x < 0 || y < 0)
        {
            return (short)(Level.tiles[0].length * TileSet.tileDataSize);
        }
        final int col = x / TileSet.tileDataSize;
        final int startRow = y / TileSet.tileDataSize + 1;
        if (col >= Level.tiles.length || startRow >= Level.tiles[0].length)
        {
            return (short)(Level.tiles[0].length * TileSet.tileDataSize);
        }
        for (int row = startRow; row < Level.tiles[0].length; ++row)
        {
            final TileInfo tileInfo;
            if (((tileInfo = TileSet.tiles[Level.tiles[col][row]]).kind & 0x1) != 0x0)
            {
                if ((tileInfo.kind & 0x2) == 0x0)
                {
                    return (short)(row * TileSet.tileDataSize);
                }
                // The sample is x's offset inside the tile divided by sampleWidth, as in
                // checkPathCollision; the sum is narrowed to short.
                return (short)(row * TileSet.tileDataSize + tileInfo.region[(x - col * TileSet.tileDataSize) / TileSet.sampleWidth]);
            }
        }
        return (short)(Level.tiles[0].length * TileSet.tileDataSize);
    }
}
