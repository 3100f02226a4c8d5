package io.github.sac;

/**
 * Stands in for the SocketCluster Java client's Socket.Channel (io.github.sac:SocketclusterClientJava, not
 * served by any registry): a channel of a Socket, made by Socket.createChannel(name), subscribed and
 * unsubscribed over the socket, and handing what is published on it to its listener.
 */
public class Channel {
   private final Socket socket;
   private final String name;
   private volatile Listener listener;

   Channel(Socket socket, String name) {
      this.socket = socket;
      this.name = name;
   }

   public String getName() {
      return name;
   }

   /** Subscribes the channel (#subscribe); the ack hears the server's answer. */
   public void subscribe(Ack ack) {
      socket.send("#subscribe", new org.json.JSONObject().put("channel", name), name, ack);
   }

   /** Sets the listener of what is published on the channel. */
   public void onMessage(Listener listener) {
      this.listener = listener;
   }

   /** Unsubscribes the channel (#unsubscribe); nothing published on it is heard after. */
   public void unsubscribe() {
      listener = null;
      socket.remove(this);
      socket.send("#unsubscribe", name, name, null);
   }

   void publish(Object data) {
      Listener l = listener;
      if (l != null) l.call(name, data);
   }
}
