package com.melsanex.platform.ui.draw.component;

import com.melsanex.platform.ui.draw.Figure;

/** Something a menu item does to the figure it was opened on. */
public interface FigureAction
{
  void run(Figure figure);
}
