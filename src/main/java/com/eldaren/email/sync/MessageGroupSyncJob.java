/*
 * Base for account-level jobs that sync groups of messages: execute runs the subclass's
 * fetchMessages and reports true unless it throws. isRunnableNow only narrows the parent's check,
 * so the job runs when the parent allows it and SyncEligibility reports sync as enabled for the
 * account. groupByAccount buckets operations by their mailbox.
 */
package com.eldaren.email.sync;

import com.eldaren.email.exception.BaseMailException;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.Account2;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.model.Operation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class MessageGroupSyncJob extends AccountJob {
   protected MessageGroupSyncJob(Account2 account) {
      super(account);
   }

   @Override
   protected boolean execute() throws BaseMailException, IOException {
      fetchMessages();
      return true;
   }

   @Override
   protected boolean isRunnableNow() {
      boolean runnable = super.isRunnableNow();
      if (!runnable) {
         return runnable;
      }
      return new SyncEligibility(getAccount()).isSyncEnabled();
   }


   protected Map<Mailbox, List<Operation>> groupByAccount(List<Operation> operations) {
      Map<Mailbox, List<Operation>> mappings = new HashMap<>();
      for (Operation operation : operations) {
         Mailbox mailbox = operation.getMailbox();
         // Each mailbox gets one list, created the first time it is seen, and operations keep
         // input order within it; ops for A, B, A give A with op1 and op3, B with op2.
         List<Operation> mappingOperations = mappings.get(mailbox);
         if (mappingOperations == null) {
            mappingOperations = new ArrayList<>();
            mappings.put(mailbox, mappingOperations);
         }
         if (Logger2.LOG_OPTIONS) {
            Logger2.debug(Logger2.LogCategory.LOG, "opt: " + operation.toString());
         }
         mappingOperations.add(operation);
      }
      return mappings;
   }

   protected abstract void fetchMessages() throws BaseMailException, IOException;
}
