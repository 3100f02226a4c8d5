package action;

import javafx.scene.Node;

/**
 * Makes the control an action shows on a tool bar (a chooser, a picker...) instead of a button; a
 * new control each time a bar asks for one.
 */
@FunctionalInterface
public interface NodeFactory
{
  Node createNode(Node parent);
}
