/*
 * Single-method callback that receives a Dockable through closed.
 */
package com.melsanex.common.ui.dock;

public interface DockListener
{
  void closed(Dockable d);
}
