package com.melsanex.platform.ui.draw;

/** Says whether a chart meets some condition, for a binding that follows the current chart. */
public interface Selector
{
  boolean selected(CompositeGraph chart);
}
