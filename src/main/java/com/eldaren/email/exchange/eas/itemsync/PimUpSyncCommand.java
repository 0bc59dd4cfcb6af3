/*
 * Uploads recorded local PIM changes during an up-sync and leaves each entity's wire format to
 * subclasses. getPendingParams and hasPendingChanges expose the shared PimLocalChange to the
 * UpSyncCommand base. writeChanges handles one collection, given by its params, and writes added,
 * then deleted, then modified entities. Subclass writers call writeCollectionStart before writing,
 * so the wrapping tag is opened at most once per collection. writeChanges then closes it.
 */
package com.eldaren.email.exchange.eas.itemsync;

import android.content.Entity;

import com.eldaren.email.exchange.eas.EasCommand$ValidateParams;
import com.eldaren.email.exchange.eas.Serializer;

import java.io.IOException;
import java.util.Collection;

public abstract class PimUpSyncCommand extends UpSyncCommand {
    /**
     * Shared by writeChanges and writeCollectionStart. It is instance state, so it only means
     * something inside one writeChanges call.
     */
    protected boolean collectionOpened = false;
    protected final PimLocalChange localChanges;

    public PimUpSyncCommand(final EasCommand$ValidateParams validateParams, PimLocalChange localChanges) {
        super(validateParams);
        this.localChanges = localChanges;
    }

    @Override
    protected Collection<SyncCommand$SyncParams> getPendingParams() {
        return localChanges.getCollectionParams();
    }

    @Override
    protected final boolean hasPendingChanges() {
        return localChanges.hasChanges();
    }

    @Override
    protected final boolean writeChanges(final Serializer serializer, SyncCommand$SyncParams syncParams) throws IOException {
        boolean sent = false;
        // A collection with up-sync disabled writes nothing and returns false. Otherwise the
        // method returns true even when no entity was written.
        if(!syncParams.isUpSyncDisabled()) {
            // Reset so that a tag opened for an earlier collection does not stop this collection
            // from opening its own.
            collectionOpened = false;
            for(Entity added : localChanges.getAdded(syncParams)) {
                writeAdded(serializer, added);
            }

            for(Entity deleted : localChanges.getDeleted(syncParams)) {
                writeDeleted(serializer, deleted);
            }

            for(Entity modified : localChanges.getModified(syncParams)) {
                writeModified(serializer, syncParams, modified);
            }

            // Closes the element only if a subclass writer opened it. With no entities, or with
            // writers that never call writeCollectionStart, nothing is written.
            if(collectionOpened) {
                serializer.end();
            }
            sent = true;
        }

        return sent;
    }

    // Opens tag 22 once per collection; writeChanges closes it if it was opened.
    protected void writeCollectionStart(Serializer serializer) throws IOException {
        if(!collectionOpened) {
            serializer.start(22);
            collectionOpened = true;
        }
    }

    protected abstract void writeAdded(final Serializer s, Entity entity) throws IOException ;
    protected abstract void writeModified(final Serializer s, SyncCommand$SyncParams syncParams, Entity entity) throws IOException;
    protected abstract void writeDeleted(final Serializer s, Entity entity) throws IOException;

}
