/*
 * Bit-mask helpers in which the bit argument may hold several bits.
 */
package com.tortalia.core.util;

public class BitUtil {
	public static int toggleIn(int bitset, int bit){
		// Clears the mask only when all of its bits are set, otherwise sets all of them: 0b0101
		// with 0b0100 gives 0b0001, and 0b0100 with 0b0110 gives 0b0110.
		return (bitset & bit) == bit ? (bitset ^ bit) : (bitset | bit);
	}

    public static boolean containsIn(int bitset, int bit){
        // A zero mask always counts as contained.
        return (bitset & bit) == bit;
    }
}
