import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Sprite animation engine.
 *
 * <p>Manages sprite sheet animation sequences whose frames consist of any
 * number of packed sprite parts, forward/reverse playback, and optional
 * rendering of attached child animations.</p>
 */
public final class SpriteAnim {

    /** All animation frames indexed as [sequenceIndex][frameIndex] */
    private static Frame[][] frames;
    
    /** Static frame info: [width, height] per animation sequence */
    private static short[][] frameInfo;
    
    /** Animation control flags */
    public short flags;
    
    /** Current animation sequence index */
    public short sequence;
    
    /** Current frame index within the sequence */
    public short frameIndex;
    
    /** Internal tick counter for frame timing */
    public short tick;

    /**
     * Constructs an animation with the given sequence index, defaulting to forward playback.
     */
    public SpriteAnim(int seq) {
        // Bit 1 (0x2) clear means forward playback, and bit 0 is not read in this class.
        flags = (short)1;
        sequence = (short)seq;
    }

    /**
     * Resets the animation to the start frame and clears playback flags.
     */
    public final void reset() {
        // 0xFFF3 clears pause (0x4) and end-of-sequence (0x8) but keeps the reverse bit, which the
        // next line reads.
        this.flags = (short)(flags & 0xFFF3);
        if ((flags & 0x2) == 0) {
            this.frameIndex = 0;
        } else {
            this.frameIndex = (short)(frames[this.sequence].length - 1);
        }
        this.tick = 0;
    }

    /**
     * Rewinds to the opposite end of the animation (last frame for forward, first for reverse).
     */
    public final void rewind() {
        if ((this.flags & 0x2) == 0) {
            this.frameIndex = (short)(frames[this.sequence].length - 1);
        } else {
            this.frameIndex = 0;
        }
    }

    /**
     * Jumps to the specified frame index.
     */
    public final void seekFrame(int index) {
        // An index past the end is ignored, and in reverse mode it counts from the last frame:
        // with length 5, index 1 selects frame 3.
        if (index < frames[this.sequence].length) {
            if ((flags & 0x2) != 0) {
                index = frames[sequence].length - 1 - index;
            }
            this.frameIndex = (short)index;
        }
    }

    /**
     * Resumes playback by clearing the pause flag.
     */
    public final void resume() {
        flags &= ~4; // 清除暂停标志
    }

    /**
     * Advances the animation by one tick, handling frame transitions,
     * wrapping at sequence boundaries and setting the end-of-sequence flag.
     */
    public final void advance() {
        // While paused, tick does not advance and the end flag keeps its value.
        if ((flags & 4) != 0) {
            return;
        }
        tick++;
        
        if ((flags & 2) == 0) {
            // 正向
            if (tick >= frames[sequence][frameIndex].delay) {
                tick = 0;
                frameIndex++;
                if (frameIndex >= frames[sequence].length) {
                    frameIndex = 0;
                    // The end flag stays set until the next frame step, so it reads true for every
                    // tick of the first frame after a wrap.
                    flags |= 8;
                    return;
                }
                flags &= ~8;
                return;
            }
        } else {
            if (tick >= frames[sequence][frameIndex].delay) {
                tick = 0;
                frameIndex--;
                if (frameIndex < 0) {
                    frameIndex = (short)(frames[sequence].length - 1);
                    flags |= 8;
                    return;
                }
                flags &= ~8;
                return;
            }
        }
    }

    /**
     * Reads a 16-bit field from the specified sprite part of the current frame.
     * Fields are encoded as: field 0 = bits 63-48, 1 = 47-32, 2 = 31-16, 3 = 15-0.
     *
     * @param layer sprite part index within the frame
     * @param type  field index (0=frameId, 1=offsetX, 2=offsetY, 3=visible)
     */
    public final short valueAt(int layer, byte type) {
        if (layer >= 0 && layer < frames[sequence][frameIndex].data.length) {
            // 从64位数据中提取16位数值
            long data = frames[sequence][frameIndex].data[layer];
            // Type 0 shifts by 48 and type 3 by 0. Masking and then casting restores the sign, so
            // 0xFFFF reads as -1.
            int shift = 16 * (3 - type);
            return (short)((data >> shift) & 0xFFFF);
        }
        return 0;
    }
    
