/**
 * Constant tables of frame and animation numbers, shared by classes that implement this interface,
 * such as the game screen.
 */
interface ConfigTable
{
    static final short[] doorLabelFrames =
    {
        117, 112, 113, 114
    };
    static final byte[] flyerAnims =
    {
        20, 21, 50, 51, 11, 22
    };
    static final byte[] walkerAnims =
    {
        17, 18, 52, 53, 11, 19
    };
    static final byte[] dropperAnims =
    {
        23, 24, 55, 25, 26, 11
    };
}
