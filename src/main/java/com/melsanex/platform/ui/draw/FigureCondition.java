package com.melsanex.platform.ui.draw;

/** Whether an action applies to the chart's first selected figure (null when none is selected). */
@FunctionalInterface
public interface FigureCondition
{
  boolean test(CompositeGraph graph, Figure figure);
}
