/*
 * Keeps a tree of ids in memory and flattens its visible nodes into a list for display. Every node
 * can be found by id through a map. Top-level nodes hang from a hidden root with a null id, so
 * null stands for the root in the methods that take a parent. Siblings share one visibility flag,
 * taken from the existing siblings on insert and changed by the expand and collapse methods, so a
 * node counts as expanded when its first child is visible. The flattened list is cached; each
 * change clears the cache and calls every observer's onChanged.
 */
package com.eldaren.email.widget.treeview;

import android.database.DataSetObserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InMemoryTreeStateManager<T> implements TreeStateManager<T> {
  private static final String logTag = InMemoryTreeStateManager.class.getSimpleName();
  private final Map<T, InMemoryTreeNode<T>> nodeMap = new HashMap<T, InMemoryTreeNode<T>>();
  private final InMemoryTreeNode<T> rootNode = new InMemoryTreeNode<T>(null, null, -1, true);
  /**
   * Preorder list of visible ids; stays null until the next getVisibleIds call rebuilds it.
   */
  private transient List<T> visibleIdCache = null;
  private transient List<T> visibleIdsView = null;
  private boolean leafVisible = true;
  private final transient Set<DataSetObserver> observers = new HashSet<DataSetObserver>();
  private boolean notifyEnabled = true;

  public InMemoryTreeStateManager() {
    super();
  }

  private synchronized void invalidateAndNotify() {
    // While disabled, the cache is kept as well, so the visible list stays as it was until a later
    // notification.
    if (notifyEnabled) {
      visibleIdCache = null;
      visibleIdsView = null;
      for (DataSetObserver o : observers) {
        o.onChanged();
      }
    }
  }

  public void setNotifyEnabled(boolean enabled) {
    notifyEnabled = enabled;
  }

  private InMemoryTreeNode<T> getNode(T id) {
    // Null is rejected here; getNodeOrRoot is the variant that maps null to the root.
    if (id == null) {
      throw new NodeNotInTreeException("(null)");
    }

    final InMemoryTreeNode<T> ret = nodeMap.get(id);
    if (ret == null) {
      throw new NodeNotInTreeException(id.toString());
    }

    return ret;
  }

  private InMemoryTreeNode<T> getNodeOrRoot(T id) {
    return id == null ? rootNode : getNode(id);
  }

  private void checkNotInTree(T id) {
    final InMemoryTreeNode<T> old = nodeMap.get(id);
    if (old != null) {
      throw new NodeAlreadyInTreeException(id.toString(), old.toString());
    }
  }

  public synchronized TreeNodeInfo<T> getNodeInfo(T id) {
    final InMemoryTreeNode<T> node = getNode(id);
    final List<InMemoryTreeNode<T>> children = node.getChildren();
    final boolean expanded = !children.isEmpty() && children.get(0).isVisible();
    return new TreeNodeInfo<T>(id, node.getLevel(), !children.isEmpty(), node.isVisible(), expanded);
  }

  public synchronized List<T> getChildIds(T id) {
    return getNodeOrRoot(id).getChildIds();
  }

  public synchronized T getParentId(T id) {
    return getNodeOrRoot(id).getParentId();
  }

  private boolean resolveChildrenVisible(InMemoryTreeNode<T> parent) {
    final List<InMemoryTreeNode<T>> children = parent.getChildren();
    // A new child takes its siblings' visibility; with no siblings it uses leafVisible, which
    // starts true.
    return children.isEmpty() ? leafVisible : children.get(0).isVisible();
  }

  @Override
  public synchronized void addNodeAfter(T parentId, T newChildId, T afterChildId) {
    checkNotInTree(newChildId);

    final InMemoryTreeNode<T> parent = getNodeOrRoot(parentId);
    final boolean isVisible = resolveChildrenVisible(parent);

    if (afterChildId == null) {
      final InMemoryTreeNode<T> newNode = parent.addChild(parent.getChildCount(), newChildId, isVisible);
      nodeMap.put(newChildId, newNode);
    } else {
      // An unknown afterChildId appends at the end; otherwise the new node goes right after it, so
      // [a, b] with a as anchor becomes [a, new, b].
      int insertPoint = parent.indexOfChild(afterChildId);
      if (insertPoint == -1) {
        insertPoint = parent.getChildCount();
      } else
        insertPoint++;
      final InMemoryTreeNode<T> newNode = parent.addChild(insertPoint, newChildId, isVisible);
      nodeMap.put(newChildId, newNode);
    }

    // Hidden inserts leave the visible list unchanged, so no notification is sent.
    if (isVisible) {
      invalidateAndNotify();
    }
  }

  @Override
  public synchronized void addNode(T parentId, T newChildId) {
    checkNotInTree(newChildId);

    final InMemoryTreeNode<T> parent = getNodeOrRoot(parentId);
    final boolean isVisible = resolveChildrenVisible(parent);
    // Inserts as the first child, unlike addNodeAfter with a null anchor, which appends.
    final InMemoryTreeNode<T> newNode = parent.addChild(0, newChildId, isVisible);
    nodeMap.put(newChildId, newNode);
    if (isVisible)
      invalidateAndNotify();
  }

  private void setSubtreeVisible(InMemoryTreeNode<T> node, boolean isVisible, boolean recurse) {
    final List<InMemoryTreeNode<T>> l = node.getChildren();
    for (InMemoryTreeNode<T> n : l) {
      n.setVisible(isVisible);
      if (recurse) {
        setSubtreeVisible(n, isVisible, true);
      }
    }
  }

  public synchronized void expand(T id) {
    final InMemoryTreeNode<T> node = getNodeOrRoot(id);
    // Shows direct children only; deeper descendants keep their own flags.
    setSubtreeVisible(node, true, false);
    invalidateAndNotify();
  }

  public synchronized void expandAll(T id){
    final InMemoryTreeNode<T> node = getNodeOrRoot(id);
    setSubtreeVisible(node, true, true);
    invalidateAndNotify();
  }

  public synchronized void collapseAll(T id) {
    final InMemoryTreeNode<T> node = getNodeOrRoot(id);
    // For the root, top-level nodes stay visible and only their descendants are hidden.
    if (node == rootNode) {
      final List<InMemoryTreeNode<T>> children = rootNode.getChildren();
      for (InMemoryTreeNode<T> n : children) {
        setSubtreeVisible(n, false, true);
      }
    } else {
      setSubtreeVisible(node, false, true);
    }
    invalidateAndNotify();
  }

  /**
   * Linear scan of the parent's children; returns null when id is the last child or is not found.
   */
  public synchronized T getNextSibling(T id) {
    final InMemoryTreeNode<T> parent = getNodeOrRoot(getParentId(id));
    final List<InMemoryTreeNode<T>> children = parent.getChildren();
    boolean prevIsIt = false;
    for (int i = 0; i < children.size(); i++) {
      if (prevIsIt) {
        return children.get(i).getId();
      }
      prevIsIt = children.get(i).getId().equals(id);
    }
    return null;
  }

  public synchronized boolean contains(T id) {
    return nodeMap.containsKey(id);
  }

  public synchronized int getVisibleCount() {
    return getVisibleIds().size();
  }

  public synchronized List<T> getVisibleIds() {
    if (visibleIdCache == null) {
      // Walks from the root, one successor at a time, until getNextVisibleId returns null.
      visibleIdCache = new ArrayList<T>(nodeMap.size());
      T seed = null;
      while (true) {
        final T next = getNextVisibleId(seed);
        if (next == null) {
          break;
        } else {
          visibleIdCache.add(next);
          seed = next;
        }
      }
    }
    if (visibleIdsView == null) {
      visibleIdsView = Collections.unmodifiableList(visibleIdCache);
    }
    return visibleIdsView;
  }

  /**
   * Preorder successor among visible nodes: the first child if it is visible, else the next
   * sibling, else the next sibling of the nearest ancestor that has one. With root -> [A -> [A1],
   * B] and A expanded, starting from null yields A, A1, B and then null. Siblings share
   * visibility, so a returned sibling needs no check.
   */
  public synchronized T getNextVisibleId(T id) {
    final InMemoryTreeNode<T> node = getNodeOrRoot(id);

    // A hidden start node has no successor.
    if (!node.isVisible()) {
      return null;
    }

    final List<InMemoryTreeNode<T>> children = node.getChildren();
    if (!children.isEmpty()) {
      final InMemoryTreeNode<T> first = children.get(0);
      if (first.isVisible()) {
        return first.getId();
      }
    }
    T next = getNextSibling(id);
    if (next != null) {
      return next;
    }

    T parentId = node.getParentId();
    while (true) {
      if (parentId == null) {
        return null;
      }
      next = getNextSibling(parentId);
      if (next != null) {
        return next;
      }
      parentId = getNode(parentId).getParentId();
    }
  }

  public synchronized void addListener(DataSetObserver observer) {
    observers.add(observer);
  }

  public synchronized void removeListener(DataSetObserver observer) {
    observers.remove(observer);
  }

  @Override
  public int getNodeLevel(T id) {
    return getNode(id).getLevel();
  }

  public Integer[] getIndexPath(T root) {
    int level = getNodeLevel(root);
    // Each entry is the node's index among its siblings at that depth, filled from the deepest
    // level up; A1, as the first child of the first top-level node, gives [0, 0].
    Integer[] path = new Integer[level + 1];
    T parentId = getParentId(root);
    while (level >= 0) {
      path[level] = getChildIds(parentId).indexOf(root);
      root = parentId;
      parentId = getParentId(root);
      level--;
    }
    return path;
  }


  private void appendNode(StringBuilder b, T id) {
    if (id != null) {
      TreeNodeInfo<T> info = getNodeInfo(id);
      // Four spaces per level; the root itself is not printed.
      char[] space = new char[info.getLevel() * 4];
      Arrays.fill(space, ' ');
      b.append(space);
      b.append(info.toString());
      b.append(Arrays.asList(getIndexPath(id)).toString());
      b.append("\n");
    }
    List<T> children = getChildIds(id);
    for (T child : children) {
      appendNode(b, child);
    }
  }

  @Override
  public synchronized String toString() {
    final StringBuilder b = new StringBuilder();
    appendNode(b, null);
    return b.toString();
  }

  public synchronized void clear() {
    nodeMap.clear();
    rootNode.clearChildren();
    invalidateAndNotify();
  }

  public void notifyChanged() {
    invalidateAndNotify();
  }

  /**
   * Returns -1 when the node is hidden or not in the tree.
   */
  public int getVisibleIndex(T id) {
    return getVisibleIds().indexOf(id);
  }

  public void moveNode(T parent, T child, int offset) {
    InMemoryTreeNode<T> node = getNodeOrRoot(parent);
    node.moveChild(child, offset);
    invalidateAndNotify();
  }
}
