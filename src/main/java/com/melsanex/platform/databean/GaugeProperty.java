package com.melsanex.platform.databean;

/**
 * The value of a study-value gauge for one ticker. It is set when the gauge's study is worked out
 * for the ticker, and stays empty until then.
 */
public class GaugeProperty extends TickerStudyProperty
{
  public GaugeProperty(LiveTicker ticker, GaugeInfo gauge)
  {
    super(ticker, gauge.getId(), null);
    this.gauge = gauge;
  }

  @Override
  public void initialize() { follow(gauge::getStudy, gauge::getValueKey); }

  public GaugeInfo getGauge() { return gauge; }

  private final GaugeInfo gauge;
}
