package com.melsanex.platform.service;

import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.sdk.common.DOM;
import com.melsanex.platform.sdk.common.DOMRow;
import com.melsanex.platform.sdk.common.DOMSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * The market depth of one ticker: sizes resting at each price on the ask and bid side. A level with
 * a zero size removes that price. finish() closes one update: it rebuilds the rows the DOM shows,
 * keeps a snapshot of them and starts the next update from an empty book.
 */
public class DepthBook implements DOM
{
  static final int MAX_HISTORY=500;

  public DepthBook(LiveTicker ticker)
  {
    this.ticker=ticker;
  }

  public LiveTicker getTicker()
  {
    return ticker;
  }

  /**
   * Levels beyond the top of book (asks below the best ask, bids above the best bid) are stale and
   * left out.
   */
  public synchronized void setTopOfBook(float askPrice, float bidPrice)
  {
    this.bestAsk=askPrice;
    this.bestBid=bidPrice;
  }

  public synchronized void add(BookLevel level)
  {
    addLevel(level);
  }

  public synchronized void addLevel(BookLevel level)
  {
    if (level==null) return;
    TreeMap<Float, Float> side=level.isAsk() ? asks : bids;
    if (level.getSize()<=0) side.remove(level.getPrice());
    else side.put(level.getPrice(), level.getSize());
  }

  /**
   * Replaces the size at the level's price, so the book carries over from one update to the next.
   */
  public synchronized void applyLevel(BookLevel level)
  {
    addLevel(level);
    applied=true;
  }

  public synchronized void finish()
  {
    List<DOMRow> a=new ArrayList<>();
    for (Float price : asks.keySet())
    {
      if (bestAsk>0 && price<bestAsk) continue;
      a.add(new DOMRow(price, asks.get(price)));
    }
    List<DOMRow> b=new ArrayList<>();
    for (Float price : bids.descendingKeySet())
    {
      if (bestBid>0 && price>bestBid) continue;
      b.add(new DOMRow(price, bids.get(price)));
    }
    askRows=a;
    bidRows=b;
    latest=new DOMSnapshot(ServiceHome.getCurrentTime(), a, b);
    history.add(latest);
    if (history.size()>MAX_HISTORY) history.remove(0);
    if (!applied)
    {
      asks.clear();
      bids.clear();
    }
  }

  @Override
  public synchronized List<DOMRow> getAskRows()
  {
    return new ArrayList<>(askRows);
  }

  @Override
  public synchronized List<DOMRow> getBidRows()
  {
    return new ArrayList<>(bidRows);
  }

  public synchronized List getHistory()
  {
    return new ArrayList<>(history);
  }

  public synchronized DOMSnapshot getLatestSnapshot()
  {
    return latest;
  }

  private final LiveTicker ticker;
  private final TreeMap<Float, Float> asks=new TreeMap<>();
  private final TreeMap<Float, Float> bids=new TreeMap<>();
  private float bestAsk, bestBid;
  private boolean applied;
  private List<DOMRow> askRows=new ArrayList<>();
  private List<DOMRow> bidRows=new ArrayList<>();
  private final List<DOMSnapshot> history=new ArrayList<>();
  private DOMSnapshot latest;
}
