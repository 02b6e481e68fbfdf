/*
 * Runs a small menu system as a state machine. start picks the first screen from GameScreen.state.
 * For each screen, setState installs the item list, the soft-key label ids and a mode, and
 * handleInput and paint both branch on that mode. handleInput returns an action code or -1, and
 * paint draws only when needsRedraw is set. Entering a submenu pushes the current screen and
 * selection onto history, and goBack pops them. Text screens share one wrapped-line Vector with
 * scrollOffset, visibleRows and lineCount. start must run before paint draws anything, because
 * paint checks initialized.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {

    /**
     * Screen ids kept in state and in SavedState. Several screens share a mode, so state says
     * which screen is shown and mode says how it reacts and draws.
     */
    private static final byte STATE_NAME = 0;
    private static final byte STATE_MAIN = 1;
    private static final byte STATE_SCORES = 2;
    private static final byte STATE_PAUSE = 3;
    private static final byte STATE_LEVELS = 4;
    private static final byte STATE_OPTIONS = 5;
    private static final byte STATE_HELP = 6;
    private static final byte STATE_HOW_TO_PLAY = 7;
    private static final byte STATE_CONTROLS = 8;
    private static final byte STATE_ABOUT = 9;
    private static final byte STATE_CREDITS = 10;
    private static final byte STATE_MESSAGE = 11;
    private static final byte STATE_ENDING = 12;
    private static final byte STATE_HINT = 14;
    private static byte state;
    /**
     * String ids of the current list entries, or null on non-list screens. On confirm, the
     * selected id is both the return value of handleInput and the case chosen in its submenu
     * switch.
     */
    private static int[] items;
    public static byte mode;
    private static int selectedIndex = 0;
    /**
     * Set after every key that handleInput processes; paint clears it and draws nothing while it
     * stays false.
     */
    private static boolean needsRedraw = true;
    public static boolean initialized = false;
    /**
     * Per-image position offsets. drawSplash reads component 1 as an x offset and component 2 as a
     * y offset, added to the screen centre.
     */
    private static SpriteAnim offsets = new SpriteAnim(32);
    private static Image splashImage = null;
    private static Image marvImage = null;
    private static Image titleImage = null;
    private static Image copyrightImage = null;
    /**
     * Set to 40 when start runs in GameScreen state 2, and counted down by isTimerExpired.
     */
    private static int timer = 0;
    /**
     * Shared by the text screens, the score list and list layout. computeLayout and the default
     * paint branch clear and refill it to wrap long menu items.
     */
    private static Vector lines = new Vector();
    private static int lineCount = 0;
    private static int visibleRows = 0;
    /**
     * Index of the first drawn line or level row. Scrolling keeps scrollOffset + visibleRows no
     * greater than lineCount.
     */
    private static int scrollOffset = 0;
    /**
     * Highlighted level on the level list, kept within 0..Player.unlockedLevel; the caller can
     * read it after handleInput returns 1.
     */
    public static int cursorIndex = 0;
    /**
     * Stack of SavedState entries: setState pushes one when saveCurrent is true, and goBack pops
     * one.
     */
    private static Vector history = new Vector();
    private static int[] mainItems = {0, 1, 2, 3, 5, 7};
    /**
     * Entry 0 here and in optionItems is the hint toggle label, 44 when on and 52 when off;
     * setHints writes both arrays together.
     */
    private static int[] pauseItems = {44, 12, 13};
    private static int[] helpItems = {4, 6};
    /**
     * String ids drawn as the left and right soft-key labels, or -1 for none. handleInput also
     * returns them as action codes.
     */
    private static int leftAction;
    private static int rightAction;
    /**
     * Forces computeLayout to measure the items again; set on every screen change and on the hint
     * toggle.
     */
    private static boolean layoutDirty = true;
    private static int highlightWidth = 0;
    private static int totalHeight = 0;
    /**
     * Letter groups for keys 0..8. pressKey's argument is the row index, and repeated taps step
     * through the row.
     */
    public static final char[][] keypadLetters = {
        {'.', '-'}, {'a', 'b', 'c'}, {'d', 'e', 'f'}, {'g', 'h', 'i'},
        {'j', 'k', 'l'}, {'m', 'n', 'o'}, {'p', 'q', 'r', 's'},
        {'t', 'u', 'v'}, {'w', 'x', 'y', 'z'}
    };
    public static int textLength = 0;
    /**
     * Padded to exactly ten characters by clearText, so setCharAt at any index 0..9 stays in
     * range.
     */
    public static StringBuffer textBuffer = new StringBuffer();
    private static int lastKey;
    private static int cycleIndex;
    private static long lastKeyTime;
    /**
     * Indexed [column][row]; drawBackground draws it column by column.
     */
    public static byte[][] tileMap;
    public static Actor[] decorations;
    /**
     * Top edge of the text area on the tiled text screens.
     */
    public static short headerHeight;
    private static int[] optionItems = {44, 17};
    private static Image finalImage = null;

    /**
     * The hint flag has no separate field: it is read from the label id held in optionItems[0].
     */
    public static boolean hintsOn() {
        return optionItems[0] == 44;
    }

    private static void setHints(boolean on) {
        if (on) {
            // Writing both arrays keeps the pause menu and the options menu showing the same
            // toggle label.
            optionItems[0] = (pauseItems[0] = 44);
        } else {
            optionItems[0] = (pauseItems[0] = 52);
        }
    }

    /**
     * Resets list state and chooses the first screen from GameScreen.state. State 0 opens name
     * entry, 3 the main menu, 6 the pause menu, 7 the ending and 11 the hint box. State 4 only
     * loads text 28, which paint's state-4 branch draws. State 2 loads all four splash images and
     * arms a 40-tick timer. Other states change no screen, but initialized is still set.
     */
    public static void start() {
        mode = 0;
        items = null;
        selectedIndex = 0;
        needsRedraw = true;
        layoutDirty = true;
        highlightWidth = 0;
        totalHeight = 0;
        if (GameScreen.state == 0) {
            clearText();
            setState((byte) 0, false);
        } else {
            if (GameScreen.state == 3) {
                loadImages(false);
                setState((byte) 1, false);
            } else {
                if (GameScreen.state == 4) {
                    loadText(28, true);
                } else {
                    if (GameScreen.state == 11) {
                        // Two fifths of the screen height, the same formula paint mode 8 uses for
                        // the box. So visibleRows counts the lines that fit in the hint box: with
                        // a 320 px screen and 16 px lines, 128 / 16 = 8 rows.
                        int panelHeight = (GameScreen.screenHeight << 1) / 5;
                        visibleRows = panelHeight / GameHelper.getStyledHeight(0);
                        setState((byte) 14, false);
                    } else if (GameScreen.state == 6) {
                        loadImages(false);
                        setState((byte) 3, false);
                    } else if (GameScreen.state == 7) {
                        loadText(33, false);
                        finalImage = GameHelper.loadImage("/res/finalscene");
                        // Rows fit between the bottom of the image and a 25 px bottom margin. This
                        // overrides the value loadText just set from headerHeight.
                        visibleRows = (GameScreen.screenHeight - finalImage.getHeight() - 25) / GameHelper.getStyledHeight(0);
                        setState((byte) 12, false);
                    } else if (GameScreen.state == 2) {
                        loadImages(true);
                        timer = 40;
                    }
                }
            }
        }
        initialized = true;
    }

    private static void loadImages(boolean full) {
        splashImage = GameHelper.loadImage("/res/splash");
        titleImage = GameHelper.loadImage("/res/title");
        if (full) {
            marvImage = GameHelper.loadImage("/res/marv");
            copyrightImage = GameHelper.loadImage("/res/copyright");
        }
    }

    /**
     * Wraps string textId into lines, resets scrolling and recomputes visibleRows from
     * headerHeight. Indented wrapping also removes two tile widths, because mode 1 draws between x
     * = tileDataSize and screenWidth - tileDataSize. For example, a 240 px screen with 16 px tiles
     * wraps at 240 - 32 - 10 = 198 px.
     */
    public static void loadText(int textId, boolean indented) {
        lines.removeAllElements();
        if (indented) {
            GameHelper.wrapText(lines, GameHelper.getString(textId), 0, GameScreen.screenWidth - (TileSet.tileDataSize << 1) - 10);
        } else {
            GameHelper.wrapText(lines, GameHelper.getString(textId), 0, GameScreen.screenWidth - 10);
        }
        scrollOffset = 0;
        lineCount = lines.size();
        visibleRows = (GameScreen.screenHeight - headerHeight - 25) / GameHelper.getStyledHeight(0);
    }

    /**
     * The push happens before state is overwritten, so history records the screen being left
     * together with its selection. Every screen change then resets the selection to 0 and requests
     * a new layout.
     */
    private static void setState(byte newState, boolean saveCurrent) {
        if (saveCurrent) {
            history.addElement(new SavedState(state, selectedIndex));
        }
        selectedIndex = 0;
        state = newState;
        layoutDirty = true;
        switch (newState) {
            case STATE_NAME:
                items = null;
                leftAction = 29;
                rightAction = 16;
                mode = 3;
                break;
            case STATE_MAIN:
                items = mainItems;
                leftAction = 14;
                rightAction = 8;
                mode = 0;
                break;
            case STATE_SCORES:
                items = null;
                leftAction = -1;
                rightAction = 15;
                mode = 5;
                break;
            case STATE_PAUSE:
                items = pauseItems;
                leftAction = 14;
                rightAction = 11;
                mode = 0;
                break;
            case STATE_LEVELS:
                items = null;
                leftAction = 14;
                rightAction = 15;
                mode = 2;
                break;
            case STATE_OPTIONS:
                items = optionItems;
                leftAction = 14;
                rightAction = 15;
                mode = 0;
                break;
            case STATE_HELP:
                items = helpItems;
                leftAction = 14;
                rightAction = 15;
                mode = 0;
                break;
            case STATE_HOW_TO_PLAY:
            case STATE_CONTROLS:
            case STATE_ABOUT:
                items = null;
                leftAction = -1;
                rightAction = 15;
                mode = 1;
                break;
            case STATE_CREDITS:
                items = null;
                leftAction = 22;
                rightAction = 23;
                mode = 4;
                break;
            case STATE_MESSAGE:
                items = null;
                leftAction = -1;
                rightAction = 15;
                mode = 4;
                break;
            case STATE_ENDING:
                items = null;
                leftAction = 29;
                rightAction = -1;
                mode = 6;
                break;
            case STATE_HINT:
                items = null;
                leftAction = -1;
                rightAction = 29;
                mode = 8;
        }
    }

    /**
     * Rebuilds the previous screen through setState, which resets selectedIndex, and only then
     * restores the saved selection. With an empty history nothing happens. lines and scrollOffset
     * are not restored.
     */
    private static void goBack() {
        int size = history.size();
        if (size != 0) {
            SavedState saved = (SavedState) history.elementAt(size - 1);
            setState(saved.screenId, false);
            selectedIndex = saved.scrollPos;
            history.removeElementAt(size - 1);
        }
    }

    /**
     * Clears history and lines and drops the image references before calling System.gc();
     * initialized stays as it was.
     */
    public static void release() {
        mode = -1;
        history.removeAllElements();
        lines.removeAllElements();
        finalImage = null;
        splashImage = null;
        marvImage = null;
        titleImage = null;
        copyrightImage = null;
        System.gc();
    }

    /**
     * Returns true only on the call that brings the count to exactly zero, for example the 40th
     * call after start in state 2. Later calls go negative and return false.
     */
    public static boolean isTimerExpired() {
        timer--;
        return timer == 0;
    }

    /**
     * Resets the multi-tap state and pads the buffer to ten characters. Only positions from
     * textLength onward are blanked, so the first textLength characters of an earlier name
     * survive. For example, with textLength 3, positions 3..9 become spaces.
     */
    private static void clearText() {
        lastKey = -1;
        cycleIndex = 0;
        lastKeyTime = 0;
        textBuffer.setLength(10);
        for (int i = textLength; i < 10; i++) {
            textBuffer.setCharAt(i, ' ');
        }
    }

    // Multi-tap entry: repeated presses of the same key within 750 ms cycle its letters.
    private static void pressKey(int key) {
        long now = System.currentTimeMillis();
        // A repeat tap within 750 ms moves to the next letter, wrapping at the row end. It also
        // decrements textLength, so the write below replaces the last character instead of
        // appending. For example, two quick taps on key 1 leave 'b' where 'a' was.
        if (key == lastKey) {
            if (now - lastKeyTime < 750) {
                cycleIndex++;
                if (cycleIndex >= keypadLetters[lastKey].length) {
                    cycleIndex = 0;
                }
                textLength--;
            } else {
                cycleIndex = 0;
            }
        } else {
            lastKey = key;
            cycleIndex = 0;
        }
        // When the buffer is full nothing is written. lastKeyTime is zeroed so the next tap of the
        // same key is not taken as a repeat.
        if (textLength < 10) {
            textBuffer.setCharAt(textLength, keypadLetters[lastKey][cycleIndex]);
            textLength++;
            lastKeyTime = now;
        } else {
            lastKeyTime = 0;
        }
    }

    /**
     * Dispatches on mode and returns -1 when the caller has nothing to do. On confirm in a list,
     * it returns the selected item id even when that id also opened a submenu here. Item 1 is the
     * exception and returns -1.
     */
    public static int handleInput() {
        int result = -1;
        switch (mode) {
            case 1:
            case 5:
            case 6:
                // Modes 1, 5 and 6 only scroll the shared lines. Confirm returns leftAction, and
                // back pops history.
                if (lines != null) {
                    if (GameScreen.wasPressed(8194)) {
                        // With 20 lines and 8 visible rows, scrolling down stops at scrollOffset
                        // 12.
                        if (scrollOffset + visibleRows < lineCount) {
                            scrollOffset++;
                        }
                    } else if (GameScreen.wasPressed(129)) {
                        if (scrollOffset > 0) {
                            scrollOffset--;
                        }
                    } else {
                        if (GameScreen.wasPressed(132112)) {
                            return leftAction;
                        }
                        if (GameScreen.wasPressed(262144)) {
                            goBack();
                        }
                    }
                    needsRedraw = true;
                    return -1;
                }
                break;
            // Level list. The cursor is clamped to the unlocked range, and the window moves just
            // far enough to keep the cursor visible. For example, with 5 visible rows and
            // scrollOffset 0, moving to cursor 5 gives 0 + 5 <= 5, so scrollOffset becomes 1.
            case 2:
                if (GameScreen.wasPressed(8194)) {
                    cursorIndex++;
                    if (cursorIndex > Player.unlockedLevel) {
                        cursorIndex = Player.unlockedLevel;
                    }
                    if (scrollOffset + visibleRows <= cursorIndex) {
                        scrollOffset = (cursorIndex - visibleRows) + 1;
                    }
                } else if (GameScreen.wasPressed(129)) {
                    cursorIndex--;
                    if (cursorIndex < 0) {
                        cursorIndex = 0;
                    }
                    if (cursorIndex < scrollOffset) {
                        scrollOffset = cursorIndex;
                    }
                } else {
                    if (GameScreen.wasPressed(262144)) {
                        goBack();
                        return -1;
                    }
                    if (GameScreen.wasPressed(132112)) {
                        // Returns code 1 for the caller, which reads the chosen level from
                        // cursorIndex.
                        return 1;
                    }
                }
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
                needsRedraw = true;
                break;
            case 3:
                // Masks 64 through 16384 map in order to keypad rows 0..8.
                if (GameScreen.wasPressed(64)) {
                    pressKey(0);
                } else if (GameScreen.wasPressed(128)) {
                    pressKey(1);
                } else if (GameScreen.wasPressed(256)) {
                    pressKey(2);
                } else if (GameScreen.wasPressed(512)) {
                    pressKey(3);
                } else if (GameScreen.wasPressed(1024)) {
                    pressKey(4);
                } else if (GameScreen.wasPressed(2048)) {
                    pressKey(5);
                } else if (GameScreen.wasPressed(4096)) {
                    pressKey(6);
                } else if (GameScreen.wasPressed(8192)) {
                    pressKey(7);
                } else if (GameScreen.wasPressed(16384)) {
                    pressKey(8);
                } else if (GameScreen.wasPressed(131088)) {
                    // A non-empty name returns to the screen that opened name entry, saves
                    // progress and returns 29. An empty name shows message text 25 and pushes name
                    // entry, so that back returns to it.
                    if (textLength != 0) {
                        goBack();
                        GameHelper.saveProgress();
                        return 29;
                    }
                    loadText(25, true);
                    setState((byte) 11, true);
                } else if (GameScreen.wasPressed(262144)) {
                    // Deleting ends any letter cycle so the next tap starts a fresh letter.
                    // textLength clamps at 0, so deleting from an empty buffer just blanks
                    // position 0.
                    lastKeyTime = 0;
                    cycleIndex = 0;
                    textLength--;
                    if (textLength < 0) {
                        textLength = 0;
                    }
                    textBuffer.setCharAt(textLength, ' ');
                }
                needsRedraw = true;
                break;
            case 4:
                // On the message screen leftAction is -1, so confirm does nothing there. A right
                // action of 15 is handled here as a pop of history instead of being returned.
                if (GameScreen.wasPressed(132112)) {
                    if (leftAction != -1) {
                        return leftAction;
                    }
                } else if (GameScreen.wasPressed(262144) && rightAction != -1) {
                    if (rightAction != 15) {
                        return rightAction;
                    }
                    goBack();
                }
                needsRedraw = true;
                break;
            case 8:
                if (lines != null) {
                    if (GameScreen.wasPressed(8194)) {
                        if (scrollOffset + visibleRows < lineCount) {
                            scrollOffset++;
                        }
                    } else if (GameScreen.wasPressed(129)) {
                        if (scrollOffset > 0) {
                            scrollOffset--;
                        }
                    } else if (GameScreen.wasPressed(263184)) {
                        return rightAction;
                    }
                    needsRedraw = true;
                    return -1;
                }
                break;
            default:
                // List menus in mode 0, and any mode not matched above.
                if (items == null) {
                    return -1;
                }
                if (GameScreen.wasPressed(8194)) {
                    selectedIndex++;
                    if (selectedIndex >= items.length) {
                        selectedIndex = items.length - 1;
                    }
                } else if (GameScreen.wasPressed(129)) {
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = 0;
                    }
                } else {
                    if (GameScreen.wasPressed(262144)) {
                        // Right actions 11 and 8 are returned to the caller instead of popping
                        // history. These belong to the pause and main lists, which setState enters
                        // as their first screens.
                        if (rightAction == 11) {
                            return 11;
                        }
                        if (rightAction == 8) {
                            return 8;
                        }
                        goBack();
                        return -1;
                    }
                    if (GameScreen.wasPressed(132112)) {
                        result = items[selectedIndex];
                        switch (items[selectedIndex]) {
                            case 1:
                                // visibleRows here repeats paint mode 2's geometry: rows start 15
                                // px below the logo and stop 25 px above the bottom. The computed
                                // count therefore matches what paint draws.
                                scrollOffset = 0;
                                cursorIndex = 0;
                                int rowHeight = 2 + GameHelper.getStyledHeight(0);
                                int itemSpacing = (GameScreen.screenHeight >> 1) + offsets.valueAt(1, (byte) 2);
                                int listHeight = (GameScreen.screenHeight - SpriteBank.getSpriteHeight(231) - 25) - itemSpacing - 15;
                                visibleRows = listHeight / rowHeight;
                                setState((byte) 4, true);
                                return -1;
                            case 2:
                                // The score Vector holds lineCount left-column entries followed by
                                // lineCount right-column entries. Paint mode 5 pairs entry i with
                                // entry i + lineCount. For example, 10 entries give 5 rows, and
                                // row 2 pairs entries 2 and 7.
                                GameHelper.fillScoreList(lines);
                                lineCount = lines.size() >> 1;
                                scrollOffset = 0;
                                cursorIndex = 0;
                                visibleRows = (GameScreen.screenHeight - headerHeight - 25) / GameHelper.getStyledHeight(0);
                                setState((byte) 2, true);
                                break;
                            case 3:
                                setState((byte) 5, true);
                                break;
                            case 4:
                                loadText(30, true);
                                setState((byte) 7, true);
                                break;
                            case 5:
                                setState((byte) 6, true);
                                break;
                            case 6:
                                loadText(31, true);
                                setState((byte) 8, true);
                                break;
                            case 7:
                                loadText(32, true);
                                setState((byte) 9, true);
                                break;
                            case 17:
                                // Re-enters name entry while keeping the characters already typed
                                // up to textLength.
                                clearText();
                                setState((byte) 0, true);
                                break;
                            case 44:
                            case 52:
                                // Flips the label between 44 and 52 in both arrays. The layout is
                                // marked dirty because the new label can have a different width.
                                setHints(!hintsOn());
                                layoutDirty = true;
                        }
                    }
                }
                needsRedraw = true;
                break;
        }
        return result;
    }

    /**
     * Measures the list once per layoutDirty. totalHeight is one row per item of line height + 2,
     * plus 4. highlightWidth is the widest item + 8, capped at the screen width; items wider than
     * maxWidth are measured by their widest wrapped line. For example, 3 items with 14 px lines
     * give 3 × 16 + 4 = 52.
     */
    private static void computeLayout() {
        if (initialized && items != null) {
            if (layoutDirty) {
                totalHeight = 0;
                highlightWidth = 0;
                int rowHeight = 2 + GameHelper.getStyledHeight(0);
                int count = items.length;
                // Items wrap at seven eighths of the screen width, or at the full width while
                // GameScreen.state is 6.
                int maxWidth = GameScreen.screenWidth - (GameScreen.screenWidth >> 3);
                if (GameScreen.state == 6) {
                    maxWidth = GameScreen.screenWidth;
                }
                for (int i = 0; i < count; i++) {
                    totalHeight += rowHeight;
                    int textW;
                    if ((textW = GameHelper.measureStringIndex(items[i], 0)) > maxWidth) {
                        textW = 0;
                        // Reuses the shared lines as scratch, which replaces any text loaded
                        // earlier.
                        lines.removeAllElements();
                        GameHelper.wrapText(lines, GameHelper.getString(items[i]), 0, maxWidth);
                        int lineCount = lines.size();
                        for (int j = 0; j < lineCount; j++) {
                            int w = GameHelper.measureStringWithStyle((String) lines.elementAt(j), 0);
                            if (w > textW) {
                                textW = w;
                            }
                        }
                    }
                    if (highlightWidth < textW) {
                        highlightWidth = textW;
                    }
                }
                totalHeight += 4;
                highlightWidth += 8;
                if (highlightWidth > GameScreen.screenWidth) {
                    highlightWidth = GameScreen.screenWidth;
                }
                layoutDirty = false;
            }
        } else {
            totalHeight = 0;
            highlightWidth = 0;
        }
    }

    /**
     * The track and thumb are drawn only when the rows overflow visibleRows. They sit barWidth px
     * left of rightX, and the optional border spans x to rightX. Thumb height is proportional: a
     * 100 px bar with 5 of 20 rows visible gets a 25 px thumb. Its offset scales scrollOffset by
     * the remaining height.
     */
    private static void drawScrollBar(Graphics g, int totalRows, int firstVisible, int x, int y, int rightX, int barWidth, int height, boolean hasBorder) {
        if (visibleRows < totalRows) {
            int thumbHeight = (height * visibleRows) / totalRows;
            int maxScroll = totalRows - firstVisible;
            int thumbOffset = 0;
            if (maxScroll != 0) {
                thumbOffset = ((height - thumbHeight) * scrollOffset) / maxScroll;
            }
            GameScreen.fillArea(g, rightX - barWidth, y, barWidth, height, 7813123);
            GameScreen.fillArea(g, rightX - barWidth, y + thumbOffset, barWidth, thumbHeight, 15323419);
        }
        if (hasBorder) {
            GameScreen.drawArea(g, x, y, rightX - x, height, 16777215);
        }
    }

    private static void drawBackground(Graphics g) {
        // Centres the tile map on screen. originX or originY is negative when the map is larger
        // than the screen. The screen is cleared to colour 0 only when the map leaves a margin.
        int originX = (GameScreen.screenWidth - tileMap.length * TileSet.tileDataSize) >> 1;
        int originY = (GameScreen.screenHeight - tileMap[0].length * TileSet.tileDataSize) >> 1;
        if (originX > 0 || originY > 0) {
            GameScreen.fillArea(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 0);
        }
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        int posX = originX;
        for (int col = 0; col < tileMap.length; col++) {
            int posY = originY;
            for (int row = 0; row < tileMap[0].length; row++) {
                TileSet.drawTile(g, posX, posY, tileMap[col][row]);
                posY += TileSet.tileDataSize;
            }
            posX += TileSet.tileDataSize;
        }
        // A camera at minus the origin makes the decorations' coordinates line up with the tiles.
        // Each decoration's sprite advances one frame per paint.
        int cameraX = -originX;
        int cameraY = -originY;
        if (decorations != null) {
            for (int i = 0; i < decorations.length; i++) {
                decorations[i].render(g, cameraX, cameraY);
                decorations[i].sprite.advance();
            }
        }
    }

    // Returns the total line count in the upper bits and the number of drawn rows in the low byte.
    public static int drawTextLines(Graphics g, int x, int y, int anchor) {
        // The anchor bits match the MIDP Graphics constants (HCENTER 1, VCENTER 2, LEFT 4, RIGHT
        // 8, TOP 16, BOTTOM 32). Vertical bits shift the whole block, and each line is then drawn
        // TOP-anchored. For example, anchor 3 with 4 rows of 12 px moves y up 24 px. The result
        // packs 20 lines with 8 drawn as 20 << 8 | 8 = 5128; the count of drawn rows fits in the
        // low byte only up to 255.
        int hasScrollInfo = 1;
        int visibleCount = 0;
        if (lines != null) {
            hasScrollInfo = lineCount;
            visibleCount = hasScrollInfo < visibleRows ? hasScrollInfo : visibleRows;
            int endRow = scrollOffset + visibleCount;
            int rowHeight = GameHelper.getStyledHeight(0);
            int flags = 16;
            if ((anchor & 1) == 1) {
                flags = 17;
            }
            if ((anchor & 4) == 4) {
                flags |= 4;
            }
            if ((anchor & 8) == 8) {
                flags |= 8;
            }
            if ((anchor & 32) == 32) {
                y -= rowHeight * visibleCount;
            }
            if ((anchor & 2) == 2) {
                y -= (rowHeight * visibleCount) >> 1;
            }
            // The bound on lines.size() limits reads when scrollOffset has been shifted past the
            // first half, as the second score column does.
            for (int row = scrollOffset; row < endRow && row < lines.size(); row++) {
                GameHelper.drawText(g, (String) lines.elementAt(row), x, y, flags, 0);
                y += rowHeight;
            }
        }
        return (hasScrollInfo << 8) | visibleCount;
    }

    /**
     * Anchor 20 is TOP|LEFT, so each offset places an image's top-left corner relative to the
     * screen centre.
     */
    private static void drawSplash(Graphics g) {
        int centerX = GameScreen.screenWidth >> 1;
        int centerY = GameScreen.screenHeight >> 1;
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if (splashImage != null) {
            short ox = offsets.valueAt(0, (byte) 1);
            short oy = offsets.valueAt(0, (byte) 2);
            g.drawImage(splashImage, centerX + ox, centerY + oy, 20);
        }
        if (titleImage != null) {
            short ox = offsets.valueAt(1, (byte) 1);
            short oy = offsets.valueAt(1, (byte) 2);
            g.drawImage(titleImage, centerX + ox, centerY + oy, 20);
        }
        if (marvImage != null) {
            short ox = offsets.valueAt(2, (byte) 1);
            short oy = offsets.valueAt(2, (byte) 2);
            g.drawImage(marvImage, centerX + ox, centerY + oy, 20);
        }
        if (copyrightImage != null) {
            short ox = offsets.valueAt(3, (byte) 1);
            short oy = offsets.valueAt(3, (byte) 2);
            g.drawImage(copyrightImage, centerX + ox, centerY + oy, 20);
        }
    }

    /**
     * Returns true only when it drew. GameScreen states 11, 3, 6, 0 and 7 draw by mode and add the
     * soft-key labels. State 2 draws only the splash. State 4 draws the loaded text and sets
     * needsRedraw again, so it repaints on every call.
     */
    public static boolean paint(Graphics g) {
        if (initialized && needsRedraw) {
            needsRedraw = false;
            computeLayout();
            if (GameScreen.state == 11 || GameScreen.state == 3 || GameScreen.state == 6 || GameScreen.state == 0 || GameScreen.state == 7) {
                int rowHeight = 2 + GameHelper.getStyledHeight(0);
                switch (mode) {
                    case 1:
                        drawBackground(g);
                        int listHeight = (GameScreen.screenHeight - headerHeight) - 25;
                        // The packed result gives drawScrollBar the total line count and the
                        // number of rows drawn.
                        int packed = drawTextLines(g, TileSet.tileDataSize + 3, headerHeight + 3, 20);
                        int scrollBarWidth = 5;
                        drawScrollBar(g, packed >> 8, packed & 0xff, TileSet.tileDataSize, headerHeight, GameScreen.screenWidth - TileSet.tileDataSize, scrollBarWidth, listHeight, true);
                        break;
                    case 2:
                        drawSplash(g);
                        int inputWidth = 0;
                        int logoHeight = SpriteBank.getSpriteHeight(231);
                        int logoOffsetY = (GameScreen.screenHeight >> 1) + offsets.valueAt(1, (byte) 2);
                        int inputY = logoOffsetY + logoHeight + 15;
                        int scrollBarTop = GameScreen.screenHeight - inputY - 25;
                        int startKey = scrollOffset;
                        // Draws up to visibleRows levels from scrollOffset, never past
                        // unlockedLevel. Each row shows string 19 followed by the 1-based level
                        // number; for example, scrollOffset 2 labels the first row 3. The row at
                        // cursorIndex is highlighted.
                        for (int i = 0; i < visibleRows && i <= Player.unlockedLevel; i++) {
                            if (startKey == cursorIndex) {
                                GameScreen.fillArea(g, 9, inputY - 1, GameScreen.screenWidth - 22, rowHeight, 15777920);
                            }
                            String str = new StringBuffer().append(GameHelper.getString(19)).append(" ").append(startKey + 1).toString();
                            GameHelper.drawText(g, str, 12, inputY, 20, 0);
                            startKey++;
                            inputWidth++;
                            inputY += rowHeight;
                        }
                        drawScrollBar(g, 1 + Player.unlockedLevel, inputWidth, 5, logoHeight + logoOffsetY + 10, GameScreen.screenWidth - 5, 5, scrollBarTop, true);
                        break;
                    case 3:
                        drawBackground(g);
                        int textBoxHeight = GameHelper.getStyledHeight(2);
                        // The box is centred vertically between headerHeight and the 25 px bottom
                        // margin. Prompt 18 sits above it with anchor 33, which is HCENTER|BOTTOM.
                        // The box itself is drawn only if clipTo returns true.
                        int textBoxY = headerHeight + (((GameScreen.screenHeight - headerHeight) - 25) >> 1);
                        int textBoxX = TileSet.tileDataSize << 1;
                        GameHelper.drawStringIndex(g, 18, GameScreen.screenWidth >> 1, textBoxY - textBoxHeight, 33, 0);
                        if (GameScreen.clipTo(g, textBoxX, textBoxY, (GameScreen.screenWidth - (textBoxX << 1)) + 1, textBoxHeight + 4, true)) {
                            g.setColor(15777920);
                            g.fillRoundRect(textBoxX, textBoxY, GameScreen.screenWidth - (textBoxX << 1), textBoxHeight + 3, 2, 2);
                            g.setColor(16711680);
                            g.drawRoundRect(textBoxX, textBoxY, GameScreen.screenWidth - (textBoxX << 1), textBoxHeight + 3, 2, 2);
                        }
                        GameHelper.drawText(g, textBuffer.toString(), textBoxX + 4, textBoxY + 3, 20, 2);
                        break;
                    case 4:
                        drawBackground(g);
                        // Anchor 3 centres the text block on the middle of the text area.
                        drawTextLines(g, GameScreen.screenWidth >> 1, headerHeight + (((GameScreen.screenHeight - headerHeight) - 25) >> 1), 3);
                        break;
                    case 5:
                        drawBackground(g);
                        listHeight = (GameScreen.screenHeight - headerHeight) - 25;
                        packed = drawTextLines(g, TileSet.tileDataSize + 3, headerHeight + 3, 20);
                        // Shifting scrollOffset by lineCount makes the second call read the right
                        // column, drawn TOP|RIGHT with anchor 24. Restoring it keeps scrolling
                        // based on the left column.
                        int savedOffset = scrollOffset;
                        scrollOffset += lineCount;
                        drawTextLines(g, (GameScreen.screenWidth - TileSet.tileDataSize) - 8, headerHeight + 3, 24);
                        scrollOffset = savedOffset;
                        if (lineCount > visibleRows) {
                            drawScrollBar(g, packed >> 8, packed & 0xff, TileSet.tileDataSize, headerHeight, GameScreen.screenWidth - TileSet.tileDataSize, 5, listHeight, true);
                        }
                        break;
                    case 6:
                        if (finalImage != null) {
                            int imageHeight = finalImage.getHeight();
                            // Anchor 17 centres the image at the top. The text and its scroll bar
                            // start 3 px below the image.
                            g.drawImage(finalImage, GameScreen.screenWidth >> 1, 0, 17);
                            GameScreen.fillArea(g, 0, imageHeight, GameScreen.screenWidth, GameScreen.screenHeight - imageHeight, 2428935);
                            listHeight = (GameScreen.screenHeight - imageHeight) - 25;
                            scrollBarWidth = 5;
                            packed = drawTextLines(g, 3, imageHeight + 3, 20);
                            drawScrollBar(g, packed >> 8, packed & 0xff, 1, imageHeight, GameScreen.screenWidth - 1, scrollBarWidth, listHeight, true);
                        }
                        break;
                    case 8:
                        Level.render(g);
                        int centerY = GameScreen.screenHeight >> 1;
                        int boxHeight = (GameScreen.screenHeight << 1) / 5;
                        int boxY;
                        // The box position depends on Player.posY. Near the map bottom it uses the
                        // gap left below the player's sprite bounds. Otherwise, past mid-screen it
                        // is centred in the lower half, and before that in the space below posY.
                        // For example, with a 320 px screen and a 128 px box, the middle case
                        // gives 160 + 16 = 176. With posY 40, the box is at 40 + (320 - 40 - 128)
                        // / 2 = 116.
                        if (Player.posY > Level.mapHeight - centerY) {
                            int bottomGap = Level.mapHeight - (Player.posY - Player.sprite.getBoundsY());
                            boxY = ((GameScreen.screenHeight - bottomGap) - boxHeight) >> 1;
                        } else if (Player.posY > centerY) {
                            boxY = centerY + ((centerY - boxHeight) >> 1);
                        } else {
                            boxY = Player.posY + ((GameScreen.screenHeight - Player.posY - boxHeight) >> 1);
                        }
                        GameScreen.fillArea(g, TileSet.tileDataSize, boxY, GameScreen.screenWidth - (TileSet.tileDataSize << 1), boxHeight, 0);
                        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                        g.setColor(16763183);
                        // Top and left edges get one colour and bottom and right edges another,
                        // each drawn just outside the filled box.
                        g.drawLine(TileSet.tileDataSize, boxY - 1, GameScreen.screenWidth - TileSet.tileDataSize - 1, boxY - 1);
                        g.drawLine(TileSet.tileDataSize - 1, boxY, TileSet.tileDataSize - 1, (boxY + boxHeight) - 1);
                        g.setColor(14583809);
                        g.drawLine(TileSet.tileDataSize, boxY + boxHeight, GameScreen.screenWidth - TileSet.tileDataSize - 1, boxY + boxHeight);
                        g.drawLine(GameScreen.screenWidth - TileSet.tileDataSize, boxY, GameScreen.screenWidth - TileSet.tileDataSize, (boxY + boxHeight) - 1);
                        packed = drawTextLines(g, GameScreen.screenWidth >> 1, boxY + (boxHeight >> 1), 3);
                        // The bar has no border, and is drawn only when the hint text overflows
                        // the box.
                        if (lineCount > visibleRows) {
                            drawScrollBar(g, packed >> 8, packed & 0xff, TileSet.tileDataSize, boxY, GameScreen.screenWidth - TileSet.tileDataSize, 5, boxHeight, false);
                        }
                        break;
                    default:
                        drawSplash(g);
                        if (items != null) {
                            int count = items.length;
                            int padX = GameScreen.screenWidth >> 3;
                            logoHeight = SpriteBank.getSpriteHeight(231);
                            // The list is centred in the space below logo sprite 231, using
                            // totalHeight from computeLayout. Long items are wrapped again on
                            // every paint, and the highlight covers all of their wrapped rows.
                            int startY = logoHeight + ((GameScreen.screenHeight - logoHeight - totalHeight) >> 1);
                            int itemY = startY;
                            int slashRow = 0;
                            for (int i = 0; i < count; i++) {
                                int rowCount = 1;
                                if (GameHelper.measureStringIndex(items[i], 0) > GameScreen.screenWidth - padX) {
                                    lines.removeAllElements();
                                    GameHelper.wrapText(lines, GameHelper.getString(items[i]), 0, GameScreen.screenWidth - padX);
                                    rowCount = slashRow = lines.size();
                                }
                                if (i == selectedIndex) {
                                    GameScreen.fillArea(g, padX - 4, itemY - 1, highlightWidth, rowHeight * rowCount, 15777920);
                                }
                                if (rowCount > 1) {
                                    for (int row = 0; row < slashRow; row++) {
                                        GameHelper.drawText(g, (String) lines.elementAt(row), padX, itemY, 20, 0);
                                        // The last wrapped row does not advance itemY here,
                                        // because the shared step at the end of the loop adds that
                                        // row.
                                        if (row != slashRow - 1) {
                                            itemY += rowHeight;
                                        }
                                    }
                                } else {
                                    GameHelper.drawStringIndex(g, items[i], padX, itemY, 20, 0);
                                }
                                itemY += rowHeight;
                            }
                        }
                }
                // The left label is anchored TOP|LEFT at x 7 and the right one TOP|RIGHT 7 px from
                // the right edge, both one row above the bottom.
                if (leftAction != -1) {
                    GameHelper.drawStringIndex(g, leftAction, 7, GameScreen.screenHeight - rowHeight, 20, 0);
                }
                if (rightAction != -1) {
                    GameHelper.drawStringIndex(g, rightAction, GameScreen.screenWidth - 7, GameScreen.screenHeight - rowHeight, 24, 0);
                }
            } else if (GameScreen.state == 2) {
                drawSplash(g);
            } else if (GameScreen.state == 4) {
                drawBackground(g);
                drawTextLines(g, GameScreen.screenWidth >> 1, headerHeight + (((GameScreen.screenHeight - headerHeight) - 25) >> 1), 3);
                needsRedraw = true;
            }
            return true;
        }
        return false;
    }
}
