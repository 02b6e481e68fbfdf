interface ConfigTable
{
    static final short[] keyCodes =
    {
        117, 112, 113, 114
    };
    static final byte[] tileIds =
    {
        20, 21, 50, 51, 11, 22
    };
    static final byte[] spriteIds =
    {
        17, 18, 52, 53, 11, 19
    };
    static final byte[] soundIds =
    {
        23, 24, 55, 25, 26, 11
    };
}
