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
 * keeps a snapshot of them and starts the next update from an empty book, unless the feed keeps
 * the book level by level (applyLevel; clearBids/clearAsks and addBid/addAsk as it sends a whole
 * side; findBid/findAsk to add a market maker's size to a level): that book carries over.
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

  public synchronized void setInsideQuote(float askPrice, float bidPrice)
  {
    setTopOfBook(askPrice, bidPrice);
  }

  public synchronized void add(BookLevel level)
  {
    addLevel(level);
  }

  public synchronized void addLevel(BookLevel level)
  {
    if (level==null) return;
    put(level.isAsk() ? asks : bids, level);
  }

  private static void put(TreeMap<Float, BookLevel> side, BookLevel level)
  {
    if (level.getSize()<=0) side.remove(level.getPrice());
    else side.put(level.getPrice(), level);
  }

  /**
   * Replaces the size at the level's price, so the book carries over from one update to the next.
   */
  public synchronized void applyLevel(BookLevel level)
  {
    addLevel(level);
    applied=System.currentTimeMillis();
  }

  public synchronized void clearBids()
  {
    bids.clear();
    applied=System.currentTimeMillis();
  }

  public synchronized void clearAsks()
  {
    asks.clear();
    applied=System.currentTimeMillis();
  }

  public synchronized void addBid(BookLevel level)
  {
    if (level!=null) put(bids, level);
    applied=System.currentTimeMillis();
  }

  public synchronized void addAsk(BookLevel level)
  {
    if (level!=null) put(asks, level);
    applied=System.currentTimeMillis();
  }

  /** The bid level resting at the price, null when there is none. */
  public synchronized BookLevel findBid(float price)
  {
    applied=System.currentTimeMillis();
    return bids.get(price);
  }

  public synchronized BookLevel findAsk(float price)
  {
    applied=System.currentTimeMillis();
    return asks.get(price);
  }

  /**
   * The best bid or ask of level 1, shown in the rows of the next finish() at its price, but not kept in the
   * book: a book that carries over would keep it after the market has left it.
   */
  public synchronized void addTopOfBook(BookLevel level)
  {
    if (level==null) return;
    put(level.isAsk() ? topAsks : topBids, level);
  }

  public synchronized void finish()
  {
    // a book kept level by level that changed after level 1's best bid or ask, its price or size (a jump whose new best
    // is still on its way in the quotes) shows its own levels: that older best neither hides nor joins them
    if (applied>Math.min(ticker.getLastUpdate(LiveTicker.F_BID_PRICE), ticker.getLastUpdate(LiveTicker.F_BID_SIZE))) { bestBid=0; topBids.clear(); }
    if (applied>Math.min(ticker.getLastUpdate(LiveTicker.F_ASK_PRICE), ticker.getLastUpdate(LiveTicker.F_ASK_SIZE))) { bestAsk=0; topAsks.clear(); }
    TreeMap<Float, BookLevel> asks=new TreeMap<>(this.asks), bids=new TreeMap<>(this.bids);
    asks.putAll(topAsks);
    bids.putAll(topBids);
    topAsks.clear();
    topBids.clear();
    List<DOMRow> a=new ArrayList<>();
    for (Float price : asks.keySet())
    {
      if (bestAsk>0 && price<bestAsk) continue;
      float size=asks.get(price).getSize();
      if (size>0) a.add(new DOMRow(price, size));
    }
    List<DOMRow> b=new ArrayList<>();
    for (Float price : bids.descendingKeySet())
    {
      if (bestBid>0 && price>bestBid) continue;
      float size=bids.get(price).getSize();
      if (size>0) b.add(new DOMRow(price, size));
    }
    askRows=a;
    bidRows=b;
    latest=new DOMSnapshot(ServiceHome.getCurrentTime(), a, b);
    history.add(latest);
    if (history.size()>MAX_HISTORY) history.remove(0);
    if (applied==0)
    {
      this.asks.clear();
      this.bids.clear();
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
  private final TreeMap<Float, BookLevel> asks=new TreeMap<>();
  private final TreeMap<Float, BookLevel> bids=new TreeMap<>();
  private final TreeMap<Float, BookLevel> topAsks=new TreeMap<>(), topBids=new TreeMap<>();
  private float bestAsk, bestBid;
  /** When the feed last changed the book level by level (0: it never does, the book is made again at each update). */
  private long applied;
  private List<DOMRow> askRows=new ArrayList<>();
  private List<DOMRow> bidRows=new ArrayList<>();
  private final List<DOMSnapshot> history=new ArrayList<>();
  private DOMSnapshot latest;
}
