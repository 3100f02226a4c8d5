package com.melsanex.platform.ui.draw.component.graph;


/** A guide that shows the ticks it follows in a panel of its own under the graph. */
public interface SubPanelGuide
{
  /** The panel the guide shows its ticks in. */
  GraphPane getSubPanel();
}
