package com.melsanex.common.ui.dock;

/**
 * A page of a DockContainer as the page tabs see it; every DockHandler is one.
 */
public interface DockPage
{
}
