/*
 * Adapts a pooled IMAP connection to the mail-store interface: createConnection borrows a
 * connection from ImapConnectionPool and wraps it in an ImapConnectionClient (operator), and
 * releaseResources hands it back. The per-mailbox operations call checkOpen, then getFolderStatus
 * on the target mailbox, then delegate a single command to operator. Delete, flag-update and move
 * return one SyncResult2 per uid: SUCCESS, FAIL_RETRY for transient failures, or FAIL_UNDO for
 * protocol errors and messages missing from the source. Moves and appends record the destination's
 * next uid beforehand, so new uids the server does not report can be found afterwards by matching
 * headers.
 */
package com.eldaren.email.imap;

import com.google.common.collect.Lists;
import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.exception.ConfigException;
import com.eldaren.email.exception.FolderException;
import com.eldaren.email.exception.FolderException.FolderError;
import com.eldaren.email.exception.LoginException;
import com.eldaren.email.exception.MailException;
import com.eldaren.email.exception.RemoteException2;
import com.eldaren.email.exception.StorageException;
import com.eldaren.email.d.protocol.SearchFilter;
import com.eldaren.email.imap.ImapModels.ExtendedFolderStatus;
import com.eldaren.email.imap.ImapModels.MessageInfo;
import com.eldaren.email.imap.ImapModels.ResponseData;
import com.eldaren.email.imap.ResultCallback.FlagCallback;
import com.eldaren.email.imap.ResultCallback.LongPairCallback;
import com.eldaren.email.imap.ResultCallback.ListCallback;
import com.eldaren.email.imap.ResultCallback.MessageCallback;
import com.eldaren.email.imap.ResultCallback.PairCallback;
import com.eldaren.email.imap.exception.BadResponseException;
import com.eldaren.email.imap.exception.ImapException;
import com.eldaren.email.imap.exception.ImapProtocolException;
import com.eldaren.email.imap.exception.NoResponseException;
import com.eldaren.email.imap.exception.RetryableException;
import com.eldaren.email.search.term.SearchTerm;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.log.Logger2.LogCategory;
import com.eldaren.email.send.AbstractConnection;
import com.eldaren.email.send.AbstractSession;
import com.eldaren.email.send.AccountConfig;
import com.eldaren.email.send.MessageBody;
import com.eldaren.email.send.MessageSink;
import com.eldaren.email.send.ServerNoResponseException;
import com.eldaren.email.send.dto.MailMessage;
import com.eldaren.email.send.dto.MessageOptions;
import com.eldaren.email.mime.GmailLabel;
import com.eldaren.email.mime.MessageFlag;
import com.eldaren.email.contact.ProgressListener;
import com.eldaren.email.mailutil.MailHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * operator and imapConnection are set together in createConnection and cleared together in
 * releaseResources. Every method that dereferences them, hasCapability included, assumes
 * createConnection has run and releaseResources has not.
 */
public class ImapFolder extends AbstractSession implements ImapMailStore {
	private ImapStore operator;
	private ImapConnection imapConnection;
	
	public ImapFolder(AccountConfig account) {
		this(null, account);
	}
	
	public ImapFolder(String path, AccountConfig account) {
		super(path, account);
	}

	@Override
	protected void releaseResources() {
		// Guarded, so a repeat call or a call before createConnection does nothing. The connection
		// is returned to the pool, not closed, and operator is dropped with it because it wraps
		// that connection.
		if (null != this.imapConnection) {
			ImapConnectionPool.getInstance().returnConnection(this.imapConnection);
			this.imapConnection = null;
			this.operator = null;
		}
	}

	@Override
	protected AbstractConnection createConnection()
			throws LoginException, MailException, StorageException,
			RemoteException2, ConfigException, BadResponseException, NoResponseException, IOException {
		try {
			// If the pool throws here, both fields keep their earlier values and nothing is left
			// half-assigned.
			this.imapConnection = ImapConnectionPool.getInstance().getConnection(account);
			this.operator = new ImapConnectionClient(this.imapConnection);

			int flags = this.imapConnection.getFlags();
			// With an empty name every connection flag is kept; otherwise name must parse as an
			// int and acts as a mask, e.g. flags 0x30 with name "16" gives 0x10. A non-numeric
			// name throws NumberFormatException.
			this.capabilityFlags = TextUtils2.isEmpty(name) ? flags : flags & Integer.valueOf(Integer.parseInt(name));

			return this.imapConnection;
		} catch (SocketTimeoutException e) {
			if (account.hasCapabilities()) {
				throw new ServerNoResponseException(account.getHost(), account.getPort());
			}
			throw e;
		}
	}
	
	@Override
	public Collection searchMessages(String mailboxId, SearchFilter filter) throws ImapException {
		return searchUidsByFilter(mailboxId, filter);
	}
	
