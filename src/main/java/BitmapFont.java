/*
 * Loads glyph tables from a .fdt resource that sits next to each font image, then measures and
 * draws strings by looking each character up in those tables. loadFont must run before drawString
 * or getStringWidth, because both scan only the glyphCount ranges it appended. getLineHeight reads
 * image slot 0, so font 0 must be loaded before any vertical alignment or height query. Each range
 * row holds spacing, first char, last char and font index, then a width/offset pair per character.
 * Characters outside every range are skipped and add no width.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 位图字体渲染器
 *
 * 每个字体由图片文件和 .fdt 描述文件组成，支持字符非连续区间。
 */
public final class BitmapFont {

    /**
     * Static and shared by every instance, one slot per font index, so fontIndex must be 0 to 2.
     */
    private static Image[] glyphImages = new Image[3];
    /**
     * One row per character range. Each loadFont call appends a row for each range its .fdt lists.
     */
    private int[][] glyphs = new int[8][];
    private int glyphCount = 0;

    /**
     * 加载字体图片和字形数据
     * @param fontIndex 字体索引
     * @return 总是返回 true
     */
    public final boolean loadFont(int fontIndex) {
        if (glyphImages[fontIndex] == null) {
            glyphImages[fontIndex] = GameHelper.loadImage("/res/f" + fontIndex);
            if (glyphImages[fontIndex] != null) {
                try {
                    DataInputStream dis;
                    // Header: one spacing byte used by every range of this font, then a byte
                    // giving the range count.
                    byte spacing = (dis = new DataInputStream(MTMMidlet.appClass
                        .getResourceAsStream("/res/f" + fontIndex + ".fdt"))).readByte();
                    byte rangeCount = dis.readByte();

                    for (byte r = 0; r < rangeCount; r++) {
                        int startChar = dis.readInt();
                        byte size = dis.readByte();
                        // Ranges are inclusive: startChar 65 with size 26 gives endChar 90.
                        int endChar = startChar + size - 1;
                        // Four header ints plus two ints per glyph: size 26 gives 56.
                        int dataLen = (size << 1) + 4;
                        glyphs[glyphCount] = new int[dataLen];
                        glyphs[glyphCount][0] = spacing;
                        glyphs[glyphCount][1] = startChar;
                        glyphs[glyphCount][2] = endChar;
                        glyphs[glyphCount][3] = fontIndex;

                        // The file stores offset before width, but the row stores width first:
                        // row[4+2k] is width and row[5+2k] is offset for the k-th glyph.
                        for (int i = 4; i < dataLen; i += 2) {
                            short offset = dis.readShort();
                            short width = dis.readShort();
                            glyphs[glyphCount][i] = width;
                            glyphs[glyphCount][i + 1] = offset;
                        }
                        // Counted only after the row is filled. If a read fails midway, that row
                        // is not counted and later lookups ignore it.
                        glyphCount++;
                    }
                    dis.close();
                } catch (Exception e) { /* 字体数据读取失败时忽略 */ }
            }
        }
        return true;
    }

    /**
     * 使用位图字体绘制字符串
     * @param g 图形上下文
     * @param str 要绘制的文本
     * @param x X 坐标
     * @param y Y 坐标
     * @param align 对齐方式
     */
    public final void drawString(Graphics g, String str, int x, int y, int align) {
        // MIDP anchor bits: 1 and 8 shift x by half or all of the string width. 64, 32 and 2 shift
        // y using font 0's line height.
        if ((align & 1) == 1) { x -= getStringWidth(str) >> 1; }
        if ((align & 8) == 8) { x -= getStringWidth(str); }
        if ((align & 0x40) == 64) { y -= getLineHeight() >> 1; }
        if ((align & 0x20) == 32) { y -= getLineHeight(); }
        if ((align & 2) == 2) { y -= getLineHeight() >> 1; }

        int curX = x;
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            boolean found = true;
            // The loop stops at the first range that contains the character, so earlier rows win
            // when ranges overlap.
            for (int r = 0; found && r < glyphCount; r++) {
                int idx = ch - glyphs[r][1];
                if (idx >= 0 && ch <= glyphs[r][2]) {
                    // For 'C' in a range starting at 'A', idx is 2 and ti is 8, so the width is
                    // row[8] and the offset is row[9].
                    int ti = (idx << 1) + 4;
                    Image img = glyphImages[glyphs[r][3]];
                    int w = glyphs[r][ti++];
                    if (GameScreen.clipTo(g, curX, y, w, img.getHeight(), false)) {
                        // The clip limits drawing to the glyph's box. Shifting the image left by
                        // the offset puts that glyph at curX. 20 is TOP|LEFT.
                        g.drawImage(img, curX - glyphs[r][ti], y, 20);
                    }
                    // The pen advances even when the glyph was clipped out, so the layout matches
                    // getStringWidth.
                    curX += w + glyphs[r][0];
                    found = false;
                }
            }
        }
    }

    /** 获取字体行高 */
    public static int getLineHeight() {
        return glyphImages[0].getHeight();
    }

    /** 获取字符串宽度 */
    public final int getStringWidth(String str) {
        // Spacing is added after every glyph, including the last: widths 5 and 6 with spacing 1
        // give 13.
        if (str == null) { return 0; }
        int w = 0;
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            boolean found = true;
            for (int r = 0; found && r < glyphCount; r++) {
                int idx = ch - glyphs[r][1];
                if (idx >= 0 && ch <= glyphs[r][2]) {
                    w += glyphs[r][(idx << 1) + 4] + glyphs[r][0];
                    found = false;
                }
            }
        }
        return w;
    }
}
