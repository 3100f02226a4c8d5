package com.melsanex.platform.service;

import com.melsanex.platform.databean.MWInstrument;

/**
 * A request for the data of one instrument: its bar size in minutes (0 for ticks) and whether only
 * regular trading hours are wanted. The context is whoever asked: a player, or the request a
 * dependent request was made for, whose bar size, hours and cancellation it shares.
 */
public class DataRequest
{
  public DataRequest(Object context, MWInstrument instrument, int barSize, boolean rth)
  {
    this.context=context;
    this.instrument=instrument;
    this.barSize=barSize;
    this.rth=rth;
  }

  public DataRequest(Object context, MWInstrument instrument)
  {
    this(context, instrument, context instanceof DataRequest ? ((DataRequest)context).getBarSize() : 0,
        context instanceof DataRequest && ((DataRequest)context).isRth());
  }

  public Object getContext() { return context; }

  public MWInstrument getInstrument() { return instrument; }

  public int getBarSize() { return barSize; }
  public int getInterval() { return getBarSize(); }
  public int getMinutes() { return getBarSize(); }
  public int getPeriod() { return getBarSize(); }
  public int getBarMinutes() { return getBarSize(); }

  public boolean isTicks() { return barSize<=0; }

  public boolean isRth() { return rth; }
  public boolean isRegularHours() { return isRth(); }
  public boolean isRegularOnly() { return isRth(); }
  public boolean getParams() { return isRth(); }

  public void cancel() { cancelled=true; }

  public boolean isCancelled()
  {
    if (cancelled) return true;
    return context instanceof DataRequest && ((DataRequest)context).isCancelled();
  }

  @Override
  public String toString()
  {
    return (instrument==null ? "" : instrument.getKey())+":"+barSize+(rth ? ":RTH" : "");
  }

  private final Object context;
  private final MWInstrument instrument;
  private final int barSize;
  private final boolean rth;
  private volatile boolean cancelled;
}
