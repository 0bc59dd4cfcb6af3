/*
 * Apply results the client reports when acknowledging a policy; each carries the string written
 * into the request body.
 */
package com.eldaren.email.exchange.eas.provision;

public enum ApplyPolicyStatus {
    SUCCESS("1"), PARTIAL_SUCCESS("2"), NOT_APPLE("3"), EXTERNALLY_MANAGED("4");
    private String value;

    ApplyPolicyStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
