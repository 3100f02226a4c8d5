package com.melsanex.platform.ui.draw.component;

import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Figure;

/** Makes a new, not yet placed, figure of one drawing tool on a drawing area. */
public interface FigureMaker
{
  Figure create(DrawableArea area);
}
