package com.melsanex.platform.common;

/**
 * A view that shows a chart.
 */
public interface ChartView
{
}
