package com.lightstreamer.ls_proxy;

/**
 * Stand-in for the old Lightstreamer push client's status callback (see LSProxy): told each change of the
 * connection's status, one of LSProxy's CONNECTING, CONNECTED or DISCONNECTED.
 */
public interface PushStatusListener {
  void onStatusChange(String status);
}
