/*
 * Reads pic.ndx into one flat frame table. Frame numbers run across all images in file order, and
 * each frame records its image and its rectangle inside that image. Frames are drawn by clipping
 * to the rectangle and shifting the whole image so the rectangle lands at the target point.
 * loadSprites must run first, because every other method reads sprites.length.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 精灵资源管理器
 *
 * 加载图片和帧索引，通过 FrameInfo[] 查表获取帧信息。
 *
 * <p>每个 FrameInfo 存储一个帧的图片索引、图内偏移和宽高。
 * 绘制帧时按对齐方式计算偏移。
 */
public final class SpriteBank {

    public static Image[] images;
    public static FrameInfo[] sprites;

    /** 加载所有精灵资源 */
    public static void loadSprites() {
        try {
            DataInputStream dis;
            int imgCount = (dis = new DataInputStream(MTMMidlet.appClass.getResourceAsStream("/res/pic.ndx")))
                .readInt();
            int totalFrames = dis.readInt();
            images = new Image[imgCount];
            sprites = new FrameInfo[totalFrames];
            int frameIdx = 0;
            for (int i = 0; i < imgCount; i++) {
                // Only slot 0 gets an image in this method. images[i] for i above 0 is left as
                // allocated.
                if (i == 0) { images[i] = GameHelper.loadImage("/res/p" + i); }
                int frameCount = dis.readInt();
                for (int k = 0; k < frameCount; k++) {
                    // frameIdx is post-incremented, so the following reads use frameIdx - 1 to
                    // reach the new frame.
                    sprites[frameIdx++] = new FrameInfo();
                    sprites[frameIdx - 1].imageIndex = (short) i;
                    sprites[frameIdx - 1].offsetX = dis.readShort();
                    sprites[frameIdx - 1].offsetY = dis.readShort();
                    sprites[frameIdx - 1].width = dis.readShort();
                    sprites[frameIdx - 1].height = dis.readShort();
                }
            }
            dis.close();
        } catch (Exception e) { /* 精灵数据读取失败时忽略 */ }
        // Runs whether or not loading failed, since it sits outside the try.
        System.gc();
    }

    /** 获取精灵帧宽度 */
    public static int getSpriteWidth(int frame) {
        // Out-of-range frames return 0 instead of throwing, but sprites must already be loaded.
        if (frame < 0 || frame >= sprites.length) { return 0; }
        return sprites[frame].width;
    }

    /** 获取精灵帧高度 */
    public static int getSpriteHeight(int frame) {
        if (frame < 0 || frame >= sprites.length) { return 0; }
        return sprites[frame].height;
    }

    /** 绘制带裁剪区域的精灵帧 */
    public static void drawSpriteFrame(Graphics g, int x, int y, int clipW, int clipH, int frame, int align) {
        if (frame < 0 || frame >= sprites.length) { return; }
        // 计算对齐偏移：底对齐、右对齐、水平居中、垂直居中
        if ((align & 0x20) != 0) { y -= sprites[frame].height; }
        if ((align & 8) != 0) { x -= sprites[frame].width; }
        // Example: anchor 3 (centred both ways) with a 20x10 frame at (100,50) starts drawing at
        // (90,45).
        if ((align & 1) != 0) { x -= sprites[frame].width >> 1; }
        if ((align & 2) != 0) { y -= sprites[frame].height >> 1; }
        // 裁剪后绘制，offsetX/offsetY 补偿图集内偏移
        if (GameScreen.clipTo(g, x, y, clipW, clipH, false)) {
            g.drawImage(images[sprites[frame].imageIndex], x - sprites[frame].offsetX, y - sprites[frame].offsetY, 20);
        }
    }

    /** 绘制完整精灵 */
    public static void drawSprite(Graphics g, int x, int y, int frame, int align) {
        if (frame < 0 || frame >= sprites.length) { return; }
        // The clip box is the frame's full size, so the whole frame is shown.
        drawSpriteFrame(g, x, y, sprites[frame].width, sprites[frame].height, frame, align);
    }

    /** 查询 ConfigTable.doorLabelFrames，越界时返回 117 */
    public static int getDoorLabelFrame(int index) {
        if (index < 0 || index >= ConfigTable.doorLabelFrames.length) { return 117; }
        return ConfigTable.doorLabelFrames[index];
    }
}
