/*
 * Stores the date half of each fetched uid–date pair as the timestamp of the one message given at
 * construction, ignoring the uid half.
 */
package com.eldaren.email.job.imap;

import android.util.Pair;
import com.eldaren.email.imap.CommandCallback;
import com.eldaren.email.model.Message;

class ImapEmailUpSyncJob$2 implements CommandCallback.FetchDateCallback {

	final ImapEmailUpSyncJob job;
	final Message message;

	ImapEmailUpSyncJob$2(ImapEmailUpSyncJob job, Message message) {
		this.job = job;
		this.message = message;
	}

	@Override
	public void onResult(Pair<String, Long> uidDatePair) {
		message.setTimestamp(uidDatePair.second.longValue());
	}

}
