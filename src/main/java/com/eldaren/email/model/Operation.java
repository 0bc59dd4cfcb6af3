/*
 * Models a queued mail-server operation whose persistent state lives in an IOperationMeta. At
 * construction the meta is wrapped in a dynamic proxy bound to the operation itself, so every
 * getter and setter below goes through that proxy. Subclasses decide what dispatch, retryOrGiveUp
 * and giveUp do: RetryableOperation hands work to the message callback and counts failures in the
 * meta before giving up, while DeleteOperation works through the account instead. Typed accessors
 * read meta fields and substitute defaults for nulls. The mailbox reference is kept alongside the
 * meta's mailbox server id, and setMailbox and syncMailboxServerId bring the two back into line.
 */
package com.eldaren.email.model;

import com.google.gson.Gson;
import com.eldaren.email.convert.MetaConverter;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.log.Logger2.LogCategory;
import com.eldaren.email.model.meta.IEntityMeta;
import com.eldaren.email.model.meta.IOperationMeta;
import com.eldaren.email.send.dto.MailboxInfo2;
import com.eldaren.email.send.dto.TaskFlag;

import java.lang.reflect.Proxy;

import static com.eldaren.email.model.ValueUtils.ZERO_LONG;
import static com.eldaren.email.model.ValueUtils.firstNonNull;
import static com.eldaren.email.codec.TextUtils2.contentEquals;

public abstract class Operation extends Entity2
{
    /**
     * Holds the proxy from wrapMeta rather than the meta handed to the constructor, so writes made
     * through this field pass through MetaInvocationHandler.
     */
    protected final IOperationMeta meta;
    protected final Account2 account;
    /**
     * Not final because setMailbox can repoint it; it may be null, which toString and setMailbox
     * allow for but syncMailboxServerId does not.
     */
    protected Mailbox mailbox;

    @Override
    public IEntityMeta getMeta()
    {
        return getOperationMeta();
    }

    public static class AppendOperation extends RetryableOperation
    {
        private final long uid;

        /**
         * Restore path: delegates with uid 0 and uidNext 1, so the meta's stored uidNext is
         * overwritten with 1 when an append is rebuilt this way.
         */
        AppendOperation(Account2 account, Mailbox mailbox, MailMessage callback, IOperationMeta meta)
        {
            this(account, mailbox, callback, meta, 0L, 1);
        }

        AppendOperation(Account2 account, Mailbox mailbox, MailMessage callback, IOperationMeta meta, long uid, int uidNext)
        {
            super(account, mailbox, callback, meta);
            this.uid = uid;
            this.meta.setUidNext(uidNext);
        }

        public long getUid()
        {
            return uid;
        }

        public int getUidNext()
        {
            // A null stored value reads as 1, matching the constructor default.
            return firstNonNull(meta.getUidNext(), 1);
        }

        public String getCallbackId()
        {
            return String.valueOf(getCallback().getId());
        }

        @Override
        public void retryOrGiveUp()
        {
            try
            {
                // Tighter limit than RetryableOperation: counts 0 and 1 each retry, so the third
                // failed call gives up through the inherited giveUp, which tells the callback.
                if(getFailureCount() < 2)
                {
                    incrementFailureCount();
                    callback.retry(getOperator());
                }
                else
                {
                    giveUp();
                }
            }
            catch (Throwable e1)
            {
                // Any throwable, including one from the callback, is logged and swallowed, so a
                // failing retry never reaches the caller.
                Logger2.error("Operation", e1.toString());
            }
        }
    }

    /**
     * Deletion that never touches a message callback: dispatching and giving up both call
     * account.removeAlias with this operation, and retries only bump the failure counter.
     */
    public static class DeleteOperation extends Operation
    {
        @Override
        public IEntityMeta getMeta()
        {
            return super.getOperationMeta();
        }

        DeleteOperation(Account2 account, Mailbox mailbox, IOperationMeta meta)
        {
            super(account, mailbox, meta);
        }

        @Override
        public void dispatch()
        {
            try
            {
                this.account.removeAlias(this);
            }
            catch (Throwable e1)
            {
                Logger2.error("Operation", e1.toString());
            }
        }

        @Override
        public void retryOrGiveUp()
        {
            try
            {
                // Counts 0 to 4 are bumped with no other action; once the count reaches 5, the
                // next call gives up, which repeats the same removeAlias call as dispatch.
                if(getFailureCount() < 5)
                {
                    incrementFailureCount();
                }
                else
                {
                    giveUp();
                }
            }
            catch (Throwable e1)
            {
                Logger2.error("Operation", e1.toString());
            }
        }

        @Override
        public void giveUp()
        {
            try
            {
                this.account.removeAlias(this);
            }
            catch (Throwable e1)
            {
                Logger2.error("Operation", e1.toString());
            }
        }
    }

