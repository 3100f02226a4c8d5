package com.melsanex.platform.databean.ofa;

/** The enumerations of order flow (OFA) strategies. */
public class OFAEnums
{
  private OFAEnums() {}

  /**
   * What a price is taken from: a number of ticks, the entry price, the live stop order (manual),
   * or a level of the order flow study's volume profile or bar.
   */
  public enum VPVariable { TICKS, ENTRY_PRICE, MANUAL, POC, VAH, VAL, HIGH, LOW }

  /** What a stop is placed at; the study levels resolve to the side that protects the trade. */
  public enum StopVariable
  {
    TICKS, ENTRY_PRICE, MANUAL, POC, VALUE_AREA, BAR_EXTREME;

    /** The price variable for a long or a short: below the trade for a long, above it for a short. */
    public VPVariable getVariable(boolean longTrade)
    {
      switch (this) {
        case TICKS: return VPVariable.TICKS;
        case ENTRY_PRICE: return VPVariable.ENTRY_PRICE;
        case MANUAL: return VPVariable.MANUAL;
        case POC: return VPVariable.POC;
        case VALUE_AREA: return longTrade ? VPVariable.VAL : VPVariable.VAH;
        default: return longTrade ? VPVariable.LOW : VPVariable.HIGH;
      }
    }
  }

  public enum StrategyState { WAITING_ENTRY, ENTRY_FILLED, STOPPED_OUT, PROFIT_TARGETS_REACHED, CANCELLED }
}
