/*
 * Builds operations for a message and mailbox by filling a fresh meta from the MetaManager factory
 * with the account, mailbox, message and operator, or rebuilds them from stored metas. buildMeta
 * writes the shared fields, each create method adds its type-specific field, and the operation
 * constructors then wrap that meta in a proxy. fromMeta and restore return null instead of
 * throwing when an input or a referenced mailbox cannot be found.
 */
package com.eldaren.email.model;

import com.google.gson.Gson;
import com.eldaren.email.model.meta.IOperationMeta;
import com.eldaren.email.platform.database.MetaManager;
import com.eldaren.email.send.dto.TaskFlag;

public class OperationFactory
{
    public static Operation createMarkRead(Mailbox mailbox, MailMessage callback, boolean markValue)
    {
        return createMark(mailbox, callback, OperationType.MARK_READ, markValue);
    }

    public static Operation createMarkStar(Mailbox mailbox, MailMessage callback, boolean markValue)
    {
        return createMark(mailbox, callback, OperationType.MARK_STAR, markValue);
    }

    public static Operation createMarkReply(Mailbox mailbox, MailMessage callback, boolean markValue)
    {
        return createMark(mailbox, callback, OperationType.MARK_REPLY, markValue);
    }

    public static Operation createMove(Mailbox mailbox, MailMessage callback, Mailbox targetMailbox)
    {
        // The target server id is written here on the raw meta and written again by the
        // MoveOperation constructor through the proxy; targetMailbox must be non-null.
        IOperationMeta meta = buildMeta(mailbox, callback, OperationType.MOVE);
        meta.setTargetServerId(targetMailbox.getSubject());
        return new Operation.MoveOperation(callback.getAccount(), mailbox, targetMailbox, callback, meta);
    }

    public static Operation createDelete(Mailbox mailbox, MailMessage callback)
    {
        IOperationMeta meta = buildMeta(mailbox, callback, OperationType.DELETE);
        // No callback is passed, so the resulting operation works only through the account.
        return new Operation.DeleteOperation(callback.getAccount(), mailbox, meta);
    }

    public static Operation createFollowUp(Mailbox mailbox, MailMessage callback, TaskFlag title)
    {
        IOperationMeta meta = buildMeta(mailbox, callback, OperationType.FOLLOWUP);
        // Stores the requested flag and, as the origin, the callback's current flag, both as Gson
        // JSON; FollowUpOperation parses them back on construction.
        meta.setFollowUp(new Gson().toJson(title));
        meta.setFollowUpOrigin(new Gson().toJson(callback.getFollowUpFlag()));
        return new Operation.FollowUpOperation(callback.getAccount(), mailbox, callback, meta);
    }

    public static Operation fromMeta(Account2 account, IOperationMeta meta)
    {
        if(account == null || meta == null)
        {
            return null;
        }

        Mailbox mailbox;
        // POP3 accounts skip the lookup and get a null mailbox; other accounts need a mailbox
        // matching the stored server id, or nothing is built.
        if(!account.isPop3())
        {
            mailbox = account.findMailboxByServerId(meta.getMailboxServerId());
            if(mailbox == null)
            {
                return null;
            }
        }
        else
        {
            mailbox = null;
        }

        // Every meta accepted here becomes a DeleteOperation, whatever operator code it holds.
        return new Operation.DeleteOperation(account, mailbox, meta);
    }

    static Operation createAppend(Mailbox mailbox, MailMessage callback, long uid, int uidNext)
    {
        IOperationMeta meta = buildMeta(mailbox, callback, OperationType.APPEND);
        // uid and uidNext go to the constructor, which writes uidNext into the meta.
        return new Operation.AppendOperation(callback.getAccount(), mailbox, callback, meta, uid, uidNext);
    }

    private static Operation createMark(Mailbox mailbox, MailMessage callback, OperationType opt, boolean markValue)
    {
        IOperationMeta meta = buildMeta(mailbox, callback, opt);
        meta.setMarkValue(markValue);
        return new Operation.MarkOperation(callback.getAccount(), mailbox, callback, meta);
    }

    /**
     * Shared setup with non-null mailbox and callback required: the account comes from the
     * callback rather than the mailbox, the timestamp is the current wall-clock time in
     * milliseconds, and the failure count starts at 0.
     */
    private static IOperationMeta buildMeta(Mailbox mailbox, MailMessage callback, OperationType opt)
    {
        IOperationMeta meta = MetaManager.getFactory().createOperationMeta();
        meta.setAccountRowId(callback.getAccount().getId2());
        meta.setMailboxServerId(mailbox.getSubject());
        meta.setMessageRowId(callback.getId());
        meta.setMessageServerId(callback.getServerId());
        meta.setOperator(opt.getCode());
        meta.setTimestamp(System.currentTimeMillis());
        meta.setFailureCount(0);
        meta.setGmailMessageId(callback.getGmailMessageId());
        return meta;
    }

    static Operation restore(Account2 account, MailMessage callback, IOperationMeta meta)
    {
        if(account == null || callback == null || meta == null)
        {
            return null;
        }
        Mailbox mailbox = account.findMailboxByServerId(meta.getMailboxServerId());
        if(mailbox == null)
        {
            return null;
        }

        Operation result = null;

        // The operator code decides the subclass; DELETE and any code without a case leave result
        // null, as does a move whose target mailbox is no longer found.
        OperationType opt = OperationType.fromCode(meta.getOperator());
        switch (opt)
        {
            case APPEND:
                // The four-argument constructor uses uid 0 and resets the meta's uidNext to 1.
                result = new Operation.AppendOperation(account,mailbox,callback, meta);
                break;
            case MARK_READ:
            case MARK_STAR:
            case MARK_REPLY:
                result = new Operation.MarkOperation(account,mailbox,callback, meta);
                break;
            case MOVE:
                Mailbox target = account.findMailboxByServerId(meta.getTargetServerId());
                if(target != null)
                {
                    result = new Operation.MoveOperation(account,mailbox,target,callback, meta);
                }
                break;
            case FOLLOWUP:
                result = new Operation.FollowUpOperation(account,mailbox,callback,meta);
                break;
        }

        return result;
    }
}
