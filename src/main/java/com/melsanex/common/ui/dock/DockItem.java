package com.melsanex.common.ui.dock;

/**
 * What a DockPane lists as its items: a Dockable seen from the pane (see DockPane.getItems).
 */
public interface DockItem
{
  /** The node shown for the item. */
  javafx.scene.Node getContent();
}
