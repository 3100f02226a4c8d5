package com.lightstreamer.ls_client;

/**
 * Stand-in for the old Lightstreamer push client's connection settings (the client library is served by
 * no registry; see com.lightstreamer.ls_proxy.LSProxy): where the push server is and whom to log in as.
 */
public class ConnectionInfo {
  /** The push server's base URL, e.g. http://localhost:8747/ */
  public String pushServerUrl;
  public String user;
  public String password;
  /** The adapter set the server is asked to serve the items from. */
  public String adapter;
}
