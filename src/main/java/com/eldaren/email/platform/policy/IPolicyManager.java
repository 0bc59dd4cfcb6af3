/*
 * Contract to which PolicyUtility forwards its compliance and activity checks.
 */
package com.eldaren.email.platform.policy;

import com.eldaren.email.api.model.IPolicy;

public interface IPolicyManager {
    boolean isCompliant(IPolicy policy);

    boolean isActive();
}
