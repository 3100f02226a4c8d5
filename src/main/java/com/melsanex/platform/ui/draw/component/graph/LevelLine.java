package com.melsanex.platform.ui.draw.component.graph;

import com.melsanex.platform.ui.draw.FigureHost;
import com.melsanex.platform.ui.draw.Figure;

/**
 * A figure that stands at one value of a graph, moved up and down by its own step rather than by
 * the instrument's tick.
 */
public abstract class LevelLine extends Figure
{
  public LevelLine(FigureHost service) { super(service); }

  public abstract double getStep();
  public abstract double getValue();
  public abstract void setValue(double value);
}
