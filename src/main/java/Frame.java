/**
 * Animation frame data: contains sprite arrangement information
 * including packed sprite parts, offsets, delay, and bounding box.
 */
final class Frame {

    /** Frame position offset (X), in pixels */
    short offsetX;
    
    /** Frame position offset (Y), in pixels */
    short offsetY;
    
    /** Frame display duration (in ticks) */
    byte delay;
    
    /** Packed sprite parts, each holding four 16-bit fields */
    long[] data;

    /** Child animation flags (bit 1: child one, bit 2: child two) */
    byte flags;
    
    /** Sub-sprite 1 offset X */
    byte childOneX;
    
    /** Sub-sprite 1 offset Y */
    byte childOneY;
    
    /** Sub-sprite 2 offset X */
    byte childTwoX;
    
    /** Sub-sprite 2 offset Y */
    byte childTwoY;

    /** Sprite bounding box width */
    short boundsW;
    
    /** Sprite bounding box height */
    short boundsH;
    
    /**
     * Default constructor, initializes all fields to zero.
     */
    Frame() {
        // The other fields keep Java's zero defaults, and data stays null until the loader
        // allocates it, so painting a bare Frame throws.
        offsetX = (short)0;
        offsetY = (short)0;
        delay = (byte)0;
    }
}
