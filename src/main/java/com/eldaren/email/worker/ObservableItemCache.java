/*
 * Tracks the EasTasksUpSyncJob that last became ready for each mailbox, so getItem can find it.
 * onReady records the job under getMailbox() and onRemoved drops it. onFinished only detaches this
 * listener, and the other callbacks, including the Observer update, do nothing. clear empties the
 * map and also detaches every Observer registered on this cache.
 */
package com.eldaren.email.worker;

import com.eldaren.email.model.Mailbox;
import com.eldaren.email.sync.MailboxJob2;
import com.eldaren.email.sync.eas.EasTasksUpSyncJob;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.task.Task;
import com.eldaren.email.task.TaskListener;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

class ObservableItemCache extends Observable implements TaskListener, Observer{
	/**
	 * Keyed by the value of getMailbox(); a null mailbox makes the ConcurrentHashMap put or remove
	 * throw NullPointerException.
	 */
	private Map<Message2, MailboxJob2> itemsByFolder = new ConcurrentHashMap<Message2, MailboxJob2>();

	public void clear(){
		itemsByFolder.clear();
		deleteObservers();
	}
	
	@Override
	public void onRetryChanged(Task task, boolean retryOn) {
		
	}

	@Override
	public void onStarted(Task task) {
		
	}

	@Override
	public void onFinished(Task task, Task.TaskResult result) {
		// The entry stays until onRemoved or clear; this only stops further callbacks from the
		// task.
		task.removeListener(this);
	}

	@Override
	public void onAdded(Task task) {
		
	}

	@Override
	public void onProgress(Task task, long progress, long total) {
		
	}

	@Override
	public void onReady(Task task) {
		if(task instanceof EasTasksUpSyncJob){
			// The cast needs EasTasksUpSyncJob to be a MailboxJob2 subtype, or it throws
			// ClassCastException.
			MailboxJob2 item = (MailboxJob2)task;
			itemsByFolder.put(item.getMailbox(), item);
		}
	}

	@Override
	public void onRemoved(Task task) {
		if(task instanceof EasTasksUpSyncJob){
			Mailbox folder = ((MailboxJob2)task).getMailbox();
			itemsByFolder.remove(folder);
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		
	}

	MailboxJob2 getItem(Mailbox folder){
		// Null when no ready upsync job is recorded for the folder.
		return itemsByFolder.get(folder);
	}
}
