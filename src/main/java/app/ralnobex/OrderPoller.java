package app.ralnobex;

import com.melsanex.common.CommonContext;

import task.AsyncTask;

/**
 * The service's poll while it is logged in: every few seconds it asks the server for the orders of
 * the accounts (their fills come with them), and now and then for the balances, on a worker of the
 * task queue so that a slow answer holds up no other scheduled job. Started by the login, ended by
 * cancel.
 */
public class OrderPoller extends AsyncTask {

   static final long POLL_INTERVAL = 3000;
   static final int POLLS_PER_BALANCE = 3;

   OrderPoller(RalnoBexService service) {
      this.service = service;
      this.handle = CommonContext.getCache().scheduleRepeating(this, POLL_INTERVAL);
   }

   @Override
   public void execute() {
      if (stopped || busy) return;
      busy = true;
      CommonContext.addTask(() -> {
         try {
            if (stopped) return;
            service.pollOrders(false);
            if (++polls % POLLS_PER_BALANCE == 0) service.beforeReload();
         }
         finally {
            busy = false;
         }
      });
   }

   void cancel() {
      stopped = true;
      CommonContext.getCache().cancel(handle);
   }

   private final RalnoBexService service;
   private final Object handle;
   private volatile boolean busy = false;
   private int polls = 0;
}
