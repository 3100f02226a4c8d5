package com.melsanex.platform.service;

import com.melsanex.common.CollectionUtil;

import java.util.List;

/**
 * A named group of symbols that a service offers as a starting watch list.
 */
public class WatchListItem
{
  public WatchListItem(String name, String... symbols)
  {
    this.name=name;
    this.symbols=CollectionUtil.toList(symbols);
  }

  public String getKey() { return name; }
  public String getName() { return name; }
  public List<String> getSymbols() { return symbols; }

  @Override
  public String toString() { return name; }

  private final String name;
  private final List<String> symbols;
}