	@Override
	public Collection searchMessagesByQuery(String mailboxId, SearchTerm query) throws ImapException {
		return searchUidsByTerm(mailboxId, query);
	}

	/**
	 * Returns a map keyed by the requested uids, or an empty map for an empty request. After the
	 * deleted flag is set, each uid is resolved from the flagged messages the server returns, with
	 * a follow-up existence check as the fallback.
	 */
	@Override
	public Map<String, SyncResult2> deleteMessages(String mailboxId, Collection<String> messageIds) {
		checkOpen();
		if (messageIds.isEmpty()) {
			return Collections.emptyMap();
		}
		Map<String, SyncResult2> results = new HashMap<>();
		List<MessageInfo> messages;
		try {
			operator.getFolderStatus(mailboxId);
			// The label call runs only when the username ends with the tested domain and
			// capability 32 is present, and it is always issued before the deleted flag is set.
			if (account.getUsername().trim().toLowerCase().endsWith(
					"gmail.com") && hasCapability(32)) {
				operator.searchMessagesByLabel(messageIds, Lists.newArrayList(GmailLabel.IMPORTANT,
						GmailLabel.STARRED), false);
			}
			messages = operator.searchMessages(messageIds, MessageFlag.DELETED, true);
			operator.listFolders();
		} catch (ImapProtocolException e) {
			for (String uid : messageIds) {
				results.put(uid, new SyncResult2(SyncResult2.Outcome.FAIL_UNDO, e, null));
			}
			return results;
		} catch (Exception e) {
			Logger2.e(LogCategory.IMAP, e.toString());
			for (String uid : messageIds) {
				results.put(uid, new SyncResult2(SyncResult2.Outcome.FAIL_RETRY, e, null));
			}
			return results;
		}

		// temp holds the uids not yet confirmed. Each returned message carrying the deleted flag
		// and a uid is marked SUCCESS and removed from temp.
		Set<String> temp = new HashSet<>(messageIds);
		int notFoundCount = 0;
		for (MessageInfo message : messages) {
			if (message.hasFlag(MessageFlag.DELETED)) {
				String uid = message.getUid();
				if (TextUtils2.isEmpty(uid)) {
					notFoundCount++;
				} else {
					results.put(uid, new SyncResult2(SyncResult2.Outcome.SUCCESS, null, null));
					temp.remove(uid);
				}
			}
		}

		// 返回的已删除消息都没有 uid 时，全部视为删除成功
		if (notFoundCount == messageIds.size()) {
			// Example: three uids requested and three deleted entries come back with empty uids,
			// so notFoundCount is 3 and all three succeed. With only two such entries, all three
			// stay in temp for the check below.
			for (String uid : messageIds) {
				results.put(uid, new SyncResult2(SyncResult2.Outcome.SUCCESS, null, null));
			}
			return results;
		}

		if (!temp.isEmpty()) {
			if (!account.getUsername().trim().toLowerCase().endsWith("@189.cn")) {
				Collection<String> invalidUidList;
				try {
					// filterUids returns the uids still present in the mailbox. A uid it returns
					// keeps FAIL_RETRY because the message is still there; a uid it omits is
					// treated as deleted.
					invalidUidList = operator.filterUids(temp);
				} catch (Exception e) {
					Logger2.e(LogCategory.IMAP, e.toString());
					for (String uid : temp) {
						results.put(uid, new SyncResult2(SyncResult2.Outcome.FAIL_RETRY, e, null));
					}
					return results;
				}
				for (String uid : temp) {
					if (!invalidUidList.contains(uid)) {
						results.put(uid, new SyncResult2(SyncResult2.Outcome.SUCCESS, null, null));
					} else {
						results.put(uid, new SyncResult2(SyncResult2.Outcome.FAIL_RETRY, null, null));
					}
				}
			} else {
				// For usernames with this suffix no existence check is made, and every unconfirmed
				// uid is reported as SUCCESS.
				for (String messageId : temp) {
					results.put(messageId, new SyncResult2(SyncResult2.Outcome.SUCCESS, null, null));
				}
			}
		}

		return results;
	}

	/**
	 * Applies options.getOptions() to the listed uids. The server's reply is not inspected, so any
	 * call that does not throw marks every uid SUCCESS.
	 */
	@Override
	public Map<String, SyncResult2> updateFlags(FetchBatch options) {
		checkOpen();
		List<String> uids = options.getIds();
		if (uids.isEmpty()) {
			return Collections.emptyMap();
		}
		Map<String, SyncResult2> results = new HashMap<>();
		try {
			operator.getFolderStatus(options.getFolderId());
			operator.searchMessages(uids, options.getOptions(), options.isFull());
		} catch (ImapProtocolException e) {
			for (String uid : uids) {
				results.put(uid, new SyncResult2(SyncResult2.Outcome.FAIL_UNDO, e, null));
			}
			return results;
		} catch (Exception e) {
			Logger2.e(LogCategory.IMAP, e.toString());
			for (String uid : uids) {
				results.put(uid, new SyncResult2(SyncResult2.Outcome.FAIL_RETRY, e, null));
			}
			return results;
		}

		for (String uid : uids) {
			results.put(uid, new SyncResult2(SyncResult2.Outcome.SUCCESS, null, null));
		}
		return results;
	}

