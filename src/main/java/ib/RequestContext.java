package ib;

import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;

import java.util.HashMap;
import java.util.Map;

/**
 * What a request id stands for, so that the gateway's replies find their way back: the instrument
 * and ticker of a quote or depth subscription (with the trade size and time that come before a
 * trade's price, and the prices of the depth rows shown), or a waiter on a list of fills.
 */
class RequestContext
{
  private static final Map<Integer, RequestContext> contexts = new HashMap<>();

  MWInstrument instrument;
  LiveTicker ticker;
  boolean waiting;
  float lastSize;
  long lastTime;
  final float[] askRows = new float[10], bidRows = new float[10];

  static void register(int requestId, RequestContext rc)
  {
    synchronized (contexts) {
      contexts.put(requestId, rc);
    }
  }

  static RequestContext get(int requestId)
  {
    synchronized (contexts) {
      return contexts.get(requestId);
    }
  }
}
