package com.lightstreamer.ls_proxy;

import java.util.Map;

/**
 * Stand-in for the old Lightstreamer push client's update callback (see LSProxy): told each update of an
 * item it subscribed, on the connection's reading thread.
 */
public interface UpdateListener {
  /** The item's values, field name to value as the server sent it, of the fields this listener asked for. */
  void onUpdate(Item item, Map<String, String> values);
}
