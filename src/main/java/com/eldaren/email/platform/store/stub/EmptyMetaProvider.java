/*
 * Meta factory whose every create method returns null instead of an object, so no account, host
 * auth, policy, mailbox, message, body, attachment, task, operation or contact meta is ever
 * produced here.
 */
package com.eldaren.email.platform.store.stub;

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
import com.eldaren.email.platform.database.MetaProvider;

public class EmptyMetaProvider implements MetaProvider {
	/**
	 * Each caller gets null back and must check it before dereferencing the result.
	 */
	@Override
	public IAccountMeta createAccountMeta() {
		return null;
	}

	@Override
	public IHostAuthMeta createHostAuthMeta() {
		return null;
	}

	@Override
	public IPolicyMeta createPolicyMeta() {
		return null;
	}

	@Override
	public IMailboxMeta createMailboxMeta() {
		return null;
	}

	@Override
	public IMessageMeta createMessageMeta() {
		return null;
	}

	@Override
	public IBodyMeta createBodyMeta() {
		return null;
	}

	@Override
	public IAttachmentMeta createAttachmentMeta() {
		return null;
	}

	@Override
	public ITaskMeta createTaskMeta() {
		return null;
	}

	@Override
	public IOperationMeta createOperationMeta() {
		return null;
	}

	@Override
	public IContactMeta createContactMeta() {
		return null;
	}
}
