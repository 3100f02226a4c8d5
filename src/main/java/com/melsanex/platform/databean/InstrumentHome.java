package com.melsanex.platform.databean;

import com.melsanex.common.MWException;
import com.melsanex.platform.sdk.common.Tick;
import com.melsanex.platform.sdk.common.TickOperation;
import com.melsanex.platform.service.DataRequest;
import com.melsanex.platform.service.ServiceHome;

import java.util.ArrayList;
import java.util.List;

/**
 * Where the program reads an instrument's history: bars over a time range or a number of bars,
 * daily closes, and ticks (a request with no bar size). The data comes through ServiceHome, from
 * what is stored or else from the instrument's historical service.
 */
public class InstrumentHome
{
  private InstrumentHome() {}

  /** The bars of the request between two times. */
  public static List getData(DataRequest req, long start, long end) throws MWException
  {
    return ServiceHome.getBarsInRange(req, start, end);
  }

  /** The last count bars up to a time. */
  public static List getDataByCount(DataRequest req, long end, int count) throws MWException
  {
    List bars = ServiceHome.getBars(req, 0, end);
    if (bars.size() <= count) return bars;
    return new ArrayList(bars.subList(bars.size() - count, bars.size()));
  }

  /** The daily bars of the request's instrument between two times. */
  public static List getClosingData(DataRequest req, long start, long end) throws MWException
  {
    return ServiceHome.getBars(new DataRequest(req.getContext(), req.getInstrument(), 1440, true), start, end);
  }

  /** The ticks of the request's instrument between two times. */
  public static List getTicks(DataRequest req, long start, long end) throws MWException
  {
    return ServiceHome.getBars(new DataRequest(req.getContext(), req.getInstrument(), 0, req.isRth()), start, end);
  }

  /** Hands each tick between two times to an operation, oldest first. */
  public static void forEachTick(DataRequest req, long start, long end, TickOperation op) throws MWException
  {
    for (Object t : getTicks(req, start, end)) op.onTick((Tick) t);
  }
}
