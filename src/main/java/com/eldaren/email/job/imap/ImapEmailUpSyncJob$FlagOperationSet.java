package com.eldaren.email.job.imap;

import com.eldaren.email.imap.ImapClient$SetFlagParams;
import com.eldaren.email.model.Operation$FLagOperation;
import com.eldaren.email.protocol.mail.Flag;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds flag operations for one folder that share one flag and one target value, so the whole set
 * becomes a single SetFlagParams.
 */
class ImapEmailUpSyncJob$FlagOperationSet {
    final ImapEmailUpSyncJob owner;
    final List<Operation$FLagOperation> operations;
    private final String folder;
    private final Flag flag;
    private final boolean value;

    public ImapEmailUpSyncJob$FlagOperationSet(ImapEmailUpSyncJob owner, String folder, Flag flag, boolean value) {
        this.owner = owner;
        operations = new ArrayList<Operation$FLagOperation>();
        this.folder = folder;
        this.flag = flag;
        this.value = value;
    }

    public void add(Operation$FLagOperation operation) {
        operations.add(operation);
    }

    public int size() {
        return operations.size();
    }

    public boolean isEmpty() {
        return operations.size() == 0;
    }

    /**
     * Copies the operations in the range [startIndex, endIndex) into a new set with the same
     * folder, flag and value. Because it is a copy, later adds to this set do not show in the
     * result. A negative start, an end past size, or a start greater than the end throws.
     */
    public ImapEmailUpSyncJob$FlagOperationSet subSet(int startIndex, int endIndex) {
        if (startIndex < 0) {
            throw new IndexOutOfBoundsException((new StringBuilder()).append("startIndex = ").append(startIndex).toString());
        }
        if (endIndex > size()) {
            throw new IndexOutOfBoundsException((new StringBuilder()).append("endIndex = ").append(endIndex).toString());
        }
        if (startIndex > endIndex) {
            throw new IllegalArgumentException((new StringBuilder()).append("startIndex(").append(startIndex).append(") > endIndex(").append(endIndex).append(")").toString());
        } else {
            ImapEmailUpSyncJob$FlagOperationSet operationset = new ImapEmailUpSyncJob$FlagOperationSet(owner, folder, flag, value);
            operationset.operations.addAll(operations.subList(startIndex, endIndex));
            return operationset;
        }
    }

    public ImapClient$SetFlagParams toSetFlagParams() {
        ImapClient$SetFlagParams setflagparams = new ImapClient$SetFlagParams(folder, flag, value);
        Operation$FLagOperation fLagOperation;
        // The add runs in the update clause, after next() has set fLagOperation, so each
        // operation's detail is added exactly once, in list order.
        for (Iterator<Operation$FLagOperation> iterator = operations.iterator(); iterator.hasNext(); setflagparams.getUids().add(fLagOperation.getDetail())) {
            fLagOperation = iterator.next();
        }
        return setflagparams;
    }
}