    /**
     * Sets a 16-bit field in the specified sprite part of the given frame.
     * Out-of-range part indices are ignored.
     */
    public final void setValueAt(int frameIndex, int layerIndex, byte type, int value) {
        // The frameIndex parameter shadows the field, so any frame can be written. The frame table
        // is static, so every SpriteAnim on this sequence sees the change.
        if (layerIndex >= 0 && layerIndex < frames[sequence][frameIndex].data.length) {
            // 获取当前数据并修改特定部分
            long data = frames[sequence][frameIndex].data[layerIndex];
            // On repacking, the value is masked to 16 bits, so -1 is stored as 0xFFFF. A type
            // outside 0..3 throws ArrayIndexOutOfBoundsException.
            long[] parts = new long[4];
            parts[0] = (data >> 48) & 0xFFFF; // 第1个16位
            parts[1] = (data >> 32) & 0xFFFF; // 第2个16位
            parts[2] = (data >> 16) & 0xFFFF; // 第3个16位
            parts[3] = data & 0xFFFF;         // 第4个16位
            
            // 修改指定部分
            parts[type] = value;
            
            // 重新组合数据
            frames[sequence][frameIndex].data[layerIndex] = 
                ((parts[0] << 48) & 0xFFFF000000000000L) | 
                ((parts[1] << 32) & 0xFFFF00000000L) | 
                ((parts[2] << 16) & 0xFFFF0000L) | 
                (parts[3] & 0xFFFF);
        }
    }

    /**
     * Renders all visible sprite parts at the given screen offset.
     * Each part is drawn at (x + frame offsetX + offsetX, y + frame offsetY + offsetY).
     */
    public final void paint(Graphics g, int x, int y) {
        Frame framePtr = frames[sequence][frameIndex];
        
        // 绘制每个有效的数据层
        for (int i = 0, count = framePtr.data.length; i < count; i++) {
            long data = frames[sequence][frameIndex].data[i];
            // The loader always stores 1 in this field, so only setValueAt can hide a part.
            short visible = (short)(data & 0xFFFF);
            
            // 只有 visible 非0时才绘制
            if (visible != 0) {
                // 从64位数据中提取各个16位字段
                short offsetX = (short)((data >> 32) & 0xFFFF);
                short offsetY = (short)((data >> 16) & 0xFFFF);
                short frameId = (short)((data >> 48) & 0xFFFF);
                
                SpriteBank.drawSprite(g, x + framePtr.offsetX + offsetX, 
                    y + framePtr.offsetY + offsetY, frameId, 0);
            }
        }
    }

    /**
     * Renders all sprite parts plus optional child animations.
     * Visible parts are drawn first, then child one/two at their
     * respective offsets if the corresponding flags are set.
     */
    public final void paintWithChildren(Graphics g, int x, int y, 
                                       SpriteAnim child1, SpriteAnim child2) {
        Frame framePtr = frames[sequence][frameIndex];
        
        // Child offsets are relative to the frame's own offset and do not include any part offset.
        int baseX = x + framePtr.offsetX;
        int baseY = y + framePtr.offsetY;
        
        // 绘制 visible 非零的数据层
        for (int i = 0, count = framePtr.data.length; i < count; i++) {
            long data = frames[sequence][frameIndex].data[i];
            short visible = (short)(data & 0xFFFF);
            
            // 只有 visible 非0时才绘制
            if (visible != 0) {
                // 从64位数据中提取各个16位字段
                short offsetX = (short)((data >> 32) & 0xFFFF);
                short offsetY = (short)((data >> 16) & 0xFFFF);
                short frameId = (short)((data >> 48) & 0xFFFF);
                
                SpriteBank.drawSprite(g, x + framePtr.offsetX + offsetX, 
                    y + framePtr.offsetY + offsetY, frameId, 0);
            }
        }
        
        // 绘制子帧
        if ((framePtr.flags & 1) != 0 && child1 != null) {
            // Children are drawn after the parts, so they appear on top. Their offsets are signed
            // bytes in the range -128..127.
            child1.paint(g, baseX + framePtr.childOneX, baseY + framePtr.childOneY);
        }
        
        if ((framePtr.flags & 2) != 0 && child2 != null) {
            child2.paint(g, baseX + framePtr.childTwoX, baseY + framePtr.childTwoY);
        }
    }

    /**
     * Renders child animations first, then all sprite parts.
     * In this order, child sprites appear behind the parent parts.
     */
    public final void paintChildrenFirst(Graphics g, int x, int y, 
                                        SpriteAnim child1, SpriteAnim child2) {
        Frame framePtr = frames[sequence][frameIndex];
        
        int baseX = x + framePtr.offsetX;
        int baseY = y + framePtr.offsetY;
        
        // 先绘制子帧
        if ((framePtr.flags & 1) != 0 && child1 != null) {
            child1.paint(g, baseX + framePtr.childOneX, baseY + framePtr.childOneY);
        }
        
        if ((framePtr.flags & 2) != 0 && child2 != null) {
            child2.paint(g, baseX + framePtr.childTwoX, baseY + framePtr.childTwoY);
        }
        
        // 再绘制 visible 非零的数据层
        for (int i = 0, count = framePtr.data.length; i < count; i++) {
            long data = frames[sequence][frameIndex].data[i];
            short visible = (short)(data & 0xFFFF);
            
            // 只有 visible 非0时才绘制
            if (visible != 0) {
                // 从64位数据中提取各个16位字段
                short offsetX = (short)((data >> 32) & 0xFFFF);
                short offsetY = (short)((data >> 16) & 0xFFFF);
                short frameId = (short)((data >> 48) & 0xFFFF);
                
                SpriteBank.drawSprite(g, x + framePtr.offsetX + offsetX, 
                    y + framePtr.offsetY + offsetY, frameId, 0);
            }
        }
    }