	/**
	 * Moves messages from snapshot.getFolderId() to snapshot.getServerId(). Without connection
	 * flag 64 it copies, then deletes the successful copies from the source. With the flag it uses
	 * the single-step command, and uids that are not confirmed are checked for retry or rollback.
	 */
	@Override
	public Map<String, SyncResult2> moveMessages(Snapshot snapshot) {
		checkOpen();
		Set<String> messageIds = snapshot.getIds();
		if (messageIds.isEmpty()) {
			return Collections.emptyMap();
		}
		String sourceMailboxId = snapshot.getFolderId();
		String destinationMailboxId = snapshot.getServerId();
		// DoCopy decides three branches below: which transfer command is used, how leftover uids
		// are judged, and whether source deletion runs at the end.
		boolean DoCopy = !imapConnection.hasFlag(64);
		Map<String, SyncResult2> results = new HashMap<>();

		int originCount;
		try {
			// Taken before any transfer so new uids in the destination can be searched from this
			// value onward; a failure here aborts before anything is copied.
			originCount = getNextUid(destinationMailboxId);
		} catch (Exception e) {
			Logger2.e(LogCategory.IMAP, e.toString());
			if (e instanceof ImapProtocolException) {// 进行回滚
				putResult(results, messageIds, new SyncResult2(SyncResult2.Outcome.FAIL_UNDO, e, null));
			} else {
				putResult(results, messageIds, new SyncResult2(SyncResult2.Outcome.FAIL_RETRY, e, null));
			}
			return results;
		}

		ResponseData response;
		try {
			operator.getFolderStatus(sourceMailboxId);
			if (DoCopy) { // 在源文件夹 copy、标记要删除，故要判断 uid 是否还存在源文件夹中。若不存在要回滚掉
				if (!account.getUsername().trim().toLowerCase().endsWith("@189.cn")) {
					// On the copy path the source is checked first, because copying absent uids
					// cannot succeed. Uids that are absent become FAIL_UNDO and are dropped from
					// messageIds, so the later failure handling covers only the survivors.
					Set<String> existedUids = searchUids(sourceMailboxId, messageIds);
					if (existedUids.isEmpty()) { // 当前源文件夹中没有对应的 ID
						putResult(results, messageIds, new SyncResult2(SyncResult2.Outcome.FAIL_UNDO, null, null));
						return results;
					} else if (existedUids.size() != messageIds.size()) {// 源文件夹中只存在部分消息ID
						for (String uid : messageIds) {
							if (!existedUids.contains(uid)) {
								results.put(uid, new SyncResult2(SyncResult2.Outcome.FAIL_UNDO, null, null));
							}
						}
						messageIds = existedUids; // 只留下在源文件夹存在的消息
					}
				}
				response = operator.fetchMessageParts(messageIds, destinationMailboxId);
			} else {
				response = operator.fetchParts(messageIds, destinationMailboxId);
			}
		} catch (Exception e) {
			Logger2.e(LogCategory.IMAP, e.toString());
			putResult(results, messageIds, new SyncResult2(SyncResult2.Outcome.FAIL_RETRY, e, null));
			return results;
		}
		// getAttributes maps old uid to new uid when the server reported it; those uids succeed
		// with the new id attached.
		putCopiedResults(results, response.getAttributes());

		if (DoCopy) {
			putRetryResults(results, response.getItems());// retry uid
		} else {
			checkMoveRollback(results, response.getItems(), sourceMailboxId);// check move rollback
		}

		List<MailMessage> movedMessages = new ArrayList<>();
		// getExtraItems lists uids that were transferred without a reported new uid; their
		// snapshot entries are matched in the destination from originCount onward.
		for (String messageId : response.getExtraItems()) {
			movedMessages.add(snapshot.getEntry(messageId));
		}
		if (DoCopy) {
			putCopyResults(results, movedMessages, destinationMailboxId, originCount);
		} else {
			putMovedResults(results, movedMessages, sourceMailboxId, destinationMailboxId, originCount);
		}

		if (!DoCopy) return results;
		// 在源文件夹中删除已成功复制的消息
		putSuccessResults(results, sourceMailboxId);
		return results;
	}

	/**
	 * Stores the same SyncResult2 instance under every id.
	 */
	private void putResult(Map<String, SyncResult2> results, Collection<String> messageIds, SyncResult2 result) {
		for (String messageId : messageIds) {
			results.put(messageId, result);
		}
	}

