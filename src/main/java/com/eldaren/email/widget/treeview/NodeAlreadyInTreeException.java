/*
 * Unchecked error raised when an id is added to the tree twice; the message shows the existing
 * node.
 */
package com.eldaren.email.widget.treeview;

@SuppressWarnings("serial")
public class NodeAlreadyInTreeException extends RuntimeException {
  public NodeAlreadyInTreeException(String id, String oldNode) {
    super("The node has already been added to the tree: " + id + ". Old node is:" + oldNode);
  }
}
