package app.ralnobex;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.CommonContext;

import task.AsyncTask;

/**
 * The token refresh, run a minute before the access token expires: it gets a new token with the
 * refresh token and schedules itself again for the new token's expiry. A refresh that fails ends
 * the connection, as its requests would no longer be accepted.
 */
public class TokenRefreshTask extends AsyncTask {

   TokenRefreshTask(RalnoBexService service) {
      this.service = service;
   }

   @Override
   public void execute() {
      if (!service.isConnected2()) return;
      try {
         service.refreshToken();
         service.refreshHandle = CommonContext.putCached(this, (service.authToken.getExpiresIn() * 1000L) - 60 * 1000L);
      }
      catch (Exception e) {
         CollectionUtil.logger.warning("TSService::refreshToken() " + e.getMessage());
         service.resetConnection();
      }
   }

   private final RalnoBexService service;
}