    /**
     * Carries the boolean target value for the read, star and reply mark types;
     * OperationFactory.createMark sets it before construction.
     */
    public static class MarkOperation extends RetryableOperation
    {
        public MarkOperation(Account2 account, Mailbox mailbox, MailMessage callback, IOperationMeta meta)
        {
            super(account, mailbox, callback, meta);
        }

        public boolean getMarkValue()
        {
            // A null stored value reads as false.
            return firstNonNull(meta.getMarkValue(), false);
        }
    }

    public static class MoveOperation extends RetryableOperation
    {
        private Mailbox targetMailbox;

        MoveOperation(Account2 account, Mailbox mailbox, Mailbox targetMailbox, MailMessage callback, IOperationMeta meta)
        {
            super(account, mailbox, callback, meta);
            this.targetMailbox = targetMailbox;
            // Requires a non-null target mailbox; its subject becomes the target server id in the
            // proxied meta.
            getOperationMeta().setTargetServerId(targetMailbox.getSubject());
        }

        @Override
        protected void syncMailboxServerId()
        {
            // Extends the base check to the target: each id is rewritten only when it differs from
            // the mailbox's current subject, so an unchanged operation causes no meta writes.
            if(!contentEquals(mailbox.getSubject(), meta.getMailboxServerId()))
            {
                meta.setMailboxServerId(mailbox.getSubject());
            }

            if(!contentEquals(targetMailbox.getSubject(), meta.getTargetServerId()))
            {
                meta.setTargetServerId(targetMailbox.getSubject());
            }
        }

        @Override
        public String toString()
        {
            String s =  super.toString();
            s += " from: " + getMailbox().getDisplayName();
            s += " to: " + getTargetMailbox().getDisplayName();
            // Needs the source mailbox, the target and the callback's current mailbox to be
            // non-null, unlike the base toString, which skips a null source mailbox.
            s += " current:" + callback.getMailbox().getDisplayName();
            return s;
        }

        public String getTargetServerId()
        {
            return meta.getTargetServerId();
        }

        public Mailbox getTargetMailbox()
        {
            return targetMailbox;
        }

        public void setTargetMailbox(Mailbox targetMailbox)
        {
            this.targetMailbox = targetMailbox;
            // A null target is stored, but the meta's target server id keeps its previous value
            // and only a warning is logged.
            if(this.targetMailbox != null)
            {
                meta.setTargetServerId(targetMailbox.getSubject());
            }
            else
            {
                Logger2.warn(LogCategory.ENTITY, "origin mailbox is null, opt: %s");
            }
        }
    }

    /**
     * Keeps two TaskFlag values, the new one and the callback's flag before the change, parsed
     * once from JSON strings in the meta and then cached in fields.
     */
    public static class FollowUpOperation extends RetryableOperation
    {
        private TaskFlag followUp;
        private TaskFlag followUpOrigin;

        public FollowUpOperation(Account2 account, Mailbox mailbox, MailMessage callback, IOperationMeta meta)
        {
            super(account, mailbox, callback, meta);
            followUp = new Gson().fromJson(meta.getFollowUp(), TaskFlag.class);
            followUpOrigin = new Gson().fromJson(meta.getFollowUpOrigin(), TaskFlag.class);
        }

        public TaskFlag getFollowUp()
        {
            return followUp;
        }

        public TaskFlag getFollowUpOrigin()
        {
            return followUpOrigin;
        }

        public void setFollowUp(TaskFlag followUp)
        {
            // The meta's JSON is written first and the cached field second, so a later restore
            // that reparses the meta sees the same value.
            meta.setFollowUp(new Gson().toJson(followUp));
            this.followUp = followUp;
        }

        public void setFollowUpOrigin(TaskFlag followUpOrigin)
        {
            meta.setFollowUpOrigin(new Gson().toJson(followUpOrigin));
            this.followUpOrigin = followUpOrigin;
        }
    }

    protected Operation(Account2 account, Mailbox mailbox, IOperationMeta meta)
    {
        // Requires a non-null meta; the superclass receives true only when the meta carries a
        // non-null id above zero.
        super(meta.getId() != null && meta.getId() > 0);
        this.meta = wrapMeta(meta);
        this.account = account;
        this.mailbox = mailbox;
    }

    private IOperationMeta wrapMeta(IOperationMeta meta)
    {
        // Builds a proxy that implements only IOperationMeta, using the meta's own class loader,
        // with MetaInvocationHandler given the raw meta and this operation.
        return (IOperationMeta) Proxy.newProxyInstance(
                meta.getClass().getClassLoader(),
                new Class[]{IOperationMeta.class},
                new MetaInvocationHandler(meta, this, IOperationMeta.class)
        );
    }

    @Override
    protected boolean needsSave()
    {
        // No save without an account, and none when the account has flag 16 set.
        return account != null && !this.account.hasFlag(16);
    }

    @Override
    protected void prepareMeta()
    {
    }

