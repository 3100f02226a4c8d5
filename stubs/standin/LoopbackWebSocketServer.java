package standin;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.server.WebSocketServer;

/**
 * A helper of the stand-ins, no stand-in itself: the websocket server of a stand-in over the shared market,
 * on this machine's loopback address. listen() starts it with the market's changes and returns once it
 * listens; an error with no connection (it could not listen) is printed and ends that wait.
 */
public abstract class LoopbackWebSocketServer extends WebSocketServer implements Market.Listener
{
  protected final Market market;
  private final CountDownLatch started = new CountDownLatch(1);

  protected LoopbackWebSocketServer(Market market, int port)
  {
    super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    this.market = market;
    setReuseAddr(true);
  }

  /** Hears the market's changes and serves on the port, once it listens (for ten seconds at the most). */
  protected void listen() throws InterruptedException
  {
    market.addListener(this);
    start();
    started.await(10, TimeUnit.SECONDS);
  }

  @Override
  public void onStart() { started.countDown(); }

  @Override
  public void onClose(WebSocket conn, int code, String reason, boolean remote) { }

  @Override
  public void onError(WebSocket conn, Exception ex)
  {
    if (conn == null) started.countDown();
    ex.printStackTrace();
  }
}
