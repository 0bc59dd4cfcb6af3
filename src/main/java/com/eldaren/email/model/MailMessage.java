package com.eldaren.email.model;

import com.eldaren.email.model.meta.IBodyMeta;
import com.eldaren.email.model.meta.IMessageMeta;
import com.eldaren.email.platform.database.MetaManager;
import com.eldaren.email.sync.model.Defaults;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.MessageListenerAdapter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The stored message entity of the program's model: one Message row (IMessageMeta) with its body,
 * attachments and the mailbox and account it belongs to. Like Mailbox, it keeps only a proxy of
 * its meta, so every setter marks the entity dirty for the unit of work.
 */
public abstract class MailMessage extends Entity2<MessageListenerAdapter> implements MessageItem {
    private final IMessageMeta meta;
    private Mailbox mailbox;
    private BodyEntity body;
    protected final List<Attachment> attachments = new ArrayList<Attachment>();

    MailMessage(IMessageMeta meta) {
        // Passes true only for a meta id above zero.
        super(meta.getId() != null && meta.getId() > 0L);
        this.meta = wrapMeta(meta);
    }

    private IMessageMeta wrapMeta(IMessageMeta meta) {
        Class<?>[] interfaces = new Class<?>[] { IMessageMeta.class };
        return (IMessageMeta) Proxy.newProxyInstance(meta.getClass().getClassLoader(), interfaces,
                new MetaInvocationHandler(meta, this, IMessageMeta.class));
    }

    @Override
    public IMessageMeta getMeta() {
        return meta;
    }

    @Override
    public Long getId2() {
        return Defaults.firstNonNull(meta.getId(), Defaults.ZERO_LONG);
    }

    @Override
    public void setId2(long id) {
        meta.setId(id);
    }

    /**
     * Saves only while the mailbox is a stored, non-search mailbox whose own save has begun, the
     * same rule Mailbox applies to its account.
     */
    @Override
    protected boolean needsSave() {
        return mailbox != null && !mailbox.isSearchMailbox() && mailbox.isDirty2();
    }

    @Override
    protected void prepareMeta() {
        if (mailbox != null) {
            meta.setMailboxKey(mailbox.getId2());
            if (mailbox.getAccount() != null) {
                meta.setAccountKey(mailbox.getAccount().getId2());
            }
        }
    }

    @Override
    protected void onSave() {
        // Saving cascades to the body.
        if (body != null) {
            body.prepareSave();
        }
    }

    @Override
    protected void onDelete() {
        // The body row belongs to this message and goes with it.
        if (body != null) {
            body.destroy();
        }
    }

    @Override
    protected void onDestroy() {
        clearListeners();
    }

    public Mailbox getMailbox() {
        return mailbox;
    }

    /**
     * Links the message to its mailbox without touching the stored keys; prepareMeta writes them
     * at save time.
     */
    void attachToMailbox(Mailbox mailbox) {
        this.mailbox = mailbox;
    }

    public void setMailbox(Mailbox mailbox) {
        this.mailbox = mailbox;
        if (mailbox != null) {
            meta.setMailboxKey(mailbox.getId2());
            if (mailbox.getAccount() != null) {
                meta.setAccountKey(mailbox.getAccount().getId2());
            }
        }
    }

    public Account2 getAccount() {
        return mailbox == null ? null : mailbox.getAccount();
    }

    public String getServerId() {
        return meta.getServerId();
    }

    public void setServerId(String serverId) {
        meta.setServerId(serverId);
    }

    public int getFlags() {
        return Defaults.firstNonNull(meta.getFlags(), Integer.valueOf(0)).intValue();
    }

    public boolean hasFlag(int flag) {
        return (getFlags() & flag) == flag;
    }

    public void addFlag(int flag) {
        meta.setFlags(getFlags() | flag);
    }

    public void clearFlag(int flag) {
        meta.setFlags(getFlags() & ~flag);
    }

    public void setFlags(int flags) {
        meta.setFlags(flags);
    }

    /**
     * The local receive time, or the server time when the message has none yet.
     */
    public long getTimestamp() {
        long timestamp = Defaults.firstNonNull(meta.getTimeStamp(), Long.valueOf(0L)).longValue();
        return timestamp <= 0 ? Defaults.firstNonNull(meta.getServerTimeStamp(), Long.valueOf(0L)).longValue() : timestamp;
    }

    public void setTimestamp(long when) {
        meta.setTimeStamp(when);
    }

    public boolean isRead() {
        return Defaults.firstNonNull(meta.getFlagRead(), Boolean.FALSE).booleanValue();
    }

    public String getSubject() {
        return Defaults.firstNonNull(meta.getSubject(), "");
    }

    public void setSubject(String subject) {
        meta.setSubject(subject);
    }

    public String getMessageId() {
        return meta.getMessageId();
    }

    public String getGmailMessageId() {
        return meta.getGmailMessageId();
    }

    public int getFlagLoaded() {
        return Defaults.firstNonNull(meta.getFlagLoaded(), Integer.valueOf(0)).intValue();
    }

    /**
     * Loads the stored body on first use; a message that was never saved, or has no body row yet,
     * gives null.
     */
    public BodyEntity getBodyOrNull() {
        if (body == null && getId2() > 0) {
            List<IBodyMeta> metas = MetaManager.getProvider().getMetaQueryHelper()
                    .findByIds(Collections.singletonList(getId2()));
            if (!metas.isEmpty()) {
                body = BodyEntity.createForAccount(this, metas.get(0));
            }
        }
        return body;
    }

    public boolean hasBody() {
        return body != null;
    }

    public List<Attachment> getAttachments2() {
        return new ArrayList<Attachment>(attachments);
    }
}
