package io.github.sac;

/**
 * Stands in for the SocketCluster Java client's Emitter.Listener (io.github.sac:SocketclusterClientJava,
 * not served by any registry): hears what is published on a channel, an org.json JSONObject or JSONArray
 * (or a plain value).
 */
public interface Listener {
   void call(String name, Object data);
}
