/*
 * List listener that ignores the change details and asks its owning DockContainer to refresh on
 * every change.
 */
package com.melsanex.common.ui.dock;

import javafx.collections.ListChangeListener;

class ChangeForwarder implements ListChangeListener
{
  final DockContainer owner;

  ChangeForwarder(DockContainer owner) { this.owner = owner; }
  @Override
  public void onChanged(Change change)
  {
      owner.refresh();
  }
}
