package com.melsanex.platform.service.rithmic;

import com.melsanex.platform.databean.MWInstrument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One page of a bar or tick replay: what was asked for, and the bars (or, for a bar size of 0, the
 * ticks) that came back in the order they came.
 */
public class BarRequest {
  public final MWInstrument instrument;
  public final int barSize;
  public final long begin;
  public final long end;
  public final List bars = Collections.synchronizedList(new ArrayList());
  public final List ticks = Collections.synchronizedList(new ArrayList());

  public BarRequest(MWInstrument instrument, int barSize, long begin, long end) {
    this.instrument = instrument;
    this.barSize = barSize;
    this.begin = begin;
    this.end = end;
  }
}
