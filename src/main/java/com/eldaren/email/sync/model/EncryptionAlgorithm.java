/*
 * Lists encryption algorithms, each with a stored code and a strength rank; fromCode maps a code
 * back and returns null when nothing matches.
 */
package com.eldaren.email.sync.model;

public enum EncryptionAlgorithm {
    /**
     * Codes run 0 to 7 in declared order and strength 7 to 0, so AES256 ranks highest and
     * fromCode(3) returns AES128.
     */
    AES256(0, 7),
    TRIPLE_DES(1, 6),
    AES192(2, 5),
    AES128(3, 4),
    RC2_128(4, 3),
    RC2_64(5, 2),
    DES(6, 1),
    RC2_40(7, 0);

    private int strength;
    private int code;

    private EncryptionAlgorithm(int code, int strength){
        this.code = code;
        this.strength = strength;
    }

    public int getStrength() {
        return strength;
    }

    public int getCode(){
        return code;
    }

    public static EncryptionAlgorithm fromCode(int code){
        EncryptionAlgorithm[] values;
        for(int length=(values=values()).length, i=0; i< length; i++){
            EncryptionAlgorithm algorithm;
            if((algorithm=values[i]).getCode() == code){
                return algorithm;
            }
        }
        return null;
    }
}
