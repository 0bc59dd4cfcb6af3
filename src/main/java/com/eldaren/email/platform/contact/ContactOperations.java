/*
 * Builds one batch of contacts-provider operations that copies server contacts and groups into
 * local raw contact, data and group rows; the helper then passes the whole list to applyBatch.
 * Each public method appends its own operations through addOperation, which also advances
 * operationCount so that insertContact can store the position of its raw contact insert in
 * rawContactIndex. mergeData runs after each contact insert or update and appends that contact's
 * data-row inserts, updates and deletes. For a new contact these refer back to the stored
 * position, so the raw contact operation must come before its data rows.
 */
package com.eldaren.email.platform.contact;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentValues;
import android.content.Entity;
import android.content.Entity.NamedContentValues;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.eldaren.email.api.model.contact.GoogleContactsEntry;
import com.eldaren.email.api.model.contact.GoogleContactsEntry.SystemGroupType;
import com.eldaren.email.api.model.contact.GoogleContactsFeed;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.platform.contacts.RowComparator;
import com.eldaren.email.platform.contacts.SortedMergeIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Being an ArrayList lets the batch be passed straight to applyBatch; add is overridden so plain
 * add calls also advance operationCount.
 */
public class ContactOperations extends ArrayList<ContentProviderOperation>{
	/**
	 * Number of operations appended through add or addOperation, which is also the index the next
	 * appended operation will take in this list.
	 */
	private int operationCount = 0;
	/**
	 * Batch index of the latest raw contact insert, used by newDataInsert as the back reference
	 * for a contact that has no provider id yet. It starts at 0 and has meaning only after
	 * insertContact has run.
	 */
	private int rawContactIndex = operationCount;
	final GoogleContactHelper helper;
	
	public ContactOperations(GoogleContactHelper helper){
		this.helper = helper;
	}
	
	/**
	 * Routing through addOperation keeps operationCount in step with the operations added this
	 * way.
	 */
	@Override
	public boolean add(ContentProviderOperation operation){
		return addOperation(operation);
	}
	
	public boolean addOperation(ContentProviderOperation operation){
		super.add(operation);
		operationCount++;
		return true;
	}
	
	/**
	 * Appends a raw contact insert and then the entry's data rows; a null entry appends nothing.
	 * The source id comes from getGivenName passed through extractIdFromUrl, and the edit link
	 * href, etag and getAdditionalName go into SYNC1, SYNC2 and SYNC3.
	 */
	public void insertContact(GoogleContactsEntry contact){
		if(contact == null)
			return; 
		
		if(LogUtils.DEBUG){
			LogUtils.logDebug(GoogleContactHelper.TAG, "Inserting contact, contact source id = " + contact.getGivenName());
		}
		ContentProviderOperation.Builder builder = ContentProviderOperation
		.newInsert(helper.withSyncAdapter(RawContacts.CONTENT_URI))
		.withValue(RawContacts.ACCOUNT_TYPE, "cn.eldaren.himail")
		.withValue(RawContacts.ACCOUNT_NAME, helper.accountName)
		.withValue(RawContacts.SOURCE_ID, helper.handler.extractIdFromUrl(contact.getGivenName()));
	
		GoogleContactsFeed.Link editLink = contact.getEditLink();
		if(editLink != null){
			builder.withValue(RawContacts.SYNC1, editLink.getHref());
		}
		builder.withValue(RawContacts.SYNC2,contact.getEtag());
		builder.withValue(RawContacts.SYNC3, contact.getAdditionalName());
		// Recorded before the add so it holds this insert's own position; for example, with 4
		// operations already queued it becomes 4, and the data inserts from mergeData
		// back-reference index 4 for RAW_CONTACT_ID.
		rawContactIndex = operationCount;
		addOperation(builder.build());
		
		// A null Entity makes mergeData treat this as a new contact, so every server row becomes
		// an insert.
		mergeEntry(contact, null);
	}
	
