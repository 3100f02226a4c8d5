package com.melsanex.platform.sdk.common;

/** Told of each update of an instrument's market depth. */
public interface DOMListener
{
  void update(DOM dom);
}
