package io.github.sac;

/**
 * Stands in for the SocketCluster Java client's Ack (io.github.sac:SocketclusterClientJava, not served by
 * any registry): the server's answer to an emitted event or a subscription, its error null when it
 * succeeded.
 */
public interface Ack {
   void call(String name, Object error, Object data);
}
