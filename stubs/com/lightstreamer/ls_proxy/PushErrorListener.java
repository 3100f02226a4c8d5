package com.lightstreamer.ls_proxy;

/**
 * Stand-in for the old Lightstreamer push client's error callback (see LSProxy): told when the server
 * refuses a subscription or the connection breaks.
 */
public interface PushErrorListener {
  void onError(String message);
}