	private void putCopiedResults(Map<String, SyncResult2> results, Map<String, String> messageAttributes) {
		for (Map.Entry<String, String> entry : messageAttributes.entrySet()) {
			results.put(entry.getKey(), new SyncResult2(SyncResult2.Outcome.SUCCESS, null, entry.getValue()));
		}
	}

	/**
	 * Decides the fate of uids whose move was not confirmed. A uid still in the source gets
	 * FAIL_RETRY, a uid gone from the source gets FAIL_UNDO, and a failed search makes every
	 * listed uid FAIL_RETRY.
	 */
	private void checkMoveRollback(Map<String, SyncResult2> results, List<String> messageIds, String sourceMailboxId) {
		if (!messageIds.isEmpty()) {
			try {
				Set<String> existedUids = searchUids(sourceMailboxId, messageIds);
				for (String uid : messageIds) {
					if (existedUids.contains(uid)) {
						if (Logger2.DEBUG) Logger2.e(LogCategory.IMAP,
								"uid: %s move fail, but message is still in origin mailbox %s, so try to do it again",
								uid, sourceMailboxId);
						results.put(uid, new SyncResult2(SyncResult2.Outcome.FAIL_RETRY, null, null));
					} else {
						if (Logger2.DEBUG) Logger2.e(LogCategory.IMAP,
								"uid: %s move fail, because message is not in origin mailbox %s, so try to rollback the move operation",
								uid, sourceMailboxId);
						results.put(uid, new SyncResult2(SyncResult2.Outcome.FAIL_UNDO, null, null));
					}
				}
			} catch (Exception e) {
				Logger2.e(LogCategory.IMAP, e.toString());
				putResult(results, messageIds, new SyncResult2(SyncResult2.Outcome.FAIL_RETRY, e, null));
			}
		}
	}

	private void putRetryResults(Map<String, SyncResult2> results, List<String> messageIds) {
		putResult(results, messageIds, new SyncResult2(SyncResult2.Outcome.FAIL_RETRY, null, null));
	}

	/**
	 * Unlike the copy path, a message that cannot be matched in the destination is not assumed
	 * moved; it goes through checkMoveRollback against the source.
	 */
	private void putMovedResults(Map<String, SyncResult2> results, List<MailMessage> messages, String sourceMailboxId, String destinationMailboxId, int oldServerUnreadCount) {
		if (!messages.isEmpty()) {
			List<String> retryUids = new ArrayList<>();
			Map<String, MailMessage> oldAndNewServerUidMatchResult = matchServerIds(destinationMailboxId, oldServerUnreadCount, messages);
			for (MailMessage oldMessage : messages) {
				MailMessage newMessage = oldAndNewServerUidMatchResult.get(oldMessage.getMessageId());
				if (newMessage != null) {
					results.put(oldMessage.getMessageId(), new SyncResult2(SyncResult2.Outcome.SUCCESS, null, newMessage.getMessageId()));
				} else {
					retryUids.add(oldMessage.getMessageId());
				}
			}
			checkMoveRollback(results, retryUids, sourceMailboxId);
		}
	}

	/**
	 * Copied messages count as SUCCESS even when no destination match is found, with a null new
	 * id, because the copy itself has already happened.
	 */
	private void putCopyResults(Map<String, SyncResult2> results, List<MailMessage> movedMessages, String destinationMailboxId, int oldServerUnreadCount) {
		if (!movedMessages.isEmpty()) {
			Map<String, MailMessage> oldAndNewServerUidMatchResult = matchServerIds(destinationMailboxId, oldServerUnreadCount, movedMessages);
			for (MailMessage message : movedMessages) {
				MailMessage newMessage = oldAndNewServerUidMatchResult.get(message.getMessageId());
				if (newMessage != null) {
					results.put(message.getMessageId(), new SyncResult2(SyncResult2.Outcome.SUCCESS, null, newMessage.getMessageId()));
				} else {
					results.put(message.getMessageId(), new SyncResult2(SyncResult2.Outcome.SUCCESS, null, null));
				}
			}
		}
	}

