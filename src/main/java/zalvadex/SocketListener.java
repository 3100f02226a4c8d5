package zalvadex;

import io.github.sac.BasicListener;
import io.github.sac.Socket;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Listens to the service's socket while connectWith waits on its connectLock: once the server has
 * answered the handshake it logs in with the user's API key and secret, and it wakes connectWith when
 * the login is answered, with the server's refusal, or a failed or closed socket, as connectionError.
 * What an older socket reports after the service has replaced or dropped it is ignored.
 */
class SocketListener implements BasicListener {
   private final ZalvadexService service;

   SocketListener(ZalvadexService service) {
      this.service = service;
   }

   @Override
   public void onConnected(Socket socket, Map<String, List<String>> headers) {
      JSONObject login = new JSONObject();
      login.put("apiKey", service.apiKey);
      login.put("apiSecret", service.apiSecret);
      socket.emit("login", login, (name, error, data) -> done(socket, error == null ? null : String.valueOf(error)));
   }

   @Override
   public void onDisconnected(Socket socket, int code, String reason) {
      done(socket, "connection closed: " + code + " " + reason);
   }

   @Override
   public void onConnectError(Socket socket, Exception e) {
      done(socket, String.valueOf(e.getMessage()));
   }

   private void done(Socket socket, String error) {
      synchronized (service.connectLock) {
         if (socket != service.socket || service.isConnected2())
            return;
         if (service.connectionError == null)
            service.connectionError = error;
         service.connectLock.notifyAll();
      }
   }
}
