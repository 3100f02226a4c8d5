package com.melsanex.platform.ui.draw.component.graph;

import com.melsanex.platform.databean.MWInstrument;

/**
 * A pane with its own price scale, as an instrument overlay has: the user drags its axis to
 * stretch or move the range shown.
 */
public class PriceComponent extends GraphPane
{
  public PriceComponent() {}

  public PriceComponent(MWInstrument instrument) { super(instrument); }

  /** The span of values shown. */
  public double getRange() { return getMaxValue() - getMinValue(); }
}
