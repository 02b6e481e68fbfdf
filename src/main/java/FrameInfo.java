/** 精灵帧信息结构体 */
final class FrameInfo {
    /** 图片索引 */
    short imageIndex;
    /** 图内偏移 X */
    short offsetX;
    /** 图内偏移 Y */
    short offsetY;
    /** 宽度 */
    short width;
    /** 高度 */
    short height;
}
