/**
 * 16.16 fixed-point arithmetic utility class.
 * <p>
 * Provides conversion and arithmetic operations for fixed-point numbers,
 * where the bits above the lowest 16 represent the integer part and the
 * lower 16 bits represent the fractional part.
 * </p>
 */
public final class FixedMath {
    
    /**
     * Converts an integer to a 16.16 fixed-point representation.
     * Shifts the integer left by 16 bits to create the fixed-point value.
     *
     * @param a The integer value to convert
     * @return The 16.16 fixed-point representation of the input integer
     */
    public static long toFixed(int a) {
        // The cast to long comes before the shift, so integers above 32767 keep their high bits; 3
        // becomes 196608 (3 × 65536).
        return (long) a << 16;
    }

    /**
     * Converts a 16.16 fixed-point number back to an integer.
     * Shifts the fixed-point value right by 16 bits, discarding the fractional part.
     *
     * @param a The 16.16 fixed-point value to convert
     * @return The integer portion of the fixed-point value
     */
    public static int toInt(long a) {
        // The arithmetic shift rounds toward negative infinity: -1.5 (-98304) gives -2, not -1.
        return (int) (a >> 16);
    }

    /**
     * Converts a 16.16 fixed-point number to a short.
     * Shifts the fixed-point value right by 16 bits and casts to short.
     *
     * @param a The 16.16 fixed-point value to convert
     * @return The short value of the integer portion
     */
    public static short toShort(long a) {
        // Only the low 16 bits of the integer part survive, so results outside -32768..32767 wrap.
        return (short) (a >> 16);
    }

    /**
     * Adds two 16.16 fixed-point numbers.
     *
     * @param a The first operand
     * @param b The second operand
     * @return The sum of the two fixed-point numbers
     */
    public static long add(long a, long b) {
        return a + b;
    }
    
    /**
     * Subtracts one 16.16 fixed-point number from another.
     *
     * @param a The first operand
     * @param b The number to subtract
     * @return The difference of the two fixed-point numbers
     */
    public static long subtract(long a, long b) {
        return a - b;
    }
    
    /**
     * Multiplies two 16.16 fixed-point numbers.
     * Performs multiplication and then shifts right by 16 bits to maintain
     * the fixed-point format.
     *
     * @param a The first operand
     * @param b The second operand
     * @return The product of the two fixed-point numbers
     */
    public static long multiply(long a, long b) {
        // The raw product has 32 fractional bits and the shift drops 16 of them: 1.5 × 2.0 is
        // 98304 × 131072 >> 16 = 196608 (3.0).
        return (a * b) >> 16;
    }
    
    /**
     * Divides one 16.16 fixed-point number by another.
     * Shifts the dividend left by 16 bits before division to maintain precision.
     *
     * @param a The dividend
     * @param b The divisor
     * @return The quotient of the division
     */
    public static long divide(long a, long b) {
        // The pre-shift keeps 16 fractional bits in the quotient: 1.0 / 2.0 is (65536 << 16) /
        // 131072 = 32768 (0.5). A zero divisor throws ArithmeticException.
        return (a << 16) / b;
    }

    /**
     * Returns the absolute value of an integer.
     *
     * @param a The input value
     * @return The absolute value of the input
     */
    public static int abs(int a) {
        // Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
        return (a > 0) ? a : -a;
    }
}