    /**
     * Returns the sprite width for the current animation sequence.
     */
    public final int getWidth() {
        // This is the per-sequence size from the file header, which differs from the per-frame
        // bounds returned by getBoundsX.
        return frameInfo[sequence][0];
    }

    /**
     * Returns the sprite height for the current animation sequence.
     */
    public final int getHeight() {
        return frameInfo[sequence][1];
    }

    /**
     * Returns the X bounds value from the current frame data (boundsW field).
     */
    public final int getBoundsX() {
        Frame framePtr = frames[sequence][frameIndex];
        return framePtr.boundsW;
    }

    /**
     * Returns the Y bounds value from the current frame data (boundsH field).
     */
    public final int getBoundsY() {
        Frame framePtr = frames[sequence][frameIndex];
        return framePtr.boundsH;
    }

    /**
     * Loads animation frame data from a resource file.
     * Parses sequences, frames, sprite parts, and optional child animation offsets.
     * Errors during loading are silently caught to prevent game crashes.
     */
    public static void load(String filename) {
        DataInputStream dis = null;
        try {
            // Any exception, including a missing resource, is swallowed. A failure after the
            // frames array is created leaves unread sequences null.
            dis = new DataInputStream(MTMMidlet.appClass.getResourceAsStream(filename));
            // The file starts with an int sequence count. Each sequence header is a short frame
            // count, 4 skipped bytes, a short width and a short height.
            int sequenceCount = dis.readInt();
            
            frames = new Frame[sequenceCount][];
            
            // 为帧信息数组分配空间
            frameInfo = new short[sequenceCount][2];
            
            for (int i = 0; i < sequenceCount; i++) {
                // A count of zero or less leaves frames[i] null, and any use of that sequence then
                // throws.
                int seqFrames = dis.readShort();
                dis.skipBytes(4);
                
                // 读取帧信息并存储
                frameInfo[i][0] = dis.readShort(); // 帧宽度
                frameInfo[i][1] = dis.readShort(); // 帧高度
                
                if (seqFrames > 0) {
                    frames[i] = new Frame[seqFrames];
                    
                    for (int j = 0; j < seqFrames; j++) {
                        frames[i][j] = new Frame();
                        // Per frame: 4 skipped bytes, shorts boundsW and boundsH, bytes part count
                        // and delay, shorts offsetX and offsetY, a flags byte, two bytes per
                        // flagged child, and then 6 bytes per part.
                        dis.skipBytes(4); // 4字节未知数据
                        frames[i][j].boundsW = dis.readShort(); // 2字节
                        frames[i][j].boundsH = dis.readShort(); // 2字节
                        // A negative count throws NegativeArraySizeException, which ends loading
                        // through the catch below.
                        byte spriteCount = dis.readByte(); // 1字节
                        frames[i][j].data = new long[spriteCount];
                        frames[i][j].delay = dis.readByte();
                        frames[i][j].offsetX = dis.readShort();
                        frames[i][j].offsetY = dis.readShort();
                        byte flags = dis.readByte(); // 1字节
                        frames[i][j].flags = flags;
                        
                        if ((flags & 1) != 0) {
                            frames[i][j].childOneX = dis.readByte(); // 1字节
                            frames[i][j].childOneY = dis.readByte(); // 1字节
                        }
                        
                        if ((flags & 2) != 0) {
                            frames[i][j].childTwoX = dis.readByte(); // 1字节
                            frames[i][j].childTwoY = dis.readByte(); // 1字节
                        }
                        
                        for (int k = 0; k < spriteCount; k++) {
                            // 读取三个16位值，第4个值固定为1
                            short frameId = dis.readShort(); // 2字节
                            short partX = dis.readShort();     // 2字节
                            short partY = dis.readShort();     // 2字节
                            short visible = 1;
                            
                            // 组合成一个64位长整型
                            long combinedData = ((long)frameId << 48) & 0xFFFF000000000000L;
                            // Each mask keeps a negative short from sign-extending into the higher
                            // fields. Unmasked, partX -1 would overwrite frameId.
                            combinedData |= ((long)partX << 32) & 0xFFFF00000000L;
                            combinedData |= ((long)partY << 16) & 0xFFFF0000L;
                            combinedData |= visible & 0xFFFF;
                            
                            frames[i][j].data[k] = combinedData;
                        }
                    }
                }
            }
            
            dis.close();
        } catch (Exception e) {
            // 忽略加载错误
        } finally {
            // This runs whether loading succeeded or failed.
            System.gc();
        }
    }
}
