package com.melsanex.platform.databean;

/** Told when AlertDirectory adds, changes or removes an alert, or records one firing. */
public interface AlertListener
{
  default void onAlertAdded(Alert alert) {}
  default void onAlertRemoved(Alert alert) {}
  default void onAlertChanged(Alert alert) {}
  default void onAlertHistoryAdded(Alert alert, AlertHistory history) {}
  default void onHistoryChanged(AlertHistory history) {}
}
