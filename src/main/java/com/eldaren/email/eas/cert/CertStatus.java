/*
 * Maps integer status codes to named certificate validation results, with INVALID_STATUS as the
 * fallback for codes no constant carries.
 */
package com.eldaren.email.eas.cert;

public enum CertStatus{
    INVALID_STATUS(-1),
    SUCCESS(1),
    PROTOCOL_ERROR(2),
    INVALID_SIGNATURE(3),
    CERT_NOT_TRUSTED(4),
    FORMAT_ERROR(5),
    DISABLE_SIGNING(6),
    EXPIRED(7),
    OUT_OF_DATE(8),
    INVALID_CERT(9),
    FORMAT_INCORRECT(10),
    IS_CA(11),
    ADDRESS_NOT_MATCH(12),
    CERT_IS_REVOKED_BY_CA(13),
    RETRY(14),
    CERT_IS_REVOKED(15),
    NOT_DETERMINE(16),
    UNKNOWN_ERROR(17)
    ;

    private int code;

    CertStatus(int code){
        this.code = code;
    }

    /**
     * Scans values() in order, so fromCode(7) returns EXPIRED, while an unmatched code such as 0
     * or 99 returns INVALID_STATUS.
     */
    public static CertStatus fromCode(int code){
        for(CertStatus certStatus : CertStatus.values()){
            if(certStatus.code == code){
                return certStatus;
            }
        }
        return INVALID_STATUS;
    }
}
