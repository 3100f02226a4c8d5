package com.lightstreamer.ls_proxy;

/**
 * Stand-in for the old Lightstreamer push client's item (see LSProxy): an item's name on the push server,
 * the data adapter (group) that serves it, and its mode (MERGE: the latest values; RAW: every update).
 */
public class Item {
  private final String name, adapter, mode;

  public Item(String name, String adapter, String mode) {
    this.name = name;
    this.adapter = adapter;
    this.mode = mode;
  }

  public String getName() { return name; }
  public String getAdapter() { return adapter; }
  public String getMode() { return mode; }

  @Override
  public String toString() { return name; }
}
