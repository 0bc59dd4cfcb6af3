/*
 * Gathers the events that changed locally for one sync pass into created, updated and deleted
 * lists. hasChanges reports whether any list is non-empty. Only updated events get a SyncResult2,
 * keyed by syncId, which later steps fill with exceptions, server ids, removed attendees and state
 * flags.
 */
package com.eldaren.email.eas.calendar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventChanges {
	private List<EventDetails> createdEvents = new ArrayList<EventDetails>();
	private List<EventDetails> updatedEvents = new ArrayList<EventDetails>();
	private List<EventDetails> deletedEvents = new ArrayList<EventDetails>();

	private Map<String, SyncResult2> results = new HashMap<String, SyncResult2>();
	
	public void addCreatedEvent(EventDetails event) {
		createdEvents.add(event);
	}

	public void addUpdatedEvent(EventDetails event) {
		updatedEvents.add(event);
		// One fresh result per updated event. A second update with the same syncId replaces the
		// earlier result, and a null syncId is a valid HashMap key.
		results.put(event.getSyncId(), new SyncResult2());
	}
	
	public void addDeletedEvent(EventDetails event) {
		deletedEvents.add(event);
	}

	public List<EventDetails> getCreatedEvents() {
		return createdEvents;
	}

	public List<EventDetails> getUpdatedEvents() {
		return updatedEvents;
	}

	public List<EventDetails> getDeletedEvents() {
		return deletedEvents;
	}

	public boolean hasChanges() {
		return !createdEvents.isEmpty() || !updatedEvents.isEmpty() || !deletedEvents.isEmpty();
	}
	
	/**
	 * Returns null for created or deleted events and for any syncId never passed to
	 * addUpdatedEvent.
	 */
	public SyncResult2 getResult(String syncId) {
		return results.get(syncId);
	}

	/**
	 * Mutable per-event outcome. All flags start false and all lists start empty, and the setters
	 * for serverIds and removedAttendees replace the whole list.
	 */
	public static class SyncResult2 {
		List<EventExtension> exceptions = new ArrayList<EventExtension>();
		List<String> serverIds = new ArrayList<String>();
		List<EventExtension> dirtyExceptions = new ArrayList<EventExtension>();
		List<String> removedAttendees = new ArrayList<String>();
		boolean complete = false;
		boolean failed = false;
		boolean dirty = false;
		boolean exceptionsDirty = false;
		boolean responseChanged = false;
		
		public List<String> getServerIds() {
			return serverIds;
		}
		
		public void setServerIds(List<String> serverIds) {
			this.serverIds = serverIds;
		}

		public void addException(EventExtension exception) {
			exceptions.add(exception);
		}
		
		public List<EventExtension> getExceptions() {
			return exceptions;
		}

		public boolean isComplete() {
			return complete;
		}
		
		public void setComplete(boolean complete) {
			this.complete = complete;
		}
		
		public void setFailed(boolean failed) {
			this.failed = failed;
		}
		
		public boolean isFailed() {
			return failed;
		}
		
		public void setDirty(boolean dirty) {
			this.dirty = dirty;
		}
		
		public boolean isDirty() {
			return dirty;
		}

		/**
		 * Writes the same field as setDirty, so isDirty reflects whichever of the two was called
		 * last.
		 */
		public void setEventDirty(boolean eventDirty) {
			this.dirty = eventDirty;
		}

		/**
		 * Adds to both lists, so getExceptions also returns the dirty exceptions while
		 * getAttendeeChanges returns only those.
		 */
		public void addDirtyException(EventExtension exception) {
			exceptions.add(exception);
			dirtyExceptions.add(exception);
		}

		/**
		 * The dirty exceptions of the event, whose attendees are told of the change.
		 */
		public List<EventExtension> getAttendeeChanges() {
			return dirtyExceptions;
		}

		public void setExceptionsDirty(boolean exceptionsDirty) {
			this.exceptionsDirty = exceptionsDirty;
		}

		public boolean isExceptionsDirty() {
			return exceptionsDirty;
		}

		public void setRemovedAttendees(List<String> removedAttendees) {
			this.removedAttendees = removedAttendees;
		}

		public List<String> getRemovedAttendees() {
			return removedAttendees;
		}

		public void setResponseChanged(boolean responseChanged) {
			this.responseChanged = responseChanged;
		}

		/**
		 * True when the user's own attendee status changed locally.
		 */
		public boolean isAttendeeChanged() {
			return responseChanged;
		}
	}
}
