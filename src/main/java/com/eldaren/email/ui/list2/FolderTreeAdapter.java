/*
 * Feeds a Message2 folder hierarchy into TreeAdapter.syncTree. A folder's direct children serve
 * both as the candidates that keep a non-matching folder and as the data recursed into, and each
 * kept folder becomes a MailboxListItem node. Because the class is abstract, the matches test is
 * left to subclasses.
 */
package com.eldaren.email.ui.list2;

import com.eldaren.email.sync.model.Message2;

import java.util.Collection;

public abstract class FolderTreeAdapter extends TreeAdapter implements TreeAdapter.TreeDataSource<Message2> {
    /**
     * Reports whether the folder has any children; hasChildren below relies on it.
     */
    public boolean isSelected(Message2 item) {
        return item.hasChildren();
    }

    /**
     * syncTree checks only these direct children when deciding whether to keep a non-matching
     * folder as an ancestor, so a match two levels down does not keep it.
     */
    @Override
    public Collection<? extends Message2> getMatchingDescendants(Message2 item) {
        return getChildFolders(item);
    }

    public Collection<? extends Message2> getChildFolders(Message2 item) {
        return item.getChildren();
    }

    @Override
    public boolean hasChildren(Message2 item) {
        return isSelected(item);
    }

    /**
     * Builds nodes from the direct child folders only; deeper folders are built under their own parents.
     */
    @Override
    public Collection<? extends Message2> getChildren(Message2 item) {
        return getChildFolders(item);
    }

    public Collection<? extends Message2> getAllChildFolders(Message2 item) {
        return item.getAllChildren();
    }

    @Override
    public TreeNode createNode(Message2 item) {
        return createItem(item);
    }

    public TreeNode createItem(Message2 item) {
        return new MailboxListItem(item);
    }
}
