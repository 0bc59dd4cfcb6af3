/*
 * Builds a new, empty meta object for each model kind and returns it as its interface type. Every
 * create method constructs a fresh instance on each call, so nothing is cached or shared between
 * callers. The repositories in this package cast these interfaces back to concrete classes such as
 * MailboxMeta before storing them, and the objects built here are exactly those classes.
 */
package com.eldaren.email.platform.database;

import com.eldaren.email.model.meta.AccountMeta;
import com.eldaren.email.model.meta.AttachmentMeta;
import com.eldaren.email.model.meta.BodyMeta;
import com.eldaren.email.model.meta.ContactMeta;
import com.eldaren.email.model.meta.HostAuthMeta;
import com.eldaren.email.model.meta.IAccountMeta;
import com.eldaren.email.model.meta.IAttachmentMeta;
import com.eldaren.email.model.meta.IBodyMeta;
import com.eldaren.email.model.meta.IContactMeta;
import com.eldaren.email.model.meta.IHostAuthMeta;
import com.eldaren.email.model.meta.IMailboxMeta;
import com.eldaren.email.model.meta.IMessageMeta;
import com.eldaren.email.model.meta.IOperationMeta;
import com.eldaren.email.model.meta.IPolicyMeta;
import com.eldaren.email.model.meta.ITaskMeta;
import com.eldaren.email.model.meta.MailboxMeta;
import com.eldaren.email.model.meta.MessageMeta;
import com.eldaren.email.model.meta.OperationMeta;
import com.eldaren.email.model.meta.PolicyMeta;
import com.eldaren.email.model.meta.TaskMeta;

/**
 * Holds no state. MetaManager.init receives a MetaProvider as its factory, and if init is never
 * called MetaManager falls back to EmptyMetaProvider instead of this class.
 */
public class DefaultMetaFactory implements MetaProvider {

    @Override
    public IAccountMeta createAccountMeta() {
        return new AccountMeta();
    }

    @Override
    public IHostAuthMeta createHostAuthMeta() {
        return new HostAuthMeta();
    }

    @Override
    public IPolicyMeta createPolicyMeta() {
        return new PolicyMeta();
    }

    @Override
    public IMailboxMeta createMailboxMeta() {
        return new MailboxMeta();
    }

    @Override
    public IMessageMeta createMessageMeta() {
        return new MessageMeta();
    }

    @Override
    public IBodyMeta createBodyMeta() {
        return new BodyMeta();
    }

    @Override
    public IAttachmentMeta createAttachmentMeta() {
        return new AttachmentMeta();
    }

    @Override
    public ITaskMeta createTaskMeta() {
        return new TaskMeta();
    }

    @Override
    public IOperationMeta createOperationMeta() {
        return new OperationMeta();
    }

    @Override
    public IContactMeta createContactMeta() {
        return new ContactMeta();
    }
}
