package io.github.sac;

import java.util.List;
import java.util.Map;

/**
 * Stands in for the SocketCluster Java client's BasicListener (io.github.sac:SocketclusterClientJava, not
 * served by any registry): what a socket (i_2) tells its listener about its connection.
 */
public interface BasicListener {
   /** The server has answered the socket's handshake; headers are those of its websocket upgrade. */
   void onConnected(i_2 socket, Map<String, List<String>> headers);

   /** The socket has closed, by either side. */
   void onDisconnected(i_2 socket, int code, String reason);

   /** The socket could not be opened, or failed. */
   void onConnectError(i_2 socket, Exception e);
}
