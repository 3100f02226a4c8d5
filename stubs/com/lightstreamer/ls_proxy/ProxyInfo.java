package com.lightstreamer.ls_proxy;

/**
 * Stand-in for the old Lightstreamer push client's proxy settings (see LSProxy). Nothing sets a proxy,
 * so the connection is always direct.
 */
public class ProxyInfo {
}
