/*
 * Each character is cast to a byte, keeping its low 8 bits, and those bits add or subtract 1 in
 * one of four 8-slot groups of sums. The group is chosen by the character's position modulo 4, and
 * the sign of each sum becomes one bit of the result, with slot 0 as the most significant bit.
 * Instances keep scratch arrays between calls, so one instance must not hash on two threads at
 * once; Preprocessor guards its instance with a synchronized method.
 */
package com.eldaren.email.filter.analysis;

/**
 * SimHash of a string, compared by Hamming distance.
 */
class HammingHash {
    /**
     * Public and not final; byteCount and the sums length are taken from it when each instance is
     * created.
     */
    public static int HASH_BITS = 32;
    private int byteCount = HASH_BITS / 8;
    private byte[] bitBuffer = new byte[8];
    private double[] sums = new double[HASH_BITS];

    /**
     * Each pass clears the lowest set bit of the XOR, so the loop counts differing bits. For
     * example, 0b1011 and 0b0001 give diff 0b1010 and distance 2.
     */
    static int hammingDistance(final int source, final int target) {
        int diff = source ^ target;
        int distance = 0;
        while(diff != 0) {
            diff = diff & (diff - 1);
            ++distance;
        }

        return distance;
    }

    public int hash(final String srcStr) {
        for(int i = 0; i < HASH_BITS; i++) {
            sums[i] = 0;
        }

        char[] chars = srcStr.toCharArray();
        for(int i = 0; i < chars.length; i++) {
            // i % byteCount * 8 picks the group, so the character at position 5 adds into slots 8
            // to 15.
            accumulate((byte)chars[i], sums, i % byteCount * 8, 1);
        }

        return collapseSigns();
    }

    private void accumulate(byte srcByte, final double[] ret, final int startIndex,
            final double weight) {
        // Stores the byte's bits from most to least significant, so bitBuffer[0] holds bit 7. Sign
        // extension during the shift does not affect the eight bits read.
        for(int i = 7; i >= 0; i--) {
            bitBuffer[i] = (byte)(srcByte & 1);
            srcByte >>= 1;
        }

        for(int i = 0; i < 8; i++) {
            if(bitBuffer[i] == 1) {
                ret[startIndex + i] += weight;
            } else {
                ret[startIndex + i] -= weight;
            }
        }
    }

    private int collapseSigns() {
        int bits = 0;
        for(int i = 0; i < HASH_BITS; i++) {
            bits = bits << 1;
            // A sum of exactly 0 gives a 0 bit. This covers ties and groups no character reached,
            // as in strings shorter than 4 characters.
            if(sums[i] > 0) {
                bits = bits + 1;
            }
        }
        
        return bits;
    }

}
