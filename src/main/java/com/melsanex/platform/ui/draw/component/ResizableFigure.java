package com.melsanex.platform.ui.draw.component;

import com.melsanex.platform.ui.draw.ResizePoint;

/** A figure whose handles come in pairs, so a dragged handle can be kept in line with its partner. */
public interface ResizableFigure
{
  /** The handle at the other end from the given one, or null when it has none. */
  ResizePoint findResizePoint(ResizePoint p);
}
