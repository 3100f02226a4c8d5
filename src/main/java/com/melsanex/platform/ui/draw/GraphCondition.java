package com.melsanex.platform.ui.draw;

/** Whether an action applies to the chart as it is. */
@FunctionalInterface
public interface GraphCondition
{
  boolean test(CompositeGraph graph);
}
