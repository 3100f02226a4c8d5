package com.melsanex.platform.ui.draw;

/** Work done on each figure of a selection (its font, its place in the drawing order, its ratios...). */
@FunctionalInterface
public interface FigureTask
{
  void exec(Figure fig);
}
