/*
 * Tracks, for each thread, the entities that were created, changed or deleted during one unit of
 * work, and writes them together on commit. begin() creates or reuses the thread's unit and raises
 * its nesting depth. Each commit() undoes one level, and only the outermost one does the real
 * work. That commit runs the entity callbacks, collects metas for entities with positive ids, and
 * posts one background transaction that inserts, updates and deletes them in that order. Entities
 * join through the package-private register methods and markDirty, and after the outermost commit
 * the thread has no current unit.
 */
package com.eldaren.email.model;

import com.eldaren.email.model.meta.IEntityMeta;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.platform.database.MetaManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

public class UnitOfWork {
    /**
     * Holds one unit per thread from the first begin() until the outermost commit() clears it, so
     * nested begin() calls on the same thread share one unit.
     */
    private static ThreadLocal<UnitOfWork> currentUnit = new ThreadLocal<UnitOfWork>();

    /**
     * New entities, written as inserts at commit.
     */
    private Set<Entity2> dirtyEntities = new HashSet<Entity2>();
    private Set<Entity2> deletedEntities = new HashSet<Entity2>();
    /**
     * Already persisted entities whose state changed, written as updates unless they are also new
     * or deleted.
     */
    private Set<Entity2> changedEntities = new HashSet<Entity2>();
    /**
     * Entities whose enqueueUpdate runs after the commit, even when nothing else was registered.
     */
    private Set<Entity2> postCommitEntities = new HashSet<Entity2>();
    /**
     * Random for each unit; only its first 8 characters appear in commit error logs.
     */
    protected final String transactionId = UUID.randomUUID().toString();
    /**
     * Counts begin() calls not yet matched by commit(); for example begin, begin, commit, commit
     * gives 1, 2, 1, and the last commit writes the changes.
     */
    private int nestingDepth = 0;

    public static UnitOfWork begin() {
        if(currentUnit.get() == null) {
            UnitOfWork unit = new UnitOfWork();
            currentUnit.set(unit);
        }

        UnitOfWork unit = currentUnit.get();
        unit.incrementDepth();
        return unit;
    }

    public static UnitOfWork current() {
       return currentUnit.get();
    }

    private void incrementDepth() {
        nestingDepth++;
    }

