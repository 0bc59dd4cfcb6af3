/*
 * Node of an in-memory tree that holds its id, its parent's id, its depth and a visibility flag,
 * plus an ordered list of child nodes. The list of child ids is built lazily. It is dropped
 * whenever children are added, removed or cleared, so it always follows the current order.
 */
package com.eldaren.email.widget.treeview;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class InMemoryTreeNode<T> implements Serializable {
  protected boolean visible = true;
  private final List<InMemoryTreeNode<T>> children = new LinkedList<InMemoryTreeNode<T>>();
  protected final T id;
  protected final T parentId;
  protected final int level;
  private List<T> childIdCache = null;

  public InMemoryTreeNode(T id, T parentId, int level, boolean isVisible) {
    super();
    this.id = id;
    this.parentId = parentId;
    this.level = level;
    visible = isVisible;
  }

  public int indexOfChild(T object) {
      return getChildIds().indexOf(object);
  }

  T getId() {
    return id;
  }

  T getParentId() {
    return parentId;
  }

  int getLevel() {
    return level;
  }

  /**
   * Returns the cached list itself; the next change rebuilds it rather than updating it.
   */
  public synchronized List<T> getChildIds() {
    if (childIdCache == null) {
      childIdCache = new LinkedList<T>();
      for (InMemoryTreeNode<T> n : children) {
        childIdCache.add(n.getId());
      }
    }
    return childIdCache;
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public int getChildCount() {
    return children.size();
  }

  public synchronized InMemoryTreeNode<T> addChild(int location, T obj, boolean visible) {
    childIdCache = null;
    // Children of a node whose id is null, such as the root, are always visible; a child's level
    // is one more than its parent's.
    InMemoryTreeNode<T> toAdd = new InMemoryTreeNode<T>(obj, getId(), getLevel() + 1, (getId() == null) || visible);
    children.add(location, toAdd);
    return toAdd;
  }

  public List<InMemoryTreeNode<T>> getChildren() {
      return children;
  }

  public synchronized void clearChildren() {
    children.clear();
    childIdCache = null;
  }

  public synchronized void removeChild(T child) {
      int location = indexOfChild(child);
    if (location != -1) {
        children.remove(location);
        childIdCache = null;
    }
  }

  /**
   * Removes the child and reinserts it offset places from its old index, so [a, b, c] with
   * moveChild(a, 2) gives [b, c, a]. The child must be present, and the target index must fall
   * within the shortened list.
   */
  public synchronized void moveChild(T child, int offset) {
      if (offset == 0) return;
      int location = indexOfChild(child);
      InMemoryTreeNode<T> node = children.get(location);
      removeChild(child);
      children.add(location + offset, node);
  }

  @Override
    public String toString() {
        return "InMemoryTreeNode [id=" + getId() + ", parent=" + getParentId() + ", level=" + getLevel() + ", visible="
        + visible + ", children=" + children + ", childIdListCache=" + childIdCache + "]";
    }
}
