package com.melsanex.platform.ui.draw;

import java.util.List;

/** A drawing area seen as the holder of its figures: the stored drawings (main) and all it shows. */
public interface FigureContainer
{
  /** The figures of the area's drawings, in drawing order. */
  List getMainFigures();
  /** Every figure the area shows. */
  List getFigures();
}
