/*
 * Tracks, for each MailMessage, the AccountJob2 task that last became ready for it, so callers can
 * look the job up or cancel it. onReady records the mapping and onRemoved drops it. onFinished
 * only detaches this listener from the task, and the other callbacks do nothing. The
 * ConcurrentHashMap lets task callbacks and lookups run on different threads.
 */
package com.eldaren.email.worker;

import com.eldaren.email.model.MailMessage;
import com.eldaren.email.sync.AccountJob2;
import com.eldaren.email.task.Task;
import com.eldaren.email.task.TaskListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class ItemListenerCache implements TaskListener{
	/**
	 * One job per message: a later ready job for the same message replaces the earlier one. A null
	 * message key makes put or get throw NullPointerException, as ConcurrentHashMap rejects nulls.
	 */
	private Map<MailMessage, AccountJob2> itemsByModel = new ConcurrentHashMap<MailMessage, AccountJob2>();

	public void clear(){
		itemsByModel.clear();
	}
	@Override
	public void onRetryChanged(Task task, boolean retryOn) {
		
	}

	@Override
	public void onStarted(Task task) {
		
	}

	@Override
	public void onFinished(Task task, Task.TaskResult result) {
		// The map entry stays until onRemoved or clear; finishing only stops further callbacks to
		// this cache.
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
		if(task instanceof AccountJob2){
			AccountJob2 item = (AccountJob2)task;
			itemsByModel.put(item.getMessage(), item);
		}
	}

	@Override
	public void onRemoved(Task task) {
		if(task instanceof AccountJob2){
			AccountJob2 item = (AccountJob2)task;
			itemsByModel.remove(item.getMessage());
		}
	}

	public AccountJob2 getUi(MailMessage model){
		return itemsByModel.get(model);
	}
	
	/**
	 * Returns quietly for a message with no mapped job. Cancelling does not remove the entry; that
	 * waits for onRemoved.
	 */
	public void cancelFor(MailMessage mailMessage) {
		Task task = getUi(mailMessage);
		if(task != null) {
			task.cancel();
		}
	}
	
}
