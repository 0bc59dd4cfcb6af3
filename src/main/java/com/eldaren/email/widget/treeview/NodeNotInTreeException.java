/*
 * Unchecked error raised when an id given to the tree is null or unknown.
 */
package com.eldaren.email.widget.treeview;

@SuppressWarnings("serial")
public class NodeNotInTreeException extends RuntimeException {
  public NodeNotInTreeException(String id) {
    super("The tree does not contain the node specified: " + id);
  }
}
