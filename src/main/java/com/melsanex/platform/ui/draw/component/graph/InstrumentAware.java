package com.melsanex.platform.ui.draw.component.graph;

import com.melsanex.platform.databean.MWInstrument;

/** A part of a graph that formats and scales by the chart's instrument, and follows it when it changes. */
public interface InstrumentAware
{
  void setInstrument(MWInstrument instrument);
}
