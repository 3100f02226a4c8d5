package com.melsanex.platform.ui.draw.component;

import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Figure;

/** The factory of one registered drawing tool: the tool's id with the maker of its figures. */
public class DrawToolFactory
{
  private final String id;
  private final FigureMaker factory;

  public DrawToolFactory(String id, FigureMaker factory)
  {
    this.id = id;
    this.factory = factory;
  }

  public String getId() { return id; }

  /** A new figure of the tool on the area, or null when the tool cannot be made there. */
  public Figure create(DrawableArea area)
  {
    if (factory == null || area == null) return null;
    return factory.create(area);
  }
}
