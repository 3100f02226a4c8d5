package com.melsanex.common.ui.dock;

/**
 * Told when the user selects another item of a DockPane.
 */
public interface DockSelectionListener
{
  void selected(DockItem item);
}
