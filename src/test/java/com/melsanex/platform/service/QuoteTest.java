/*
 * Checks how a quote from a feed reaches a ticker and how a depth book builds its rows. The first
 * test consumes three quotes into one ticker in turn (a plain bid, ask and last, a trade with its
 * side and exchange, and a change of volume) and reads the ticker's last tick after each. The
 * other tests build a DepthBook, first of whole updates closed by finish(), then level by level
 * from market makers, and merge one with the ticker's top of book through notifyBookUpdate.
 */
package com.melsanex.platform.service;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Tick2;

import org.junit.jupiter.api.Test;

class QuoteTest
{
  /**
   * A ticker of a new stock instrument with a 0.01 tick; each test passes a symbol of its own.
   */
  static LiveTicker ticker(String symbol)
  {
    MWInstrument instr=new MWInstrument(symbol, Enums.InstrumentType.STOCK, "NYSE", "USD");
    instr.setMinTick(0.01);
    return LiveTicker.get(instr);
  }

  @Test
  void aTradeQuoteIsRecordedAsATickWithItsSideAndAQuoteAloneIsNot()
  {
    LiveTicker ticker=ticker("QUOTE1");
    // The service only goes along with consume; it is never connected here.
    BrokerService service=new ServiceHomeTest.FailingService(ServiceHomeTest.session());

    Quote quote=new Quote(ticker.getInstrument());
    quote.bid=9.99f;
    quote.ask=10.01f;
    quote.lastPrice=10f;
    quote.time=60000L;
    quote.consume(ticker, service);
    assertEquals(10.01f, ticker.getAskPrice());
    assertEquals(10f, ticker.getLastPrice());
    assertNull(ticker.getLastTick(), "no trade in it");

    Quote trade=new Quote(ticker.getInstrument());
    trade.lastPrice=9.99f;
    trade.lastSize=300;
    trade.buy=false;
    trade.exchange="ARCA";
    trade.time=61000L;
    trade.trade=true;
    trade.consume(ticker, service);
    Tick2 tick=ticker.getLastTick();
    assertEquals(9.99f, tick.getPrice());
    assertEquals(300, tick.getVolume());
    assertEquals(-1, tick.getSide(), "a sell, as the feed said");
    assertEquals("ARCA", tick.getExchangeCode());

    Quote moved=new Quote(ticker.getInstrument());
    moved.price=10.02f;
    moved.incrementalVolume=500;
    moved.volumeChange=200;
    // With changed set, the tick's size is volumeChange (200), not incrementalVolume (500), and
    // its time comes from timestamp, not time.
    moved.changed=true;
    moved.timestamp=62000L;
    moved.consume(ticker, service);
    assertEquals(200, ticker.getLastTick().getVolume(), "a trade of the volume that changed");
    assertEquals(62000L, ticker.getLastTick().getTime());
  }

  @Test
  void marketMakersAddUpAtAPriceAndSuchABookCarriesOver()
  {
    DepthBook book=new DepthBook(ticker("BOOK1"));
    book.addLevel(new BookLevel(10f, 5, false));
    book.finish();
    assertEquals(1, book.getBidRows().size());
    // A second finish with nothing added leaves no rows, because whole updates do not carry over.
    book.finish();
    assertTrue(book.getBidRows().isEmpty(), "a book of whole updates starts each one empty");

    BookLevel level=new BookLevel(10f, 5, false);
    book.addLevel(level);
    book.findBid(10f).update("MM1", 5);
    book.findBid(10f).update("MM2", 3);
    book.finish();
    // Makers MM1 at 5 and MM2 at 3 sum to 8, not 5+5+3, so the level's size follows its makers.
    assertEquals(8f, book.getBidRows().get(0).getSize());
    book.finish();
    assertEquals(8f, book.getBidRows().get(0).getSize(), "kept level by level, it carries over");
    level.update("MM1", 0);
    level.update("MM2", 0);
    book.finish();
    assertTrue(book.getBidRows().isEmpty(), "no maker left at the price");
  }

  @Test
  void aBookKeptLevelByLevelShowsTheTopOfBookWithoutKeepingIt()
  {
    LiveTicker ticker=ticker("BOOK2");
    DepthBook book=new DepthBook(ticker);
    // applyLevel keeps the 9.99 level between updates; each notifyBookUpdate lays the ticker's
    // level-1 bid on top without storing it, so the 10 bid is gone once the bid moves to 10.01.
    book.applyLevel(new BookLevel(9.99f, 4, false));
    ticker.update(TickType.BID_SIZE, 3);
    ticker.update(TickType.BID_PRICE, 10f);
    ticker.notifyBookUpdate(book);
    assertEquals(java.util.List.of(10f, 9.99f), book.getBidRows().stream().map(r -> r.getPrice()).toList(), "the best bid of level 1 on top of the book");
    ticker.update(TickType.BID_PRICE, 10.01f);
    ticker.notifyBookUpdate(book);
    assertEquals(java.util.List.of(10.01f, 9.99f), book.getBidRows().stream().map(r -> r.getPrice()).toList(), "the bid the market has left is gone");
  }
}
