package com.melsanex.platform.common;

/**
 * The JSON helpers of JsonSupport under the name most panels implement.
 */
public interface MWJsonUtil extends JsonSupport
{
  /** A table is saved as its column layout, as tableNVP writes it. */
  default String toNVP(String name, javafx.scene.control.TableView table) { return tableNVP(name, table); }
}
