package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums.ChartLink;

import java.util.ArrayList;
import java.util.List;

/** A named group of tickers in a quote sheet, optionally linked to charts. */
public class GroupInfo
{
  public GroupInfo(String name, List tickers)
  {
    this.name = name;
    this.tickers = tickers == null ? new ArrayList() : tickers;
  }

  public String getName() { return name; }
  /** The group row's title in a quote sheet's symbol column. */
  public String getSymbolDisplay() { return name; }
  public void setName(String s) { name = s; }
  public List getTickers() { return tickers; }
  public void setTickers(List l) { tickers = l == null ? new ArrayList() : l; }
  public ChartLink getLink() { return link; }
  public void setLink(ChartLink l) { link = l; }

  @Override
  public String toString() { return name; }

  private String name;
  private List tickers;
  private ChartLink link;
}
