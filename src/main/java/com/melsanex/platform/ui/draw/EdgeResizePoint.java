package com.melsanex.platform.ui.draw;

/** A resize point that sits on an edge of its figure's bounds and follows them. */
public class EdgeResizePoint extends ResizePoint
{
  public EdgeResizePoint(ResizeType type, Figure owner)
  {
    super(type, owner, PointType.WHITE);
  }
}
