package io.github.sac;

import java.util.List;
import java.util.Map;

/**
 * Stands in for the SocketCluster Java client's BasicListener (io.github.sac:SocketclusterClientJava, not
 * served by any registry): what a Socket tells its listener about its connection.
 */
public interface BasicListener {
   /** The server has answered the socket's handshake; headers are those of its websocket upgrade. */
   void onConnected(Socket socket, Map<String, List<String>> headers);

   /** The socket has closed, by either side. */
   void onDisconnected(Socket socket, int code, String reason);

   /** The socket could not be opened, or failed. */
   void onConnectError(Socket socket, Exception e);
}
