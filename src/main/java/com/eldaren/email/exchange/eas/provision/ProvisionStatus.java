/*
 * Maps the three Provision-specific codes; fromCode returns COMMON_STATUS for any other code, e.g.
 * 0 or 4, which AcknowledgePoliciesParser then looks up in CommonCommandStatus.
 */
package com.eldaren.email.exchange.eas.provision;

public enum ProvisionStatus {
    COMMON_STATUS(-1), SUCCESS(1), PROTOCOL_ERROR(2), SERVER_ERROR(3);

    private int code;

    ProvisionStatus(int code){
        this.code = code;
    }

    public static ProvisionStatus fromCode(int code){
        ProvisionStatus[] statuses = values();
        for (ProvisionStatus status : statuses){
            if (code == status.code){
                return status;
            }
        }
        return COMMON_STATUS;
    }
}
