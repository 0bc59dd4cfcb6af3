/*
 * Runs one ActiveSync mail search and returns the hits to a search callback as message objects.
 * Each hit is matched against cached messages looked up by its sent time, and a new message is
 * created only when no cached one matches. Unless the job was cancelled, messages without a
 * mailbox are added to the job's mailbox, the callback receives the list, and hasMore records
 * whether further result pages exist. runSearch exposes that flag.
 */
package com.eldaren.email.job.eas;

import android.text.TextUtils;
import com.eldaren.email.api.model.IBaseAccount;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.model.factory.ModelFactory;
import com.eldaren.email.api.protocol.SearchParams;
import com.eldaren.email.exchange.eas.JadeEasClient;
import com.eldaren.email.exchange.eas.search.SearchResult;
import com.eldaren.email.job.AbsSearchJob;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.model.Account;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.protocol.CancelException;
import com.eldaren.email.protocol.data.EmailBean;
import com.eldaren.email.protocol.data.MessageData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EasSearchJob extends AbsSearchJob {
	private static final String logTag2 = EasSearchJob.class.getSimpleName();
	private boolean hasMore;
	
	public EasSearchJob(final Account account, final SearchParams requestParams, final IBaseAccount.SearchCallback callback, Mailbox mailbox) {
		super(account, requestParams, callback, mailbox);
	}
	
	@Override
	public boolean shouldRun() {
		return !getAccount().isEnforcing() && getAccount().getProvisionStatus() == 0;
	}

	@Override
	public boolean runSearch() {
		// True only after an uncancelled execute found that the server holds more results than the
		// range returned so far.
		return hasMore;
	}
	
	@Override
	protected boolean execute() throws CancelException, IOException {
		boolean succ = false;
		// Reset first so that a failed or cancelled run reports that there are no more pages.
		this.hasMore = false;
		final JadeEasClient client = (JadeEasClient) this.getClient();
		final SearchResult searchResult = client.search(this.searchParams);
		final List<IMessage> messages = new ArrayList<IMessage>();
		for (final EmailBean searchResultBean : searchResult.getResults()) {
			IMessage targetMessage = null;
			// Candidate cached messages are looked up by the sent time of the search hit.
			final List<IMessage> cachedMessages = this.getAccount().findMessagesByConversation(searchResultBean.getMessage().getSentTime());
			for (final IMessage cachedMessage : cachedMessages) {
				if (this.isSameMessage(cachedMessage, searchResultBean.getMessage())) {
					targetMessage = cachedMessage;
					break;
				}
			}
			if (null == targetMessage) {
				targetMessage = ModelFactory.getInstance().createMessage(searchResultBean);
			}
			messages.add(targetMessage);
		}
		// A cancelled run drops the built list without attaching or reporting it, and returns
		// false.
		if (false == this.isCancelled()) {
			if(this.mailbox != null) {
				for(IMessage m : messages) {
					// Only messages without a mailbox are attached, so cached messages keep the
					// mailbox they already have.
					if(m.getMailbox() == null) {
						this.mailbox.addMessage(m);
					}
				}
			}
			if (null != this.searchCallback) {
				if (LogUtils.DEBUG_SEARCH) {
					LogUtils.info(logTag2, "EAS search results total counts : " + messages.size());
					for (final IMessage message : messages) {
						LogUtils.info(logTag2, "Searched message : " + message.getServerId() + " , " + message.getSubject());
					}
				}
				this.searchCallback.onResults(messages);
			}
			this.hasMore = this.computeHasMore(searchResult);
			succ = true;
		}
		return succ;
	}

	private boolean computeHasMore(final SearchResult searchResult) {
		final int compareValue = searchResult.getTotal();
		// Adding one turns the zero-based range end into a count. Example: a range end of 49 with
		// a total of 120 gives 50 < 120, so there are more pages, while a range end of 119 gives
		// 120 < 120, which is false.
		return searchResult.getRangeEnd() + 1 < compareValue;
	}

	private boolean isSameMessage(final IMessage messageA, final MessageData messageB) {
		// The cached subject is compared with the search data's location, and the cached snippet
		// with its from value; TextUtils.equals treats two nulls as equal.
		return TextUtils.equals(messageA.getSubject(), messageB.getLocation())
				&& TextUtils.equals(messageA.getSnippet(), messageB.getFrom());
	}
}