	/**
	 * Appends an update of the existing raw contact's sync columns and then merges its data rows;
	 * nothing is queued if either argument is null. deleteDirty is true on the upload-result path,
	 * where the same update also writes SOURCE_ID from the server entry and resets DIRTY to 0.
	 */
	public void updateContact(GoogleContactsEntry contact, Entity currentContact, boolean deleteDirty){
		if(currentContact == null || contact == null){
			return;
		}
		if(LogUtils.DEBUG){
			LogUtils.logDebug(GoogleContactHelper.TAG, "Updating contact, contact source id = " + contact.getGivenName());
		}
		// This local id addresses the update here, and mergeData reads it again for inserts into
		// this existing contact.
		long rawContactId = currentContact.getEntityValues().getAsLong(RawContacts._ID);
		ContentProviderOperation.Builder builder = ContentProviderOperation
        .newUpdate(helper.withIdAndSyncAdapter(RawContacts.CONTENT_URI, rawContactId))
        .withValue(RawContacts.SYNC2, contact.getEtag())
        .withValue(RawContacts.SYNC3, contact.getAdditionalName());
		GoogleContactsFeed.Link editLink = contact.getEditLink();
		if(editLink != null){
			builder.withValue(RawContacts.SYNC1, editLink.getHref());
		}
		if(deleteDirty){
			builder.withValue(RawContacts.SOURCE_ID, helper.handler.extractIdFromUrl(contact.getGivenName()))
			.withValue(RawContacts.DIRTY, 0);
		}
		addOperation(builder.build());
		
		mergeEntry(contact, currentContact);
	}
	
	private void mergeEntry(GoogleContactsEntry contact, Entity currentContact){
		mergeData(currentContact, contact);
	}
	
	/**
	 * Finds the local raw contact by source id and queues its deletion, or queues nothing when no
	 * local row matches.
	 */
	public void deleteContact(GoogleContactsEntry contact){
		if(contact == null)
			return;
		//Find the local raw contact with the entry's source id
		Entity localContact = helper.findContactEntity(contact);
		if(localContact != null){
			if(LogUtils.DEBUG){
				LogUtils.logDebug(GoogleContactHelper.TAG, "Deleting contact, contact source id = " 
					+ contact.getGivenName());
			}
			//Delete local raw contact and all data
			long id = getRawContactId(localContact);
			ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(helper.withIdAndSyncAdapter(RawContacts.CONTENT_URI, id));
			// A yield point lets the provider commit between batches of work instead of holding
			// one long transaction.
			builder.withYieldAllowed(true);
			addOperation(builder.build());
		}
	}
	
	/**
	 * Queues a group insert under the fixed account type, with source id, sync columns, TITLE from
	 * getNickname and NOTES from getPhoneticAdditionalName.
	 */
	public void insertGroup(GoogleContactsEntry entry){
		if(entry == null)
			return;
		
		if(LogUtils.DEBUG){
			LogUtils.logDebug(GoogleContactHelper.TAG, "Inserting group, group source id = " + entry.getGivenName());
		}
		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newInsert(helper.withSyncAdapter(ContactsContract.Groups.CONTENT_URI))
				.withValue(ContactsContract.Groups.ACCOUNT_TYPE, "cn.eldaren.himail")
				.withValue(ContactsContract.Groups.ACCOUNT_NAME, helper.accountName)
				.withValue(ContactsContract.Groups.SOURCE_ID, helper.handler.extractIdFromUrl(entry.getGivenName()));
		
		GoogleContactsFeed.Link editLink = entry.getEditLink();
		if(editLink != null){
			builder.withValue(ContactsContract.Groups.SYNC1, editLink.getHref());
		}
		
		builder.withValue(ContactsContract.Groups.SYNC2, entry.getEtag());
		builder.withValue(ContactsContract.Groups.SYNC3, entry.getAdditionalName());
		builder.withValue(ContactsContract.Groups.TITLE, entry.getNickname())
			.withValue(ContactsContract.Groups.NOTES, entry.getPhoneticAdditionalName());
		
		// System groups get SYSTEM_ID and are made read-only. The My_Contacts group also gets
		// AUTO_ADD, and its source id is stored on the helper. commitDownloadResult uses that id
		// to choose which contacts to sync, and it handles groups before contacts so the id is set
		// first.
		if(entry.hasSystemGroup()){
			builder.withValue(ContactsContract.Groups.SYSTEM_ID, entry.getSystemGroup().getSystemId());
			builder.withValue(ContactsContract.Groups.GROUP_IS_READ_ONLY, 1);
			if(entry.getSystemGroup().getSystemGroupType() == SystemGroupType.My_Contacts){
				builder.withValue(ContactsContract.Groups.AUTO_ADD, 1);
				helper.myContactsSourceId = helper.handler.extractIdFromUrl(entry.getGivenName());
			}
		}
		// A group whose title equals this literal is flagged as the favorites group and made
		// read-only; getNickname must not return null here.
		if(entry.getNickname().equals("Starred in Android")){
			builder.withValue(ContactsContract.Groups.FAVORITES, 1);
			builder.withValue(ContactsContract.Groups.GROUP_IS_READ_ONLY, 1);
		}
		builder.withYieldAllowed(true);
		addOperation(builder.build());
	}
	
