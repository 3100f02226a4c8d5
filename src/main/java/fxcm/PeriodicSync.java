package fxcm;

import task.Task;

/**
 * The poller's periodic sync, at most every two seconds: it polls the order session for the changes
 * of the orders and of the accounts.
 */
class PeriodicSync implements Task
{
  PeriodicSync(FXCMPoller poller)
  {
    this.poller = poller;
  }

  @Override
  public void execute()
  {
    poller.requestOrders();
    poller.requestAccount();
  }

  private final FXCMPoller poller;
}
