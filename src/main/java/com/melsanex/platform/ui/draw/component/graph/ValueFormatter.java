package com.melsanex.platform.ui.draw.component.graph;

/** Formats values of a scale for display (with the instrument's decimals). */
public interface ValueFormatter
{
  String format(double value);
}