	/**
	 * Queues an update of an existing local group from the server entry. Unlike insertGroup, it
	 * does not make a system group read-only and does not store the My_Contacts source id on the
	 * helper. With deleteDirty true, the upload-result case, it also writes SOURCE_ID and resets
	 * DIRTY to 0.
	 */
	public void updateGroup(GoogleContactsEntry entry, Entity currentGroup, boolean deleteDirty){
		if(currentGroup == null || entry == null)
			return;
		
		if(LogUtils.DEBUG){
			LogUtils.logDebug(GoogleContactHelper.TAG, "Updating group, group source id = " + entry.getGivenName());
		}
		long groupId = currentGroup.getEntityValues().getAsLong(ContactsContract.Groups._ID);
		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newUpdate(helper.withIdAndSyncAdapter(ContactsContract.Groups.CONTENT_URI, groupId));
		if(deleteDirty){
			builder.withValue(ContactsContract.Groups.SOURCE_ID, helper.handler.extractIdFromUrl(entry.getGivenName()));
			builder.withValue(ContactsContract.Groups.DIRTY, 0);
		}
		GoogleContactsFeed.Link editLink = entry.getEditLink();
		if(editLink != null){
			builder.withValue(ContactsContract.Groups.SYNC1, editLink.getHref());
		}
		builder.withValue(ContactsContract.Groups.SYNC2, entry.getEtag());
		builder.withValue(ContactsContract.Groups.SYNC3, entry.getAdditionalName());
		builder.withValue(ContactsContract.Groups.TITLE, entry.getNickname())
			.withValue(ContactsContract.Groups.NOTES, entry.getPhoneticAdditionalName());
		
		if(entry.hasSystemGroup()){
			builder.withValue(ContactsContract.Groups.SYSTEM_ID, entry.getSystemGroup().getSystemId());
			if(entry.getSystemGroup().getSystemGroupType() == SystemGroupType.My_Contacts){
				builder.withValue(ContactsContract.Groups.AUTO_ADD, 1);
			}
		}
		if(entry.getNickname().equals("Starred in Android")){
			builder.withValue(ContactsContract.Groups.FAVORITES, 1);
			builder.withValue(ContactsContract.Groups.GROUP_IS_READ_ONLY, 1);
		}
		builder.withYieldAllowed(true);
		addOperation(builder.build());
	}
	
	/**
	 * Queues deletion of the local group whose source id matches the entry; nothing is queued when
	 * the lookup finds none.
	 */
	public void deleteGroup(GoogleContactsEntry entry){
		if(entry == null)
			return;
		Entity currentGroup = helper.findGroupEntity(entry);
        if (currentGroup != null){
        	if(LogUtils.DEBUG){
        		LogUtils.logDebug(GoogleContactHelper.TAG, "Deleting group, group source id = " + entry.getGivenName());
        	}
        	long id = currentGroup.getEntityValues().getAsLong(ContactsContract.Groups._ID);
        	ContentProviderOperation.Builder builder = ContentProviderOperation
        			.newDelete(helper.withIdAndSyncAdapter(ContactsContract.Groups.CONTENT_URI, id));
        	builder.withYieldAllowed(true);
        	addOperation(builder.build());
        }
	}
	
	private long getRawContactId(final Entity rawContact){
		return rawContact.getEntityValues().getAsLong(RawContacts._ID).longValue();
	}
	
