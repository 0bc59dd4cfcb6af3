/*
 * Reads and writes the local contacts provider for one account on behalf of a contact sync.
 * Download results become group and contact operations in a ContactOperations batch. Groups are
 * handled first, and contacts are kept only when a live membership points at the My_Contacts
 * group, whose source id is cached in myContactsSourceId. For upload, dirty groups and contacts
 * are collected and each entry is tagged with an operation_N note. The upload-result methods match
 * server entries back to those notes to find the local row and write the server ids and sync
 * columns onto it. Each commit sends its batch in a single applyBatch call.
 */
package com.eldaren.email.platform.contact;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Entity;
import android.content.EntityIterator;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;

import com.eldaren.email.api.model.contact.GoogleContactsEntry;
import com.eldaren.email.api.model.contact.GoogleContactsEntry.GroupMembershipInfo;
import com.eldaren.email.api.model.contact.GoogleContactsLocalChanges;
import com.eldaren.email.api.model.contact.GoogleContactsSyncResult;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.utils.android.UIEnvironmentUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Bridges one account's Google contacts and groups to the local contacts provider, always under
 * the account type "cn.eldaren.himail". Each commit method collects its writes into one
 * ContactOperations batch and applies it once at the end.
 */
public class GoogleContactHelper implements IGoogleContactHelper {
    public static final String TAG = GoogleContactHelper.class.getSimpleName();
	private static final String[] ID_PROJECTION = { RawContacts._ID };
	/**
	 * Package-private so ContactOperations can write it into ACCOUNT_NAME on inserted rows.
	 */
	String accountName;
	/**
	 * Source id of the My_Contacts system group, set by insertGroup or by getMyContactsSourceId
	 * and kept for later calls on this helper; null means no such group is known yet.
	 */
	String myContactsSourceId = null;
	
	GoogleContactHandler handler;
	private ContentResolver resolver;
	/**
	 * Raw contacts URI filtered to this account, built once and reused by queryRawContactId.
	 */
	private Uri rawContactsUri;
	public GoogleContactHelper(String accountName){
		this.accountName = accountName;
		rawContactsUri = withAccount(ContactsContract.RawContacts.CONTENT_URI);
		resolver = UIEnvironmentUtils.getContext().getContentResolver();
		handler = new GoogleContactHandler(accountName);
	}
	
	/**
	 * Group deletes come before group inserts and updates, and both come before contacts, so an
	 * inserted My_Contacts group has stored its source id before contacts are filtered. The four
	 * lists may be empty but must not be null.
	 */
	@Override
	public void commitDownloadResult(List<GoogleContactsEntry> contactAdded,
			List<GoogleContactsEntry> contactDeleted,
			List<GoogleContactsEntry> groupAdded,
			List<GoogleContactsEntry> groupDeleted){
		if(LogUtils.DEBUG){
			LogUtils.logDebug(TAG, "Commit download result to local provider");
		}
		ContactOperations operations = new ContactOperations(this);
		//1. Process group deleted, delete them from local
		for(GoogleContactsEntry entry : groupDeleted){
			operations.deleteGroup(entry);
		}
		//2. Process group updated or added, update or add them to local
		for(GoogleContactsEntry entry : groupAdded){
			// An existing local group is updated with deleteDirty false, which leaves its DIRTY
			// flag as it is.
			Entity localGroup = findGroupEntity(entry);
	        if (localGroup == null) {
	        	operations.insertGroup(entry);
	        } else {
	        	operations.updateGroup(entry, localGroup, false);
	        }
		}
		//3. All contacts syncing are based on "my contacts" group.
		if(myContactsSourceId == null){
			// If this query also finds nothing, the value stays null, isInGroup returns false for
			// every contact, and no contact is inserted, updated or deleted.
			myContactsSourceId = getMyContactsSourceId();
		}
		//3.1 Process contact deleted, delete from local contacts
		for(GoogleContactsEntry entry : contactDeleted){
			if(isInGroup(entry, myContactsSourceId)){
				operations.deleteContact(entry);
			}
		}
		//3.2 Process contact updated or added, update or add to local
		for(GoogleContactsEntry entry : contactAdded){
			if(isInGroup(entry, myContactsSourceId)){
				Entity localContact = findContactEntity(entry);
				if(localContact == null){
					operations.insertContact(entry);
				}else{
					operations.updateContact(entry,localContact, false);
				}
			}
		}
		//4. Apply to local provider.
		try {
			// An empty batch skips the provider call entirely.
			if(operations.size()>0){
				resolver.applyBatch(ContactsContract.AUTHORITY, operations);
			}
		} catch (RemoteException | OperationApplicationException e) {
			// Failure is logged and rethrown, so the caller does not treat the download as
			// committed. Dirty-flag clears were queued in the same batch, so they may not be applied.
			LogUtils.logException(TAG, e, "Update via contacts provider failed. Exception : %s", e.toString());
			throw new IllegalStateException("Applying downloaded changes failed", e);
		}
	}

