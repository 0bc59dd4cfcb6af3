package com.eldaren.email.model;

import com.eldaren.email.model.meta.IEntityMeta;
import com.eldaren.email.model.meta.IMessageMeta;
import com.eldaren.email.sync.model.Defaults;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.MessageListenerAdapter;

import java.lang.reflect.Proxy;

/**
 * The stored message entity of the program's model: one Message row (IMessageMeta) with its body,
 * attachments and the mailbox and account it belongs to. Like Mailbox, it keeps only a proxy of
 * its meta, so every setter marks the entity dirty for the unit of work.
 */
public abstract class MailMessage extends Entity2<MessageListenerAdapter> implements MessageItem {
    private final IMessageMeta meta;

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
        return Defaults.firstNonNull(meta.getId(), Defaults.DEFAULT_ID);
    }

    @Override
    public void setId2(long id) {
        meta.setId(id);
    }
}