	/**
	 * True when the raw contact's DIRTY column is nonzero; the column must be present because it
	 * is unboxed.
	 */
	private boolean isDirty(final Entity currentEntity) {
        final ContentValues values = currentEntity.getEntityValues();
        return values.getAsLong(RawContacts.DIRTY).longValue() != 0L;
    }
	
	/**
	 * A data row counts as changed locally only when its raw contact is dirty and the row's SYNC4
	 * is missing or differs from DATA_VERSION. For example, DIRTY 1, DATA_VERSION 5 and SYNC4 4
	 * give true, while DATA_VERSION 5 with SYNC4 5 gives false.
	 */
	private boolean isLocalRowDirty(final Entity currentRawContact,
										   final ContentValues localRow) {
        if (!isDirty(currentRawContact)) {
            return false;
        }
        final long dataVersion = localRow.getAsLong(Data.DATA_VERSION);
        return localRow.getAsLong(Data.SYNC4) == null
                || localRow.getAsLong(Data.SYNC4) != dataVersion;
    }
	
	/**
	 * Every data row that mergeData inserts or updates gets SYNC4, so a row without it was not
	 * written by this merge.
	 */
	private boolean hasSync4(final ContentValues localRow) {
        return localRow.getAsLong(Data.SYNC4) != null;
    }
	
	private Long getDataVersion(final ContentValues localRow) {
        return localRow.getAsLong(Data.DATA_VERSION);
    }
	
	private Long getDataSync4(final ContentValues localRow) {
        return localRow.getAsLong(Data.SYNC4);
    }
	
	/**
	 * A value of -1 means the raw contact was inserted earlier in this same batch. RAW_CONTACT_ID
	 * then becomes a back reference to rawContactIndex, and the provider substitutes the id
	 * produced by that operation. Any other value is used directly as the existing raw contact id.
	 */
	private Builder newDataInsert(final ContentValues values,  long rawContactId) {
		  return rawContactId == -1 ? ContentProviderOperation
				  		 .newInsert(helper.withSyncAdapter(ContactsContract.Data.CONTENT_URI))
						 .withValueBackReference(Data.RAW_CONTACT_ID, rawContactIndex)
						 .withValues(values) : 
								 		ContentProviderOperation.newInsert(helper.withSyncAdapter(ContactsContract.Data.CONTENT_URI))
								 		.withValue(Data.RAW_CONTACT_ID, rawContactId)
								 		.withValues(values);
    }
	
	/**
	 * Resets DIRTY on the raw contact. The sync-adapter flag on the URI keeps this write from
	 * marking the row dirty again.
	 */
	private Builder newClearDirty(long rawId) {
        return ContentProviderOperation.newUpdate(helper.withIdAndSyncAdapter(RawContacts.CONTENT_URI,
        		rawId)).withValue(RawContacts.DIRTY, 0L);
    }
	
	/**
	 * Deletes the local data row by its _ID, as sync adapter.
	 */
	private Builder newDataDelete(final ContentValues localRow) {
        return ContentProviderOperation.newDelete(
        		helper.withIdAndSyncAdapter(ContactsContract.Data.CONTENT_URI, localRow.getAsLong(Data._ID)));
    }

    /**
     * Overwrites the local row with the server values and sets both DATA_VERSION and SYNC4 to one
     * past the version that was read. The selection on the old version makes the update match no
     * row if the row changed after it was read. For example, a row read at version 3 gets
     * DATA_VERSION and SYNC4 of 4, applied only where data_version=3. newRow is modified in place.
     */
    private Builder newDataUpdate(final ContentValues originalRow,
										 final ContentValues newRow) {
        final long originalVersion = getDataVersion(originalRow);
        final long newVersion = originalVersion + 1;
        newRow.put(Data.DATA_VERSION, newVersion);
        newRow.put(Data.SYNC4, newVersion);
        return ContentProviderOperation.newUpdate(
                helper.withIdAndSyncAdapter(Data.CONTENT_URI, originalRow.getAsLong(Data._ID)))
                .withValues(newRow).withSelection(Data.DATA_VERSION + "=" + originalVersion, null);
    }
    
