package com.melsanex.common.ui.dock;

/**
 * A dockable that holds tabs of its own; it is rebuilt by its owner, so a saved layout leaves it
 * out without a warning.
 */
public interface DockTabHolder
{
}
