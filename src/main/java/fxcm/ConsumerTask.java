package fxcm;

/**
 * The thread of FXCMUtil's history requests: it sends the queued requests every second.
 */
class ConsumerTask implements Runnable
{
  @Override
  public void run()
  {
    FXCMUtil.runConsumer();
  }
}
