package com.melsanex.platform.service;

import com.melsanex.platform.databean.LiveTicker;

import java.util.concurrent.BlockingQueue;

/**
 * A thread that applies the quotes of one queue, in order, to their tickers until interrupted.
 */
class QuoteConsumer extends Thread
{
  QuoteConsumer(BrokerService service, BlockingQueue<Quote> queue)
  {
    this.service=service;
    this.queue=queue;
    setDaemon(true);
  }

  @Override
  public void run()
  {
    while (true)
    {
      Quote quote;
      try
      {
        quote=queue.take();
      }
      catch (InterruptedException ex)
      {
        return;
      }
      service.consumeQuote2(quote, LiveTicker.get(quote.getInstrument()));
    }
  }

  private final BrokerService service;
  private final BlockingQueue<Quote> queue;
}