	/**
	 * Reconciles the server entry's data rows with the local raw contact's rows and queues the
	 * needed operations. With no local entity, every server row is inserted. Otherwise rows are
	 * joined twice: first by the type comparator, then the leftovers from both sides by the
	 * contents comparator. Pairs from the first join keep the local values. Pairs from the second
	 * take the server values unless the local row is dirty. Unmatched local rows are deleted or
	 * kept, and unmatched server rows are inserted.
	 */
	private void mergeData(Entity currentEntity, GoogleContactsEntry entry){
		if(entry == null)
			return;
		ArrayList<ContentValues> remoteData = helper.handler.toContentValuesList(entry);
		ArrayList<Builder> localUpdate = new ArrayList<Builder>();
		// Stays true unless a locally changed or locally added row is kept. Only then is the raw
		// contact's DIRTY flag reset at the end, so local edits still waiting to be sent stay
		// marked for upload.
		boolean clearDirty = true;
		if(currentEntity == null){
			if(LogUtils.DEBUG){
				LogUtils.logDebug(GoogleContactHelper.TAG, "Insert contact to local provider. ID = " + entry.getGivenName());
			}
			for(ContentValues values : remoteData){
				// Version 0 with SYNC4 0 marks the row as matching the server, so isLocalRowDirty
				// treats it as unchanged until DATA_VERSION moves.
				values.put(Data.DATA_VERSION, 0);
				values.put(Data.SYNC4, 0);
				localUpdate.add(newDataInsert(values, -1));
			}
		}else{
			if(LogUtils.DEBUG){
				LogUtils.logDebug(GoogleContactHelper.TAG,"Update contact to local provider. ID = " + entry.getGivenName());
			}
			long rawContactId = currentEntity.getEntityValues().getAsLong(RawContacts._ID);
			Integer deleted = currentEntity.getEntityValues().getAsInteger(RawContacts.DELETED);
			// A raw contact marked deleted locally gets no data merge and no DIRTY reset, but the
			// raw contact update already queued by updateContact stays in the batch.
			if(deleted != null && deleted != 0){
				if(LogUtils.DEBUG){
					LogUtils.logDebug(GoogleContactHelper.TAG, 
							"local contact is deleted, no need to merge server data to local. RawContactID = " + rawContactId);
				}
				return;
			}
			List<ContentValues> localData = new ArrayList<ContentValues>();
			// Only data rows of supported mimetypes, photos excluded, take part; all other rows
			// are never matched and so are never deleted or overwritten here.
			for(NamedContentValues ncv : currentEntity.getSubValues()){
				Uri u = ncv.uri;
				ContentValues cv = ncv.values;
				if(!Data.CONTENT_URI.equals(u))
					continue;
				if(Photo.CONTENT_ITEM_TYPE.equals(cv.getAsString(Data.MIMETYPE))){
					continue;
				}
				if(!GoogleContactHandler.supportedMimeTypes.contains(cv.getAsString(Data.MIMETYPE))){
					continue;
				}
				
				localData.add(cv);
			}
			// Find candidates for server data. The result from this call is a join by the data type.
			RowComparator dataTypeComparator = new RowComparator(true);
			RowComparator dataContentsComparator = new RowComparator(false);
			// Both lists are sorted with the same comparator the merge iterator uses, so that
			// equal rows line up in the join.
			Collections.sort(remoteData, dataTypeComparator);
			Collections.sort(localData, dataTypeComparator);
			
			List<ContentValues> remoteOnly = new ArrayList<ContentValues>();
			List<ContentValues> localOnly = new ArrayList<ContentValues>();
			
			for(SortedMergeIterator.MergedPair<ContentValues> joinResults : new SortedMergeIterator<ContentValues>(
																			                localData.iterator(), 
																							remoteData.iterator(), 
																							dataTypeComparator)){
				ContentValues localEntry = joinResults.getFirst();
				ContentValues remoteEntry = joinResults.getSecond();
				if(localEntry != null && remoteEntry != null){
					// Both sides have a row of this type. If the local row's DATA_SYNC4 differs
					// from its DATA_VERSION, bump both so the row is marked as synced.
					final long dataVersion = getDataVersion(localEntry);
                    final Long dataSync4 = getDataSync4(localEntry);
                    if (dataSync4 == null || dataVersion != dataSync4) {
                        // For example, DATA_VERSION 2 with SYNC4 1 queues DATA_VERSION and SYNC4
                        // of 3 under the selection data_version=2; the server row's values are not
                        // written.
                        final long newVersion = dataVersion + 1;
                        localUpdate.add(ContentProviderOperation.newUpdate(
                            helper.withIdAndSyncAdapter(Data.CONTENT_URI,
                                localEntry.getAsLong(Data._ID)))
                                .withValue(Data.DATA_VERSION, newVersion)
                                .withValue(Data.SYNC4, newVersion)
                                .withSelection(Data.DATA_VERSION + "=" + dataVersion, null));
                    }
				}
				// Rows left unmatched by type go on to the second join, which compares contents.
				if(localEntry != null && remoteEntry == null){
					localOnly.add(localEntry);
				}
				if(localEntry == null && remoteEntry != null){
					remoteOnly.add(remoteEntry);
				}
			}
			// Re-sorted with the contents comparator because the second join walks both lists in
			// that order.
			Collections.sort(localOnly, dataContentsComparator);
			Collections.sort(remoteOnly, dataContentsComparator);
			for(SortedMergeIterator.MergedPair<ContentValues> joinResults : new SortedMergeIterator<ContentValues>(
																				localOnly.iterator(), 
																				remoteOnly.iterator(), 
																				dataContentsComparator)){
				final ContentValues localEntry = joinResults.getFirst();
                final ContentValues remoteEntry = joinResults.getSecond();
                if(localEntry != null && remoteEntry != null){
                	if (isLocalRowDirty(currentEntity, localEntry)) {
                        // The user has modified the local row since the last sync so we can't
                        // apply the change from the server.
                        clearDirty = false;
                        if(LogUtils.DEBUG){
                        	LogUtils.logDebug(GoogleContactHelper.TAG, "Local data row is dirty, keep it." + localEntry);
                        }
                    } else {
                        // Update the data row with the server row.
                        if(LogUtils.DEBUG){
                        	LogUtils.logDebug(GoogleContactHelper.TAG, "Update local data row with new data, " + remoteEntry);
                        }
                        localUpdate.add(newDataUpdate(localEntry, remoteEntry));
                    }
                } 
                if (localEntry != null && remoteEntry == null){
                	//The local row has no matching server row
                	if(hasSync4(localEntry)){//This row is not a new item
                		//delete the local row
                		if(LogUtils.DEBUG){
                    		LogUtils.logDebug(GoogleContactHelper.TAG, "Delete local data row, " + localEntry);
                    	}
                		localUpdate.add(newDataDelete(localEntry));
                	}else{
                		//The local row is newly inserted, so keep it.
                		if(LogUtils.DEBUG){
                    		LogUtils.logDebug(GoogleContactHelper.TAG, "Local data row is newly inserted." + localEntry);
                    	}
                		clearDirty = false;
                	}
                }
                if (localEntry == null && remoteEntry != null) {
                    // New server rows start at version 0 with SYNC4 0 and are attached to the
                    // existing raw contact by its id, not by back reference.
                    remoteEntry.put(Data.DATA_VERSION, 0L);
                    remoteEntry.put(Data.SYNC4, 0L);
                    if(LogUtils.DEBUG){
                    	LogUtils.logDebug(GoogleContactHelper.TAG, "Add new data row, " + remoteEntry);
                    }
                    localUpdate.add(newDataInsert(remoteEntry,rawContactId));
                }
			}			
			// This is the only place a download merge resets DIRTY, and only if no locally changed
			// or locally added row was kept.
			if(isDirty(currentEntity) && clearDirty){
				localUpdate.add(newClearDirty(rawContactId));
			}
		}
		if(localUpdate.size() > 0){
			// Allowing a yield on this contact's last operation lets the provider commit between
			// contacts rather than partway through one.
			localUpdate.get(localUpdate.size() - 1).withYieldAllowed(true);
			for(Builder builder : localUpdate){
				addOperation(builder.build());
			}
		}
	}
}
