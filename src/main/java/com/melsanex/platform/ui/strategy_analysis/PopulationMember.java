package com.melsanex.platform.ui.strategy_analysis;

import com.melsanex.platform.sdk.common.Settings;

/** A member of a genetic optimization's population: its settings, their key and their fitness. */
class PopulationMember {
  private final String key;
  private final Settings settings;
  private double metric;

  PopulationMember(String key, Settings settings) {
    this.key = key;
    this.settings = settings;
  }

  String getKey() { return key; }
  Settings getSettings() { return settings; }
  double getMetric() { return metric; }
  void setMetric(double metric) { this.metric = metric; }
}
