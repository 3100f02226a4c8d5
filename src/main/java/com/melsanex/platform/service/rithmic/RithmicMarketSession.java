package com.melsanex.platform.service.rithmic;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.service.ServiceDefinition;

/**
 * The Rithmic service's definition: it trades market, limit, stop and stop limit orders.
 */
public class RithmicMarketSession extends ServiceDefinition {

  public RithmicMarketSession() {
    super(Enums.ServiceType.RITHMIC, "Rithmic", "Rithmic", null, null, null, false);
  }

  @Override
  public boolean supportsTrading() {
    return true;
  }

  /** It streams trades and serves their ticks (fetchHistory, the engine's tick replay). */
  @Override
  public boolean supportsStreaming() {
    return true;
  }

  @Override
  public Enums.OrderType[] getOrderTypes() {
    return new Enums.OrderType[] { Enums.OrderType.MKT, Enums.OrderType.LMT, Enums.OrderType.STP, Enums.OrderType.STPLMT };
  }
}
