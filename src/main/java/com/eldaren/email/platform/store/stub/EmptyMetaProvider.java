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

/**
 * Provider with no data. Every getter returns null, so callers must handle a missing meta object
 * for each type.
 */
public class EmptyMetaProvider implements MetaProvider {
	@Override
	public IAccountMeta getAccount() {
		return null;
	}

	@Override
	public IHostAuthMeta getHostAuth() {
		return null;
	}

	@Override
	public IPolicyMeta getPolicy() {
		return null;
	}

	@Override
	public IMailboxMeta getMailbox() {
		return null;
	}

	@Override
	public IMessageMeta getMessage() {
		return null;
	}

	@Override
	public IBodyMeta getBody() {
		return null;
	}

	@Override
	public IAttachmentMeta getAttachment() {
		return null;
	}

	@Override
	public ITaskMeta getTask() {
		return null;
	}

	@Override
	public IOperationMeta getOperation() {
		return null;
	}

	@Override
	public IContactMeta getContact() {
		return null;
	}
}
