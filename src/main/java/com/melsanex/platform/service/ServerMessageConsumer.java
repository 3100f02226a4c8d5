package com.melsanex.platform.service;

/**
 * The thread body that hands the commands a service's server posted to processCommand, in order.
 */
class ServerMessageConsumer implements Runnable
{
  ServerMessageConsumer(BrokerService service)
  {
    this.service=service;
  }

  @Override
  public void run()
  {
    service.consumeCommands();
  }

  private final BrokerService service;
}
