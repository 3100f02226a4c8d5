package com.melsanex.platform.ui.draw;

/** A node whose mouse events belong to a drawing area, so a tool can find the area from the event. */
public interface CanvasSource
{
  DrawableArea getGraph();
}
