/*
 * Reads tiles.dat: a tile count, a data size, then nine bytes per tile into TileInfo objects.
 * Tiles whose Level category is 36 or 40 have their region bytes adjusted. drawTile treats a
 * tile's imageIndex as a SpriteBank frame number, so loadSprites must run before drawing.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * 瓦片数据加载器
 *
 * 加载瓦片（tiles.dat），每个瓦片包含图片索引、类型和六个
 * 索引。类别为 36/40 的瓦片六个索引各加 1。
 *
 * <p>紧凑二进制格式：图片索引(2字节) + 类型(1字节) + 6个索引(6字节) = 9字节/瓦片。
 */
public final class TileSet {

    public static int tileDataSize;
    public static int sampleWidth;
    public static TileInfo[] tiles;

    /** 加载所有瓦片数据 */
    public static void loadTiles() {
        try {
            DataInputStream dis;
            int tileCount = (dis = new DataInputStream(MTMMidlet.appClass.getResourceAsStream("/res/tiles.dat")))
                .readInt();
            tileDataSize = dis.readInt();
            // Integer division: tileDataSize 48 gives 8, and 50 also gives 8.
            sampleWidth = tileDataSize / 6;
            tiles = new TileInfo[tileCount];

            for (int i = 0; i < tileCount; i++) {
                tiles[i] = new TileInfo();
                tiles[i].imageIndex = dis.readShort();
                tiles[i].kind = dis.readByte();
                tiles[i].region[0] = dis.readByte();
                tiles[i].region[1] = dis.readByte();
                tiles[i].region[2] = dis.readByte();
                tiles[i].region[3] = dis.readByte();
                tiles[i].region[4] = dis.readByte();
                tiles[i].region[5] = dis.readByte();

                // 类别为 36 或 40 的瓦片，六个索引各加 1
                int category = Level.tileCategory(tiles[i].imageIndex);
                // Byte increments wrap, so a stored 127 becomes -128.
                if (category == 36 || category == 40) {
                    tiles[i].region[0]++;
                    tiles[i].region[1]++;
                    tiles[i].region[2]++;
                    tiles[i].region[3]++;
                    tiles[i].region[4]++;
                    tiles[i].region[5]++;
                }
            }

            dis.close();
        } catch (Exception e) { /* 瓦片数据读取失败，保留已加载的内容 */ }
        finally {
            // Runs on success and failure alike. After a failure, tiles may hold null entries past
            // the last tile read.
            System.gc();
        }
    }

    /** 在指定坐标绘制瓦片 */
    public static void drawTile(Graphics g, int x, int y, int tile) {
        if (tile < 0 || tile >= tiles.length) { return; }
        // The anchor is 20 (TOP|LEFT), so (x, y) is the frame's top-left corner with no alignment
        // shift.
        SpriteBank.drawSprite(g, x, y, tiles[tile].imageIndex, 20);
    }
}
