/*
 * Six hash algorithms, each with an int value and a length that run in opposite directions: SHA512
 * has value 0 and length 5, MD5 has value 5 and length 0.
 */
package com.eldaren.email.sync.model;

public enum HashAlgorithm {
    SHA512(0, 5),
    SHA384(1, 4),
    SHA256(2, 3),
    SHA224(3, 2),
    SHA1(4, 1),
    MD5(5, 0);

    private int value;
    private int length;

    private HashAlgorithm(int value, int length) {
        this.value = value;
        this.length = length;
    }

    public int getLength(){
        return length;
    }

    public int getValue() {
        return value;
    }

    /**
     * Linear scan over values(); any value outside 0 to 5 returns null, so callers must check for
     * null.
     */
    public static HashAlgorithm fromValue(int value) {
        for (HashAlgorithm algorithm : values()) {
            if (algorithm.getValue() == value) {
                return algorithm;
            }
        }

        return null;
    }

}
