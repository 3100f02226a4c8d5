package com.melsanex.platform.ui.console.dock;

import action.ActionItem;

/** A part of the console's dock that carries out the window's tab actions itself. */
public interface ActionablePanel
{
  void applyAction(ActionItem action);
}
