package com.melsanex.platform.databean;

/**
 * The value of a custom watch list column for one ticker. The column is defined by a study; its
 * value is set when the study is worked out for the ticker, and stays empty until then.
 */
public class CustomColumnProperty extends TickerStudyProperty
{
  public CustomColumnProperty(LiveTicker ticker, CustomColumn column)
  {
    super(ticker, column.getId(), column.getRules());
    this.column = column;
  }

  @Override
  public void initialize() { follow(column::getStudy, column::getValueKey); }

  public CustomColumn getColumn() { return column; }

  private final CustomColumn column;
}
