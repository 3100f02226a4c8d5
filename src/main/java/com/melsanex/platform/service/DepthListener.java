package com.melsanex.platform.service;

/**
 * Receives the depth book of a ticker each time it changes.
 */
public interface DepthListener
{
  void bookUpdate(DepthBook book);
}
