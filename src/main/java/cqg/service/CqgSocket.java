package cqg.service;

import WebAPI_1.Webapi1.ClientMsg;
import WebAPI_1.Webapi1.Logon;

import com.melsanex.common.CollectionUtil;

import java.net.URI;
import java.nio.ByteBuffer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * The websocket to the CQG server: once open it logs on with the user's name and password, and
 * hands each binary frame (one server message) to the service's queue.
 */
class CqgSocket extends WebSocketClient {
  private final CqgService service;
  private final String user;
  private final String password;

  CqgSocket(CqgService service, URI uri, String user, String password) {
    super(uri);
    this.service = service;
    this.user = user;
    this.password = password;
  }

  @Override
  public void onOpen(ServerHandshake handshake) {
    Logon.Builder logon = Logon.newBuilder();
    if (user != null)
      logon.setUserName(user);
    if (password != null)
      logon.setPassword(password);
    send(ClientMsg.newBuilder().setLogon(logon).build().toByteArray());
  }

  @Override
  public void onMessage(ByteBuffer bytes) {
    // The service parses the buffer's whole array, so it gets a copy of just this frame.
    byte[] frame = new byte[bytes.remaining()];
    bytes.get(frame);
    service.enqueueMessage(ByteBuffer.wrap(frame));
  }

  @Override
  public void onMessage(String message) {
    CollectionUtil.log.warning("CqgSocket::onMessage() text frame ignored: " + message);
  }

  @Override
  public void onClose(int code, String reason, boolean remote) {
    CollectionUtil.log.info("CqgSocket::onClose() " + code + " " + reason + (remote ? " (by the server)" : ""));
  }

  @Override
  public void onError(Exception ex) {
    CollectionUtil.log.warning("CqgSocket::onError() " + ex);
  }
}
