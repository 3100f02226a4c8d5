package com.melsanex.platform.ui.draw;

import java.awt.geom.Rectangle2D;

/**
 * What a drawing needs from the area it is drawn on: the backing model, a way to bring the
 * drawing to the front and repaints.
 */
public interface FigureHost
{
  FigureModels.AreaModel getModel();

  void addFigure(Figure f);

  void repaint(Rectangle2D area);
}
