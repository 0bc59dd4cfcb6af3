/*
 * Implements IPolicyManager with fixed answers: every policy, null included, counts as compliant
 * and the manager always reports itself active.
 */
package com.eldaren.email.platform.policy.impl;

import com.eldaren.email.api.model.IPolicy;
import com.eldaren.email.platform.policy.IPolicyManager;

public class DummyPolicyManager implements IPolicyManager {
   @Override
   public boolean isCompliant(IPolicy policy) {
      return true;
   }

   @Override
   public boolean isActive() {
      return true;
   }
}