    /**
     * Returns after one decrement while nested; at depth 1 it writes the changes and leaves the
     * depth alone, because the finally block drops the unit.
     */
    public void commit() {
        if(nestingDepth > 1) {
            nestingDepth--;
            return;
        }

        try {
            // With nothing to persist, only the post-commit callbacks run and no transaction is
            // posted.
            if(dirtyEntities.size() == 0 && changedEntities.size() == 0 && deletedEntities.size() == 0) {
                for(Entity2 entity : postCommitEntities) {
                    entity.enqueueUpdate();
                }
                postCommitEntities.clear();
                return;
            }

            // The set is copied to an array because onSave may register more entities, and
            // changing a HashSet while iterating it directly would throw
            // ConcurrentModificationException; each failure is logged so the remaining entities
            // still run.
            Entity2[] dirtyArray = new Entity2[dirtyEntities.size()];
            dirtyEntities.toArray(dirtyArray);
            for (Entity2 entity : dirtyArray) {
                try {
                    entity.markPersisted();
                    entity.onSave();
                } catch(Exception ex) {
                    Logger2.report(Logger2.LogCategory.PERSISTENCE, ex, "Got exception when do save children : " + ex.getMessage());
                }
            }

            Entity2[] deletedArray = new Entity2[deletedEntities.size()];
            deletedEntities.toArray(deletedArray);
            for (Entity2 entity : deletedArray) {
                try {
                    entity.onDelete();
                } catch (Exception ex) {
                    Logger2.report(Logger2.LogCategory.PERSISTENCE, ex, "Got exception when do delete self : " + ex.getMessage());
                }
            }

            // Each commit creates new lists that the background task captures, so clearing the
            // sets at the end does not empty what the task will write.
            final List<IEntityMeta> inserts = new ArrayList<IEntityMeta>();
            final List<IEntityMeta> updates = new ArrayList<IEntityMeta>();
            final List<IEntityMeta> deletes = new ArrayList<IEntityMeta>();

            // Skips entities with a null or non-positive id, for example an id of 0, so only
            // entities with positive ids reach the transaction.
            for (Entity2 entity : dirtyEntities) {
                if((entity.getId2() == null) || (entity.getId2() <= 0)) {
                    continue;
                }
                entity.markPersisted();
                inserts.add(entity.copyMeta());
            }
            for (Entity2 entity : changedEntities) {
                if((entity.getId2() == null) || (entity.getId2() <= 0)) {
                    continue;
                }

                updates.add(entity.copyMeta());
            }

            for (Entity2 entity : deletedEntities) {
                if((entity.getId2() == null) || (entity.getId2() <= 0)) {
                    continue;
                }

                deletes.add(entity.copyMeta());
            }

            // Persist the collected metas asynchronously in a single transaction
            MetaManager.getProvider().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Runs all inserts, then all updates, then all deletes in one
                        // runInTransaction call; an exception is logged with the short transaction
                        // id and is not rethrown.
                        MetaManager.getProvider().runInTransaction(new Callable<Void>() {
                            @Override
                            public Void call() {
                                for(IEntityMeta meta : inserts) {
                                    meta.insert();
                                }

                                for(IEntityMeta meta : updates) {
                                    meta.update();
                                }

                                for(IEntityMeta meta : deletes) {
                                    meta.delete();
                                }

                                return null;
                            }
                        });
                    } catch (Exception ex) {
                        Logger2.report(Logger2.LogCategory.PERSISTENCE, ex,
                            "Got exception when committing data! Transaction id : " + getTransactionId() + " : " + ex.getMessage());
                    }
                }
            }, 0L);

            // Runs once the persistence task has been handed to postDelayed, without waiting for
            // that task to finish.
            for(Entity2 entity : postCommitEntities) {
                entity.enqueueUpdate();
            }

            // Reached only when no exception escaped above; otherwise the finally block still
            // drops the unit, and its registrations go with it.
            dirtyEntities.clear();
            changedEntities.clear();
            deletedEntities.clear();
            postCommitEntities.clear();
        } finally {
            // Always clears the thread's unit, so the next begin() on this thread starts a new
            // unit with depth 1.
            currentUnit.set(null);
        }
    }

    void registerNew(Entity2 entity) {
        dirtyEntities.add(entity);
    }

    /**
     * A new entity deleted in the same unit only leaves the new set, so it is never inserted and
     * no delete is written; a changed entity moves to the deleted set, so only its delete is
     * written.
     */
    void registerDeleted(Entity2 entity) {
        if(dirtyEntities.contains(entity)) {
            dirtyEntities.remove(entity);
            return;
        }

        if(changedEntities.contains(entity)) {
            changedEntities.remove(entity);
            deletedEntities.add(entity);
            return;
        }

        deletedEntities.add(entity);
    }

    /**
     * Deleted entities stay deleted, and new entities need no update because their insert meta is
     * taken at commit time, after the change.
     */
    private void registerChanged(Entity2 entity) {
        if(deletedEntities.contains(entity)){
            return;
        }

        if(dirtyEntities.contains(entity)) {
            return;
        }

        changedEntities.add(entity);
    }

    void addPostCommit(Entity2 entity) {
        postCommitEntities.add(entity);
    }

    /**
     * Returns the first 8 characters of the UUID string, which are enough to tell transactions
     * apart in the logs.
     */
    private String getTransactionId() {
        return transactionId.substring(0, 8);
    }

    /**
     * Registers the entity only when it reports itself persisted and this thread has an open unit.
     * Otherwise the call does nothing.
     */
    public static void markDirty(Entity2 entity) {
        if (entity.isPersisted() && current()!=null) {
            current().registerChanged(entity);
        }
    }
}
