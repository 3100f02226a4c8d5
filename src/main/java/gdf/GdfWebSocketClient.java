package gdf;

import java.net.URI;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

import static com.melsanex.common.CollectionUtil.LOG;
import static com.melsanex.common.CollectionUtil.isNullOrEmpty;

/**
 * The websocket of a GdfService: it logs on with the connection's headers, sent with the opening
 * handshake, and reads the server's answer (AuthenticateResult) into the service's logon status;
 * every other message, a JSON object a text frame, goes to the service's command queue.
 */
class GdfWebSocketClient extends WebSocketClient {
  private final GdfService service;
  private boolean answered, loggedOn;

  GdfWebSocketClient(GdfService service, URI uri, Map<String, String> headers) {
    super(uri, headers);
    this.service = service;
  }

  @Override
  public void onOpen(ServerHandshake handshake) {
  }

  @Override
  public void onMessage(String message) {
    JSONObject obj = new JSONObject(message);
    if ("AuthenticateResult".equals(obj.str("MessageType"))) {
      answered = true;
      loggedOn = obj.is("Complete");
      logon(loggedOn ? 1 : 0, obj.str("Message", ""));
      return;
    }
    service.postCommand(obj);
  }

  @Override
  public void onClose(int code, String reason, boolean remote) {
    if (!answered) {
      String why = !isNullOrEmpty(reason) ? reason : !isNullOrEmpty(service.logonMessage) ? service.logonMessage : "connection closed";
      logon(0, why);
      return;
    }
    // the server dropped a live connection: the service connects again
    if (loggedOn && service.isConnected() && !service.isClosed()) {
      LOG.warning("GDFService: connection lost " + code + " " + reason);
      service.reconnect();
    }
  }

  @Override
  public void onError(Exception ex) {
    LOG.warning("GDFService: " + ex);
    if (!answered) service.logonMessage = String.valueOf(ex.getMessage());
  }

  private void logon(int status, String message) {
    synchronized (service.connSync) {
      service.logonStatus = status;
      service.logonMessage = message;
      service.connSync.notifyAll();
    }
  }
}
