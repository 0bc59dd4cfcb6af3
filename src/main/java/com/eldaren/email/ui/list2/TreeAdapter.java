/*
 * Keeps a forest of TreeNode objects and shows it to a list view as one flat list. Roots and
 * children are inserted in compareTo order and indexed by id in two sparse arrays. The flat list
 * is rebuilt lazily from the roots after any mutation sets it to null. A node's children appear
 * only while that node is checked. syncTree builds the forest from any data model through a
 * TreeDataSource.
 */
package com.eldaren.email.ui.list2;

import android.util.LongSparseArray;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class TreeAdapter extends BaseAdapter {
    private List<TreeNode> rootItems = new ArrayList<>();
    /**
     * Cached depth-first listing; null means stale, and the mutating methods reset it so the next
     * read rebuilds it.
     */
    private List<TreeNode> visibleItems;
    private LongSparseArray<TreeNode> rootsById = new LongSparseArray<>();
    private LongSparseArray<TreeNode> childrenById = new LongSparseArray<>();

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    protected List<TreeNode> getVisibleItems() {
        // The walk is depth-first from each root in order. For example, a checked root A with
        // children B and C, followed by an unchecked root D, yields A, B, C, D.
        if (visibleItems == null) {
            visibleItems = new ArrayList<>();
            for (TreeNode item : rootItems) {
                collectVisible(visibleItems, item);
            }
        }
        return visibleItems;
    }

    private void collectVisible(List<TreeNode> visibleNodes, TreeNode item) {
        visibleNodes.add(item);
        // The node itself is always listed. Whether its children are listed follows the checked
        // flag, not isExpanded.
        if (item.checked && item.hasChildren()) {
            for (TreeNode child : item.children) {
                collectVisible(visibleNodes, child);
            }
        }
    }

    protected List<TreeNode> getRootItems() {
        return rootItems;
    }

    protected TreeNode findRootById(long id) {
        return rootsById.get(id);
    }

    protected TreeNode findChildById(long id) {
        return childrenById.get(id);
    }

    @Override
    public int getCount() {
        return getVisibleItems().size();
    }

    public TreeNode getItemAt(int position) {
        return getVisibleItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes whenever the visible list changes.
        return position;
    }

    public int indexOfItem(TreeNode item) {
        // Uses a linear search over the flat list and returns -1 for a node hidden under an
        // unchecked ancestor or not in the tree.
        return getVisibleItems().indexOf(item);
    }

    protected void clear() {
        rootItems.clear();
        rootsById.clear();
        childrenById.clear();
        visibleItems = null;
    }

    protected void addRoot(TreeNode rootNode, boolean check) {
        rootNode.parent = null;
        rootNode.depth = 0;
        rootNode.checked = check;
        // binarySearch needs rootItems sorted by compareTo. A negative result is turned back into
        // the insertion point, e.g. -3 becomes 2. An equal element's index is used as is, so a
        // duplicate lands beside it.
        int index = Collections.binarySearch(rootItems, rootNode);
        if (index < 0) {
            index = -index - 1;
        }
        rootItems.add(index, rootNode);
        // A second root with the same id replaces the map entry, but both roots stay in rootItems.
        rootsById.put(rootNode.getId(), rootNode);
        visibleItems = null;
    }

    /**
     * Links the child at its sorted position under parentNode and records it by id. It returns
     * true and clears the flat list only when the child's top root is checked; under an unchecked
     * root the cached list is kept.
     */
    private boolean addChild(TreeNode childNode, TreeNode parentNode, boolean check) {
        boolean rootAffected = false;
        childNode.parent = parentNode;
        childNode.depth = parentNode.depth + 1;
        childNode.checked = check;
        if (parentNode.children == null) {
            parentNode.children = new ArrayList<>();
        }
        int index = Collections.binarySearch(parentNode.children, childNode);
        if (index < 0) {
            index = - index - 1;
        }
        parentNode.children.add(index, childNode);
        childrenById.put(childNode.getId(), childNode);
        if (isRootChecked(childNode)) {
            rootAffected = true;
            //invalid the visible items
            visibleItems = null;
        }
        return rootAffected;
    }

    /**
     * Detaches the node from its parent's list or from rootItems, and drops it and every
     * descendant from the id maps; the descendants stay linked to the node itself. Returns true,
     * and clears the flat list, only when the node sat under a checked root and was actually
     * found.
     */
    protected boolean removeItem(TreeNode item) {
        boolean rootChanged = false;
        boolean removed = false;
        boolean checked = isRootChecked(item);
        if (item.getParent() != null) {
            removed = item.getParent().children.remove(item);
            childrenById.remove(item.getId());
        } else {
            removed = rootItems.remove(item);
            rootsById.remove(item.getId());
        }

        removeDescendants(item);

        if (checked && removed) {
            rootChanged = true;
            visibleItems = null;
        }
        return rootChanged;
    }

    private void removeDescendants(TreeNode item) {
        if (item.hasChildren()) {
            for (TreeNode child : item.children) {
                childrenById.remove(child.getId());
                removeDescendants(child);
            }
        }
    }

    /**
     * Returns whether the flag changed; a repeat call does nothing and keeps the cached flat list.
     */
    protected boolean check(TreeNode item) {
        if (!item.checked) {
            item.checked = true;
            visibleItems = null;
            return true;
        }
        return false;
    }

    protected boolean uncheck(TreeNode item) {
        if (item.checked) {
            item.checked = false;
            visibleItems = null;
            return true;
        }
        return false;
    }

    /**
     * Shifts the node by offset among its siblings, with a negative offset moving it up; e.g.
     * moving C in [A, B, C] by -1 gives [A, C, B]. After the removal the list is one shorter, so
     * index + offset must lie in 0..size-1 of it, or ArrayList.add throws
     * IndexOutOfBoundsException.
     */
    protected boolean moveItem(TreeNode item, int offset) {
        boolean moved = false;
        if (item != null) {
            List<TreeNode> siblings = null;
            if (item.getParent() != null) {
                siblings = item.getParent().children;
            } else {
                siblings = rootItems;
            }
            if (siblings != null) {
                int index = siblings.indexOf(item);
                if (index >= 0) {
                    siblings.remove(index);
                    siblings.add(index + offset, item);
                    visibleItems = null;
                    moved = true;
                }
            }
        }
        return moved;
    }

    private boolean isRootChecked(TreeNode treeNode) {
        //find root
        TreeNode root = treeNode;
        // Walks parent links to the top root, so the cost grows with depth.
        while (root.getParent() != null) {
            root = root.getParent();
        }

        return root.isChecked();
    }

    /**
     * Recursively mirrors data into nodes. A datum gets a node if it matches, or if it has
     * children and one of its matching descendants matches. Each new node is added checked,
     * expanded only when the datum itself matched, and every child from getChildren is then synced
     * beneath it. Example: folder F fails but its child G passes, so F is added collapsed and G
     * expanded under it. Returns false when no node is made, true for a new root, otherwise
     * addChild's result; the children's results are not combined into it.
     */
    protected <T> boolean syncTree(T data, TreeNode parent, TreeDataSource<T> dataSource) {
        boolean rootAffected = true;
        boolean selected = dataSource.matches(data);
        boolean hasSelectedChild = false;

        // The candidate scan runs only for data that fails matches and has children, and it stops
        // at the first hit.
        if (!selected && dataSource.hasChildren(data)) {
            for (T child : dataSource.getMatchingDescendants(data)) {
                if (dataSource.matches(child)) {
                    hasSelectedChild = true;
                    break;
                }
            }
        }

        if (selected || hasSelectedChild) {
            TreeNode node = dataSource.createNode(data);
            node.setExpanded(selected);
            if (parent == null) {
                addRoot(node, true);
            } else {
                rootAffected = addChild(node, parent, true);
            }

            if (dataSource.hasChildren(data)) {
                for (T child : dataSource.getChildren(data)) {
                    syncTree(child, node, dataSource);
                }
            }
        } else {
            rootAffected = false;
        }

        return rootAffected;
    }

    /**
     * Adapts a data model to syncTree: matches decides inclusion, getMatchingDescendants supplies
     * the data that can keep a non-matching ancestor, getChildren gives the data recursed into,
     * and createNode builds the node.
     */
    public interface TreeDataSource<T> {
        boolean matches(T data);
        Collection<? extends T> getMatchingDescendants(T data);
        boolean hasChildren(T data);
        Collection<? extends T> getChildren(T data);
        TreeNode createNode(T data);
    }

    /**
     * The links and flags are set by TreeAdapter's addRoot and addChild. Subclasses supply the id
     * used for lookups and the compareTo used for sorted insertion.
     */
    public static abstract class TreeNode implements Comparable<TreeNode> {
        private TreeNode parent;
        private List<TreeNode> children;
        private boolean checked;
        /**
         * Starts true; in this code only syncTree changes it, and the flat list does not read it.
         */
        private boolean expanded = true;
        /**
         * 0 for roots and parent depth plus one for children, assigned at insertion.
         */
        private int depth;

        public abstract long getId();

        public TreeNode getParent() {
            return parent;
        }

        public int getDepth() {
            return depth;
        }

        public void setExpanded(boolean b) {
            expanded = b;
        }

        public boolean isExpanded() {
            return expanded;
        }

        public boolean isChecked() {
            return checked;
        }

        /**
         * A children list that was created and later emptied still counts as having no children.
         */
        boolean hasChildren() {
            return children != null && children.size() > 0;
        }
    }
}