    /**
     * Package-private in the base and widened to protected in MoveOperation; mailbox must be
     * non-null, and the meta is rewritten only when its server id differs from the mailbox
     * subject.
     */
    void syncMailboxServerId()
    {
        if(!contentEquals(mailbox.getSubject(), meta.getMailboxServerId()))
        {
            meta.setMailboxServerId(mailbox.getSubject());
        }
    }

    @Override
    protected void onSave()
    {
    }

    @Override
    protected void onDelete()
    {
    }

    @Override
    protected void onDestroy()
    {
    }

    public abstract void dispatch();

    public abstract void retryOrGiveUp();

    public abstract void giveUp();

    @Override
    public Long getId2()
    {
        // A meta with a null id reports 0, which executeIfSaved treats as not saved.
        return firstNonNull(meta.getId(), ZERO_LONG);
    }

    @Override
    public void setId2(long id)
    {
        meta.setId(id);
    }

    public IOperationMeta getOperationMeta()
    {
        return meta;
    }

    public long getMessageRowId()
    {
        // -1 when the meta has no message row id.
        return firstNonNull(meta.getMessageRowId(), -1L);
    }

    public String getMessageServerId()
    {
        return meta.getMessageServerId();
    }

    public void setMessageServerId(String messageServerId)
    {
        meta.setMessageServerId(messageServerId);
    }

    public OperationType getOperator()
    {
        // Maps the stored operator code back to an OperationType; the same code drives
        // OperationFactory.restore.
        return OperationType.fromCode(meta.getOperator());
    }

    public Mailbox getMailbox()
    {
        return mailbox;
    }

    public void setMailbox(Mailbox mailbox)
    {
        // Compares by reference, so passing the current instance is a no-op, while a different
        // mailbox, even one with the same subject, rewrites the server id.
        if(this.mailbox != mailbox)
        {
            this.mailbox = mailbox;
            if(this.mailbox != null){
                meta.setMailboxServerId(mailbox.getSubject());
            }
            else
            {
                // The meta keeps its old mailbox server id when the new mailbox is null.
                Logger2.warn(LogCategory.ENTITY, "origin mailbox is null, opt: %s");
            }
        }
    }

    public String getMailboxServerId()
    {
        return meta.getMailboxServerId();
    }

    public long getTimestamp()
    {
        return firstNonNull(meta.getTimestamp(), 0L);
    }

    public int getFailureCount()
    {
        return firstNonNull(meta.getFailureCount(), 0);
    }

    public void incrementFailureCount()
    {
        // Reads with the null-as-0 default, so the first increment on an empty meta stores 1.
        this.meta.setFailureCount(getFailureCount()+1);
    }

    public void executeIfSaved()
    {
        // Despite the name, the only action is destroy, and only for an operation whose id is
        // above zero.
        if(getId2() > 0)
        {
            this.destroy();
        }
    }

    public MailboxInfo2 toSyncRequest()
    {
        return MetaConverter.toOperationModel(meta);
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append(" Operator: ").append(getOperator());
        builder.append("\n");
        builder.append(" message:").append(getMessageServerId());
        if(mailbox != null)
        {
            builder.append("\n");
            builder.append(" OriginMailbox:").append(mailbox.getDisplayName());
        }

        return builder.toString();
    }

    /**
     * Base for operations tied to a message: dispatch calls callback.execute with this operation,
     * and retries and give-ups are relayed to the callback with the operator type.
     */
    public static abstract class RetryableOperation extends Operation
    {
        protected final MailMessage callback;

        @Override
        public IEntityMeta getMeta()
        {
            return super.getOperationMeta();
        }

        protected RetryableOperation(Account2 account, Mailbox mailbox, MailMessage callback, IOperationMeta meta)
        {
            super(account, mailbox, meta);
            this.callback = callback;
        }

        @Override
        protected boolean needsSave()
        {
            // A retryable operation without a callback is never saved, on top of the base account
            // checks.
            return super.needsSave() && callback != null;
        }

        @Override
        public void dispatch()
        {
            try
            {
                this.callback.execute(this);
            }
            catch (Throwable e1)
            {
                Logger2.error("Operation", e1.toString());
            }
        }

        @Override
        public void retryOrGiveUp()
        {
            try
            {
                // Allows five retries: counts 0 through 4 each increment and call callback.retry,
                // and the sixth call, with the count at 5, gives up.
                if(getFailureCount() < 5)
                {
                    incrementFailureCount();
                    callback.retry(getOperator());
                }
                else
                {
                    giveUp();
                }
            }
            catch (Throwable e1)
            {
                Logger2.error("Operation", e1.toString());
            }
        }

        @Override
        public void giveUp()
        {
            try
            {
                callback.giveUp(getOperator());
            }
            catch (Throwable e1)
            {
                Logger2.error("Operation", e1.toString());
            }
        }

        public MailMessage getCallback()
        {
            return callback;
        }
    }
}
