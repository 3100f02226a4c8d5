package io.github.sac;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

/**
 * Stands in for the SocketCluster Java client's Socket (io.github.sac:SocketclusterClientJava, which no
 * registry serves): the members the connector and its SocketListener call, over Java-WebSocket. It
 * speaks SocketCluster's JSON text frames: a #handshake when the websocket opens (the listener hears
 * onConnected when the server answers it), events sent with a call id (cid) whose answer (rid, with
 * error and data) goes to their Ack, #subscribe and #unsubscribe of channels, #publish from the server
 * to a channel's listener, and the ping "#1" answered with "#2".
 */
public class Socket {
   private final URI uri;
   private volatile BasicListener listener;
   private volatile WebSocketClient client;
   private volatile boolean logging = true;
   private final AtomicInteger cid = new AtomicInteger();
   private final Map<Integer, Object[]> pending = new ConcurrentHashMap<>();
   private final Map<String, Channel> channels = new ConcurrentHashMap<>();

   public Socket(String url) {
      uri = URI.create(url);
   }

   /** Turns off the socket's logging of failed frames. */
   public void disableLogging() {
      logging = false;
   }

   /** Sets the listener of the socket's connection. */
   public void setListener(BasicListener listener) {
      this.listener = listener;
   }

   /** Connects: opens the websocket and sends the handshake. */
   public void connect() {
      client = new WebSocketClient(uri) {
         @Override
         public void onOpen(ServerHandshake handshake) {
            Map<String, List<String>> headers = new HashMap<>();
            for (Iterator<String> it = handshake.iterateHttpFields(); it.hasNext(); ) {
               String name = it.next();
               headers.computeIfAbsent(name, k -> new ArrayList<>()).add(handshake.getFieldValue(name));
            }
            Socket.this.send("#handshake", new JSONObject().put("authToken", JSONObject.NULL), "#handshake", (n, error, data) -> {
               BasicListener l = listener;
               if (l == null) return;
               if (error != null) l.onConnectError(Socket.this, new Exception(String.valueOf(error)));
               else l.onConnected(Socket.this, headers);
            });
         }

         @Override
         public void onMessage(String message) {
            received(message);
         }

         @Override
         public void onClose(int code, String reason, boolean remote) {
            BasicListener l = listener;
            if (l != null) l.onDisconnected(Socket.this, code, reason);
         }

         @Override
         public void onError(Exception e) {
            BasicListener l = listener;
            if (l != null) l.onConnectError(Socket.this, e);
         }
      };
      client.connect();
   }

   /** Disconnects: closes the websocket. */
   public void disconnect() {
      WebSocketClient c = client;
      if (c != null) c.close();
   }

   /** The channel of that name, to subscribe and listen to. */
   public Channel createChannel(String name) {
      return channels.computeIfAbsent(name, n -> new Channel(this, n));
   }

   /** Sends an event with its data; the ack hears the server's answer. */
   public void emit(String event, Object data, Ack ack) {
      send(event, data, event, ack);
   }

   void remove(Channel channel) {
      channels.remove(channel.getName(), channel);
   }

   void send(String event, Object data, String name, Ack ack) {
      JSONObject frame = new JSONObject().put("event", event).put("data", data == null ? JSONObject.NULL : data);
      if (ack != null) {
         int id = cid.incrementAndGet();
         pending.put(id, new Object[] { name, ack });
         frame.put("cid", id);
      }
      WebSocketClient c = client;
      if (c != null && c.isOpen()) c.send(frame.toString());
      else if (ack != null) {
         pending.remove(frame.getInt("cid"));
         ack.call(name, "not connected", null);
      }
   }

   private void received(String message) {
      if (message.equals("#1")) {
         client.send("#2");
         return;
      }
      try {
         JSONObject frame = new JSONObject(message);
         if (frame.has("rid")) {
            Object[] call = pending.remove(frame.getInt("rid"));
            if (call != null)
               ((Ack)call[1]).call((String)call[0], frame.isNull("error") ? null : frame.get("error"), frame.opt("data"));
         }
         else if ("#publish".equals(frame.str("event"))) {
            JSONObject data = frame.getJSONObject("data");
            Channel channel = channels.get(data.str("channel"));
            if (channel != null) channel.publish(data.opt("data"));
         }
      }
      catch (RuntimeException e) {
         if (logging) System.err.println("socket: unreadable frame " + message + ": " + e);
      }
   }
}
