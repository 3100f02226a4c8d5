package com.melsanex.platform.databean;

/** Told that a list of beans has changed. */
@FunctionalInterface
public interface UpdateListener
{
  void updated();
}
