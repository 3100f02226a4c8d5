package com.melsanex.platform.service;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Checks a service's connection every check interval; a connection that no longer answers is
 * reconnected.
 */
class Heartbeat
{
  Heartbeat(BrokerService service)
  {
    timer.schedule(new TimerTask()
    {
      @Override
      public void run()
      {
        if (service.isConnected2() && !service.ensureConnected()) service.scheduleReconnect();
      }
    }, service.getCheckInterval(), service.getCheckInterval());
  }

  void close()
  {
    timer.cancel();
  }

  private final Timer timer=new Timer("Heartbeat", true);
}