	/**
	 * Collects the dirty groups of this account as entries tagged operation_0, operation_1 and so
	 * on. Groups for which parseBaseEntry returns null are skipped and take no number; for
	 * example, three dirty groups where the second parses to null give operation_0 and
	 * operation_1. Returns null when no entry was added.
	 */
	@Override
	public GoogleContactsLocalChanges getLocalGroupChanges() {
		GoogleContactsLocalChanges bar = new GoogleContactsLocalChanges();
		bar.setDirty(true);
		List<Entity> groups = getDirtyGroups();
		int operationId = 0;
		for(Entity group : groups){
			GoogleContactsEntry entry = handler.parseBaseEntry(group);
			if(entry != null){
				entry.setNotes("operation_"+operationId);
				operationId++;
				bar.addEntry(entry);
			}
		}
		
		if(operationId == 0) {
			if(LogUtils.DEBUG){
				LogUtils.logDebug(TAG, "No group changes at local");
			}
			return null;
		}else{
			return bar;
		}
	}

	/**
	 * Uses the same operation_N tagging as getLocalGroupChanges, applied to every dirty raw
	 * contact together with its data rows; returns null when there is none.
	 */
	@Override
	public GoogleContactsLocalChanges getLocalContactChanges() {
		GoogleContactsLocalChanges bar = new GoogleContactsLocalChanges();
		bar.setDirty(false);
		List<Entity> entities = getDirtyContacts();
		int operationId = 0;
		for(Entity entity : entities){
			GoogleContactsEntry entry = handler.parseEntity(entity);
			entry.setNotes("operation_"+operationId);
			operationId++;
			bar.addEntry(entry);
		}
		if(operationId == 0) {
			if(LogUtils.DEBUG){
				LogUtils.logDebug(TAG, "No contact changes at local");
			}
			return null;
		}else{
			return bar;
		}
	}
	
