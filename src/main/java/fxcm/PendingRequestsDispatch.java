package fxcm;

import task.Task;

/**
 * Run at each poll while requests wait for their replies: it polls the order session, whose
 * messages carry the answers to the orders sent.
 */
class PendingRequestsDispatch implements Task
{
  PendingRequestsDispatch(FXCMPoller poller)
  {
    this.poller = poller;
  }

  @Override
  public void execute()
  {
    poller.requestOrders();
  }

  private final FXCMPoller poller;
}