	/**
	 * Collects every uid currently marked SUCCESS, including copies with no known new uid, and
	 * deletes them from the source. A delete outcome replaces the entry only when it is not
	 * SUCCESS, so the new-uid value from the copy survives.
	 */
	private void putSuccessResults(Map<String, SyncResult2> results, String sourceMailboxId) {
		Collection<String> temp = new ArrayList<>();
		for (Map.Entry<String, SyncResult2> entryMessages : results.entrySet()) {
			if (entryMessages.getValue().getOutcome() == SyncResult2.Outcome.SUCCESS) {
				temp.add(entryMessages.getKey());
			}
		}
		Map<String, SyncResult2> deleteResults = deleteMessages(sourceMailboxId, temp);
		for (Map.Entry<String, SyncResult2> entry : deleteResults.entrySet()) {
			if (entry.getValue().getOutcome() != SyncResult2.Outcome.SUCCESS) {
				results.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Returns the new uid: the one operator reports, or else one found by scanning from the next
	 * uid recorded before the append, or null when that scan finds no unique match.
	 */
	@Override
	public String appendMessage(String mailboxId, MessageBody message, boolean overwrite, MessageInfo options) throws ImapException {
		checkOpen();
		// With overwrite, the old copy, addressed by message id, is deleted before the append.
		if (overwrite && !TextUtils2.isEmpty(message.getMessageId())) {
			deleteMessages(mailboxId, Collections.singletonList(message.getMessageId()));
		}
		int originAll = getNextUid(mailboxId);
		String uid = operator.appendMessage(mailboxId, message, options);
		if (TextUtils2.isEmpty(uid)) {
			// Fallback when the server reports no uid: the message's getMailboxName value is
			// compared with the MESSAGEID header of each message at or after originAll.
			return findServerIdFromServer(mailboxId, originAll, message.getInfo().getMailboxName());
		}
		return uid;
	}

	@Override
	public void fetchMessages(String path, Collection<String> messageIds, FlagCallback callback) throws ImapException, IOException {
		checkOpen();
		operator.getFolderStatus(path);
		// the envelopes with headers and structure (both passes), as the message loader needs
		operator.fetchLabels(messageIds, callback);
	}
	
	@Override
	public void fetchUidRange(String path, String fromId,
			String toId, LongPairCallback iterator) throws ImapException,
			IOException {
		// fromId and toId are passed through as strings, so the range format is whatever
		// operator.fetchInternalDates accepts.
		checkOpen();
		operator.getFolderStatus(path);
		operator.fetchInternalDates(fromId, toId, iterator);
	}

	@Override
	public void fetchConversationId(final String mailboxId,
			String pattern, ResultCallback<String> callback) throws ImapException, IOException {
		// Without capability 32 the call returns without checking the session or invoking the
		// callback.
		if (hasCapability(32)) {
			checkOpen();
			operator.getFolderStatus(mailboxId);
			operator.fetchThreadId(pattern, callback);
		}
	}

	@Override
	public void fetchGmailMessageIds(String mailboxId, Collection<String> messageIds,
			PairCallback callback) throws ImapException, IOException {
		if (hasCapability(32)) {
			checkOpen();
			operator.getFolderStatus(mailboxId);
			operator.fetchMessageIds(messageIds, callback);
		}
	}

	/**
	 * Shared by the single-uid fetch (fromId equal to toId) and by the post-move and post-append
	 * scans, which pass a start uid with a null toId.
	 */
	public void fetchMessageHeaders(String path, String fromId, String toId,
			List<FetchAttribute> fields, MessageCallback iterator)
			throws ImapException, IOException {
		checkOpen();
		operator.getFolderStatus(path);
		operator.fetchMessageHeaders(fromId, toId, fields, iterator);
	}

	@Override
	public void fetchMessageHeader(String mailboxId, String uid,
			List<FetchAttribute> fields, MessageCallback callback) throws ImapException, IOException {
		fetchMessageHeaders(mailboxId, uid, uid, fields, callback);
	}

	@Override
	public void fetchTimestamps(String mailboxId, Collection<String> messageIds,
			LongPairCallback callback) throws ImapException, IOException {
		checkOpen();
		operator.getFolderStatus(mailboxId);
		operator.fetchInternalDates(messageIds, callback);
	}

	@Override
	public void fetchLabels(String mailboxId, Collection<String> messageIds,
			FlagCallback flagCallback) throws ImapException, IOException {
		checkOpen();
		operator.getFolderStatus(mailboxId);
		operator.fetchLabels(messageIds, flagCallback);
	}

	@Override
	public String fetchPart(String mailboxId, BodyPart request, ProgressListener listener) throws ImapException {
		checkOpen();
		operator.getFolderStatus(mailboxId);
		// The part size is narrowed to int for the call, so sizes above Integer.MAX_VALUE do not
		// survive the cast.
		return operator.sendRawCommand(request.getPartId(), request.getCharset(), request.getEncoding(),
				request.getDisposition(), request.getMimeType(), (int) request.getSize(), listener);
	}

	@Override
	public void fetchMessagePart(String mailboxId, final BodyPart request, final MessageSink sink) throws ImapException {
		checkOpen();
		operator.getFolderStatus(mailboxId);
		// 有偏移量时，把偏移量加到上报的大小和进度上
		MessageSink offsetSink = new MessageSink() {
			@Override
			public void accept(InputStream stream, String mimeType, long size) {
				// Example: getStart() 1000, a non-negative size, and a stream reporting 500 give a
				// total of 1500. A start of -1 leaves the size unchanged.
				long total = request.getStart() > -1L && request.getSize() >= 0L ? size + request.getStart() : size;
				// The mimeType argument from operator is ignored; the request's own mime type is
				// reported.
				sink.accept(stream, request.getMimeType(), total);
			}

			@Override
			public void onProgress(long current, long total) {
				if (request.getStart() > -1L && request.getSize() >= 0L) {
					total += request.getStart();
					current += request.getStart();
				}
				sink.onProgress(current, total);
			}
		};
		operator.updateFolder(request, offsetSink);
	}

	@Override
	public void fetchFlags(String mailboxId, Collection<String> messageIds,
			long timestamp, ListCallback callback) throws ImapException {
		checkOpen();
		operator.getFolderStatus(mailboxId);
		operator.fetchMessagesSince(messageIds, timestamp, callback);
	}

	@Override
	public boolean idle(String mailboxId, int miniEvents, com.eldaren.email.imap.ListCallback callback) throws ImapException {
		checkOpen();
		// Idle needs connection flag 16; without it the call fails with NoResponseException before
		// the mailbox is touched.
		if (!imapConnection.hasFlag(16)) {
			throw new NoResponseException("IMAP idle not supported by " + account.getUsername());
		}
		operator.getFolderStatus(mailboxId);
		return operator.checkFolderAccess(miniEvents, callback);
	}

	@Override
	public List<MessageOptions> listFolders() throws BadResponseException,
			NoResponseException, RetryableException {
		checkOpen();
		return operator.getNamespaces();
	}

	public Set<String> searchUidsByFilter(String name, SearchFilter filter) throws ImapException {
		checkOpen();
		operator.getFolderStatus(name);
		return this.operator.searchUids(filter);
	}

	public Set<String> searchUidsByTerm(String path, SearchTerm term) throws ImapException {
		checkOpen();
		operator.getFolderStatus(path);
		return this.operator.searchUids(term);
	}

	@Override
	public void fetchMime(String name, Collection<String> ids,
			ProgressListener progressListener) throws ImapException,
			IOException {
		checkOpen();
		operator.getFolderStatus(name);
		operator.fetchMessageBodies(ids, progressListener);
	}

	@Override
	public int countMessages(String mailboxId) throws ImapException {
		checkOpen();
		// operator.close() runs before the status call here and in getNextUid and getFolderStatus,
		// so each reads a fresh status.
		operator.close();
		ExtendedFolderStatus status = operator.getFolderStatus(mailboxId);
		return status.exists;
	}

	@Override
	public int getNextUid(String mailboxId) throws ImapException {
		checkOpen();
		operator.close();
		ExtendedFolderStatus status = operator.getFolderStatus(mailboxId);
		// Fallback when the server gives no uidNext: the uid at sequence number exists (the last
		// message) plus one. Example: exists 42 and last uid "980" give 981. An empty mailbox
		// returns the negative uidNext as is.
		if (status.uidNext < 0 && status.exists > 0) {
			String uid = operator.getUidAt(status.exists);
			if (!TextUtils2.isEmpty(uid)) {
				return Integer.valueOf(uid) + 1;
			}
		}
		return status.uidNext;
	}

	@Override
	public Set<String> searchUids(String mailboxId, Collection<String> uidsToFilter) throws ImapException {
		checkOpen();
		operator.getFolderStatus(mailboxId);
		return operator.filterUids(uidsToFilter);
	}

	@Override
	public String getFolderPath(String mailboxId, String mailboxType) throws ImapException {
		String resultPath = null;
		// Without capability 32 this returns null without any server call.
		if (hasCapability(32)) {
			checkOpen();
			operator.getFolderStatus(mailboxId);
			resultPath = operator.getFolderPath(mailboxType);
		}
		return resultPath;
	}

	@Override
	public Set<String> searchSince(String mailboxId, Date since, Date until) throws ImapException {
		checkOpen();
		operator.getFolderStatus(mailboxId);
		return operator.searchUidsByDate(since, until);
	}

	@Override
	public MessageOptions createFolder(String parentPath, String path) throws FolderException, BadResponseException, NoResponseException, RetryableException {
		checkOpen();
		String delimiter = imapConnection.getPathDelimiter();
		if (TextUtils2.isEmpty(delimiter)) {
			if (!TextUtils2.isEmpty(parentPath)) {
				throw new FolderException("disable create subfolder", FolderError.SUBFOLDER_DISABLE, -1);
			}
		} else if (path.contains(delimiter)) {
			throw new FolderException("folder name include hierarchy delimiter", FolderError.INVALID_FOLDER_NAME, -1);
		}

		StringBuilder builder = new StringBuilder();
		if (!TextUtils2.isEmpty(parentPath)) {
			builder.append(parentPath).append(delimiter);
		}
		builder.append(path);
		// Example: parent "INBOX", delimiter "/" and path "Work" give "INBOX/Work"; an empty
		// parent gives just "Work".
		String folderPath = builder.toString();
		if (operator.createFolder(folderPath)) {
			MessageOptions folder = new MessageOptions();
			// Stores the delimiter's character code, for example 47 for "/", or 0 when no
			// delimiter exists.
			folder.setDeliveryPriority(!TextUtils2.isEmpty(delimiter) ? (int) delimiter.charAt(0) : 0);
			folder.setBodyCharset(path);
			folder.setImportance(1);
			folder.setSubjectPrefix(folderPath);
			folder.setThreadKey(parentPath);
			return folder;
		}
		return null;
	}

	@Override
	public String renameFolder(String srcPath, String destParentPath, String destFileName) throws FolderException, BadResponseException, NoResponseException, RetryableException {
		checkOpen();
		String delimiter = imapConnection.getPathDelimiter();
		if (TextUtils2.isEmpty(delimiter)) {
			if (!TextUtils2.isEmpty(destParentPath)) {
				throw new FolderException("disable move to other folders", FolderError.SUBFOLDER_DISABLE, -1);
			}
		} else if (destFileName.contains(delimiter)) {
			throw new FolderException("folder name include hierarchy delimiter", FolderError.INVALID_FOLDER_NAME, -1);
		}


		StringBuilder builder = new StringBuilder();
		if (!TextUtils2.isEmpty(destParentPath)) {
			builder.append(destParentPath).append(delimiter);
		}
		builder.append(destFileName);
		String destPath = builder.toString();
		boolean result = operator.renameFolder(srcPath, destPath);
		return result ? destPath : null;
	}

	@Override
	public boolean deleteFolder(String path) throws BadResponseException,
			NoResponseException, RetryableException {
		checkOpen();
		return operator.deleteFolder(path);
	}

	@Override
	public void enableKeepAlive() {
		// Throws only when the session is already open and the account is not yet marked logged
		// in; otherwise it marks the account logged in.
		if (isOpen() && !account.isLoggedIn()) {
			throw new IllegalStateException("Cannot enable KeepAlive on a open connection");
		}
		account.markLoggedIn();
	}

	public boolean isIdleEnabled() {
		// Reads the masked capabilityFlags from createConnection, not the raw connection flags
		// that idle checks.
		return (this.capabilityFlags & 0x10) != 0;
	}
	
	@Override
	public String findServerIdFromServer(final String mailboxId, int unreadMessageCount, final String serverid) {
		final List<String> returnValue = new ArrayList<>();
		// Values of zero or below are raised to 1, so the scan never starts below the first uid.
		if (unreadMessageCount <= 0) {
			unreadMessageCount = 1;
		}

		try {
			this.flushConnection();
			fetchMessageHeaders(mailboxId, String.valueOf(unreadMessageCount), null, Collections.singletonList(FetchAttribute.MESSAGEID),
					new MessageCallback() {
						@Override
						public void onResult(MailMessage message) {
							if (TextUtils2.contentEquals(MailHelper.stripToAngleBrackets(serverid),
									MailHelper.stripToAngleBrackets(message.getMailboxName()))) {
								returnValue.add(message.getMessageId());
							}
						}
					});
		} catch (Exception e) {
			Logger2.e(LogCategory.IMAP, "findServerIdFromServer: download message id fail." + e.getMessage());
		}
		return 1 == returnValue.size() ? returnValue.get(0) : null;
	}

	/**
	 * Maps each old uid to a destination message fetched from originUnreadCount onward. Lookup is
	 * by stripped message id, falling back to received time, and getImportance breaks ties. An old
	 * uid without a unique match is left out of the map.
	 */
	public Map<String, MailMessage> matchServerIds(String destinationMailboxId, int originUnreadCount, List<MailMessage> oldServerUnreadMessages) {
	    Map<String, MailMessage> oldAndNewServerMapping = new HashMap<>();
		if (oldServerUnreadMessages.size() == 0) { // nothing to do
			return oldAndNewServerMapping;
		}
        List<FetchAttribute> fetchAttributes = new ArrayList<>();
		fetchAttributes.add(FetchAttribute.INTERNALDATE);
		fetchAttributes.add(FetchAttribute.RFC822_SIZE);
		fetchAttributes.add(FetchAttribute.MESSAGEID);

		if (originUnreadCount <= 0) {
			originUnreadCount = 1;
		}
		// Two indexes of the same fetched messages: maps is keyed by stripped message id,
		// oldTimeMaps by received time; each key can hold several messages.
		final Map<String, List<MailMessage>> maps = new HashMap<>();
		final Map<Long, List<MailMessage>> oldTimeMaps = new HashMap<>();
		try {
			fetchMessageHeaders(destinationMailboxId, String.valueOf(originUnreadCount), null, fetchAttributes,
					new MessageCallback() {
						@Override
						public void onResult(MailMessage message) {
							String messageId = MailHelper.stripToAngleBrackets(message.getMailboxName());
							Long receivedTime = message.getReceivedTime();
							List<MailMessage> oldIdMessages = maps.get(messageId);
							if (oldIdMessages == null) {
								oldIdMessages = new ArrayList<>();
								maps.put(messageId, oldIdMessages);
							}
							oldIdMessages.add(message);
							List<MailMessage> oldTimeMessages = oldTimeMaps.get(receivedTime);
							if (oldTimeMessages == null) {
								oldTimeMessages = new ArrayList<>();
								oldTimeMaps.put(receivedTime, oldTimeMessages);
							}
							oldTimeMessages.add(message);
						}
					});
		} catch (Exception e) {
			Logger2.e(LogCategory.IMAP, "findServerIdFromServer: download message field fail." + e.getMessage());
		}
		// If the fetch failed before any callback, both indexes are empty and the result is empty.
		if (!maps.isEmpty() || !oldTimeMaps.isEmpty()) {
			for (MailMessage oldId : oldServerUnreadMessages) {
				String oldServerId = oldId.getMessageId();
				String id = MailHelper.stripToAngleBrackets(oldId.getMailboxName());
				Long oldTime = oldId.getReceivedTime();
				Integer oldImportance = oldId.getImportance();
				List<MailMessage> messages = maps.get(id);
				// No id match: a single message with the same received time is taken as it is;
				// several need exactly one with the same getImportance value.
				if (messages == null) {
					Logger2.d(LogCategory.IMAP, "oldServerId: %s, exist empty messageId", oldServerId);
					List<MailMessage> timeMessages = oldTimeMaps.get(oldTime);
					if (timeMessages == null) {
						Logger2.e(LogCategory.IMAP, "oldServerId: %s, the local time and server time is not the same", oldServerId);
					} else if (timeMessages.size() > 1) {
						int timeMinimtiCount = 0;
						MailMessage timeMinimiti = null;
						for (MailMessage t : timeMessages) {
							Integer newImportance = t.getImportance();
							if (oldImportance.equals(newImportance)) {
								timeMinimtiCount++;
								timeMinimiti = t;
							}
						}
						if (timeMinimtiCount == 1) {
							oldAndNewServerMapping.put(oldServerId, timeMinimiti);
						} else {
							Logger2.e(LogCategory.IMAP, "oldServerId: %s, match size failed", oldServerId);
						}
					} else if (timeMessages.size() == 1) {
						oldAndNewServerMapping.put(oldServerId, timeMessages.get(0));
					}
				} else if (messages.size() > 1) {
					int minimitiCount = 0;
					MailMessage minimiti = null;
					for (MailMessage m : messages) {
						Long newTime = m.getReceivedTime();
						Integer newImportance = m.getImportance();
						if (oldTime.equals(newTime) && oldImportance.equals(newImportance)) {
							minimitiCount++;
							minimiti = m;
						}
					}
					if (minimitiCount == 1) {
						oldAndNewServerMapping.put(oldServerId, minimiti);
					} else {
						Logger2.e(LogCategory.IMAP, "oldServerId: %s, match time and size failed", oldServerId);
					}
				} else {
					oldAndNewServerMapping.put(oldServerId, messages.get(0));
				}
			}
		}
		return oldAndNewServerMapping;
	}

    @Override
	public MailboxState getFolderStatus(String name) throws ImapException {
		checkOpen();
		operator.close();
		ExtendedFolderStatus status = operator.getFolderStatus(name);
		MailboxState state = new MailboxState();
		state.setExists(status.exists);
		state.setHighestModSeq(status.highestModSeq);
		// setUidValidity receives uidNext here, and when that is -1 and messages exist it is
		// replaced by the last message's uid plus one, as in getNextUid.
		state.setUidValidity(status.uidNext);
		state.setRecent(status.recent);
		state.setUnseen(status.unseen);
		if (state.getUidValidity() == -1 && state.getExists() > 0) {
			String uid = operator.getUidAt(state.getExists()); // 读取最后一条
			if (!TextUtils2.isEmpty(uid)) {
				state.setUidValidity(Integer.parseInt(uid) + 1);
			}
		}
		return state;
	}

	@Override
	public boolean hasCapability(int feature) {
		// Queries the live connection's flags, not the masked capabilityFlags.
		return this.imapConnection.hasFlag(feature);
	}

	public void flushConnection() throws IOException, RetryableException {
		this.imapConnection.flush();
	}
}
