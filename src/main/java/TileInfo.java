/** 瓦片信息结构体 */
final class TileInfo {
    /** 图片索引 */
    short imageIndex;
    /** 类型 */
    byte kind;
    /** 六个索引 */
    byte[] region;

    public TileInfo() {
        // Always six entries, one per index byte in tiles.dat.
        this.region = new byte[6];
    }
}