	/**
	 * Applies the server's answer to a group upload. An added group is tied back to its local row
	 * through its note: the request entry with the same note supplies the local group id through
	 * getLastModified. Updated and deleted groups are found by source id. Provider failures are
	 * logged and not rethrown.
	 */
	@Override
	public void commitUploadGroupResult(GoogleContactsLocalChanges request,
			GoogleContactsSyncResult result) {
		if(LogUtils.DEBUG){
			LogUtils.logDebug(TAG, "Commit upload group result to local provider");
		}
		ContactOperations operations = new ContactOperations(this);
		//1. Process group added
		for(GoogleContactsEntry entry : result.getAdded()){
			String operationId = entry.getNotes();
			// Stays -1 when no request entry has the same note; for example, a result note
			// operation_2 needs the request entry tagged operation_2.
			long myId = -1;
        	for(GoogleContactsEntry requestEntry : request.getEntries()){
        		if(requestEntry.getNotes().equals(operationId)){
        			//find the original local group id.
        			myId = requestEntry.getLastModified();
        			break;
        		}
        	}
        	if(myId == -1){
        		LogUtils.logError(TAG,"Process upload group result, but no local group id, skip it.");
        		continue;
        	}
        	Entity localGroup=null;
    		// Looked up by local id rather than source id, because the source id is what
    		// updateGroup with deleteDirty true writes from the server entry.
    		Uri uri = ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, myId);
    		EntityIterator iterator = ContactsContract.Groups.newEntityIterator(resolver.query(uri, null, null, null, null));
    		if (iterator.hasNext()) {
    			localGroup = iterator.next();
    		}
    		iterator.close();
        	if(localGroup == null){
        		LogUtils.logError(TAG, "Process upload group result, but can't find the local group entity, skip.");
        	}else{
        		//update local group
        		operations.updateGroup(entry, localGroup, true);
        	}
		}
		//2. Process group Deleted
		for(GoogleContactsEntry entry : result.getDeleted()){
			operations.deleteGroup(entry);
		}
		//3. Process group updated
		for(GoogleContactsEntry entry : result.getUpdated()){
			Entity localGroup = findGroupEntity(entry);
	        if (localGroup == null){
	        	LogUtils.logError(TAG, "Process upload group result, but can't find the local group entity, skip.");
	        	continue;
	        }
	        else {
	            // The group exists so update it.
	        	operations.updateGroup(entry, localGroup, true);
	        }
		}
		//4. apply to local provider.
		try {
			if(operations.size()>0){
				resolver.applyBatch(ContactsContract.AUTHORITY, operations);
			}
		} catch (RemoteException | OperationApplicationException e) {
			LogUtils.logException(TAG, e, "Update via contacts provider failed. Exception : %s", e.toString());
		}
	}

	/**
	 * Follows the same steps as commitUploadGroupResult, but for raw contacts. Added contacts are
	 * found by the local id from the matching request entry, and updated ones by source id. Every
	 * update passes deleteDirty true, so SOURCE_ID is written and DIRTY is reset. Failures are
	 * logged and not rethrown.
	 */
	@Override
	public void commitUploadContactResult(GoogleContactsLocalChanges request,
			GoogleContactsSyncResult result) {
		if(LogUtils.DEBUG){
			LogUtils.logDebug(TAG, "Commit upload contacts result to local provider");
		}
		ContactOperations operations = new ContactOperations(this);
		//1. Process contact added
		for(GoogleContactsEntry entry : result.getAdded()){
			
			String operationId = entry.getNotes();
			long myId = -1;
        	for(GoogleContactsEntry requestEntry : request.getEntries()){
        		if(requestEntry.getNotes().equals(operationId)){
        			//find the original local contact id.
        			myId = requestEntry.getLastModified();
        			break;
        		}
        	}
        	if(myId == -1){
        		LogUtils.logError(TAG,"Process upload contact result, but no local contact id, skip it.");
        		continue;
        	}
        	Entity localContact = null;
        	Uri contactUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, myId);
        	// The entity directory returns the raw contact together with its data rows, which
        	// mergeData needs for the merge.
        	contactUri = Uri.withAppendedPath(contactUri, RawContacts.Entity.CONTENT_DIRECTORY);
        	Cursor c = resolver.query(contactUri, null,null, null, null);      	
        	EntityIterator it = RawContacts.newEntityIterator(c);
        	if(it.hasNext()){
        		localContact = it.next();
        	}
        	it.close();
        	if(localContact == null){
        		LogUtils.logError(TAG, "Process upload contact result, but can't find the local contact entity, skip.");
        	}else{
        		//update local contact
        		operations.updateContact(entry, localContact, true);
        	}
		}
		//2. Process contact Deleted
		for(GoogleContactsEntry entry : result.getDeleted()){
			operations.deleteContact(entry);
		}
		//3. Process contact updated
		for(GoogleContactsEntry entry : result.getUpdated()){
			Entity localContact = findContactEntity(entry);
	        if (localContact == null){
	        	LogUtils.logError(TAG, "Process upload contact result, but can't find the local contact entity, skip.");
	        	continue;
	        }
	        else {
	            // The contact exists so update it.
	        	operations.updateContact(entry, localContact, true);
	        }
		}
		//4. apply to local provider
		try {
			if(operations.size()>0){
				resolver.applyBatch(ContactsContract.AUTHORITY, operations);
			}
		} catch (RemoteException | OperationApplicationException e) {
			LogUtils.logException(TAG, e, "Update via contacts provider failed. Exception : %s", e.toString());
		}
	}
	
	/**
	 * Account-filtered query made as sync adapter; RawContactsEntity yields one Entity per raw
	 * contact with DIRTY=1, data rows included. The finally block closes the iterator even when
	 * iteration throws.
	 */
	private List<Entity> getDirtyContacts(){
		List<Entity> result = new ArrayList<Entity>();
		Uri rawContactUri = withAccountAndSyncAdapter(RawContactsEntity.CONTENT_URI);
		EntityIterator iterator = RawContacts.newEntityIterator(resolver.query(rawContactUri, null,
                RawContacts.DIRTY + "=1", null, null));
		try {
			while(iterator.hasNext()) {
		        Entity entity = iterator.next();
		        result.add(entity);
		    }
		} finally {
		    iterator.close();
		}
		return result;
	}
	
	/**
	 * Same pattern for groups of this account with DIRTY=1.
	 */
	private ArrayList<Entity> getDirtyGroups(){
		ArrayList<Entity> result = new ArrayList<Entity>();
		Uri groupsUri = withAccountAndSyncAdapter(ContactsContract.Groups.CONTENT_URI);
		EntityIterator iterator = ContactsContract.Groups.newEntityIterator(resolver.query(groupsUri,null,ContactsContract.Groups.DIRTY +"=1",null,null));
		
		try{
			while(iterator.hasNext()) {
				Entity entity = iterator.next();
				result.add(entity);
			}
		}finally{
			iterator.close();
		}
		return result;
	}
	
	/**
	 * Returns the SOURCE_ID of the first group in this account whose SYSTEM_ID equals the
	 * My_Contacts label, or null when no group matches or the query returns no cursor.
	 */
	public String getMyContactsSourceId(){
		Cursor c = resolver.query(withAccount(ContactsContract.Groups.CONTENT_URI),
				new String[]{ContactsContract.Groups.SOURCE_ID}, 
				ContactsContract.Groups.SYSTEM_ID + "=?",
				new String[]{GoogleContactsEntry.SystemGroupType.My_Contacts.getLabel()}, null);
		String sourceId = null;
		if(c != null){
			try{
				if(c.moveToFirst()){
					sourceId = c.getString(0);
				}
			}finally{
				c.close();
			}
		}
		return sourceId;
	}

	/**
	 * Runs two queries: first the _ID of the first group in this account whose source id matches
	 * the entry's, then that group as a full Entity. Returns null when no group matches.
	 */
	public Entity findGroupEntity(GoogleContactsEntry contact){
		Entity groupEntity = null;
		Cursor c = resolver.query(withAccount(ContactsContract.Groups.CONTENT_URI), new String[]{ContactsContract.Groups._ID}, 
				ContactsContract.Groups.SOURCE_ID + "=?", 
				new String[]{handler.extractIdFromUrl(contact.getGivenName())}, null);
		if(c != null){
			try{
				if(c.moveToFirst()){
		 			int index = 0;
		 			long id = c.getLong(index);
		 			Uri groupUri = ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, id);
		 			EntityIterator entityIt = ContactsContract.Groups.newEntityIterator(
		 					resolver.query(groupUri, null, null, null, null));
		 			if(entityIt.hasNext()){
		 				groupEntity = entityIt.next();
		 			}
		 			entityIt.close();
				}
			}finally{
				c.close();
			}
		}
		return groupEntity;
	}
	
	/**
	 * Uses the same two-step lookup for raw contacts: the id from queryRawContactId, then the
	 * entity with its data rows. Only the first matching raw contact is used, and null is returned
	 * when none match.
	 */
	Entity findContactEntity(GoogleContactsEntry contact){
		//query local raw contact with sourceId = contact's given name(which saved google id)
		Cursor c = queryRawContactId(contact.getGivenName());
	    Entity contactEntity = null;
	    try {
	        if (c.moveToFirst()) {
	        	//query the entity of this local raw contact
	            long id = c.getLong(0);
	            Uri rawContactUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, id);
	            Uri entityUri = Uri.withAppendedPath(rawContactUri, RawContacts.Entity.CONTENT_DIRECTORY);
	            EntityIterator i = RawContacts.newEntityIterator(resolver.query(entityUri, null, null, null,
	                    null));
	            if (i.hasNext()) {
	                contactEntity = i.next();
	            }
	            i.close();
	        }
	    } finally {
	        c.close();
	    }
	    return contactEntity;
	}
	
	private Cursor queryRawContactId(String googleContactUrl){
	     return resolver.query(rawContactsUri, ID_PROJECTION, ContactsContract.RawContacts.SOURCE_ID + "=?",
	    		 new String[] {handler.extractIdFromUrl(googleContactUrl) }, null);
	}
	
	/**
	 * True when any membership not flagged deleted has an extracted group id equal to
	 * groupSourceId. A null contact or a null groupSourceId gives false.
	 */
	private boolean isInGroup(GoogleContactsEntry contact, String groupSourceId){
		if(contact != null){
			//get all group memberships from remote contacts entry
			List<GroupMembershipInfo> groupMemberships = contact.getGroupMemberships();
			for(GroupMembershipInfo groupInfo : groupMemberships){
				if(!groupInfo.isDeleted()){
					String groupId = handler.extractIdFromUrl(groupInfo.getGroupId());
					if(groupId.equals(groupSourceId)){
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Account name and type query parameters limit provider results to this account's rows.
	 */
	private Uri withAccount(Uri uri) {
    	return uri.buildUpon()
        	.appendQueryParameter(RawContacts.ACCOUNT_NAME, accountName)
    		.appendQueryParameter(RawContacts.ACCOUNT_TYPE, "cn.eldaren.himail").build();
    }
    
	/**
	 * Adds the sync-adapter flag to the account filter; the dirty-row queries use it.
	 */
	private Uri withAccountAndSyncAdapter(Uri uri) {
        return uri.buildUpon()
            .appendQueryParameter(RawContacts.ACCOUNT_NAME, accountName)
            .appendQueryParameter(RawContacts.ACCOUNT_TYPE, "cn.eldaren.himail")
            .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
            .build();
    }
	
	/**
	 * With the sync-adapter flag, updates through this URI do not set DIRTY, and deletes remove
	 * rows instead of marking them DELETED, so the sync's own writes do not come back as local
	 * changes.
	 */
	Uri withIdAndSyncAdapter(Uri uri, long id){
		return ContentUris.withAppendedId(uri, id).buildUpon()
			.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
			.build();
	}
    /**
     * Used for inserts, which likewise are not marked dirty.
     */
    final Uri withSyncAdapter(Uri uri) {
        return uri.buildUpon()
            .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
            .build();
    }

}
