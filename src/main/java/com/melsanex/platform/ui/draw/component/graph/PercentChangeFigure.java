package com.melsanex.platform.ui.draw.component.graph;

/** A figure that is still shown when the chart draws its bars as percent change from a base bar. */
public interface PercentChangeFigure
{
}
