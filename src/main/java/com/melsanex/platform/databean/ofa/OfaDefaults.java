package com.melsanex.platform.databean.ofa;

/** The order flow settings a chart uses until it has its own. */
public class OfaDefaults
{
  private OfaDefaults() {}

  public static OfaSettings getSettings() { return settings; }
  public static OfaColorSettings getColorSettings() { return colorSettings; }

  private static final OfaSettings settings = new OfaSettings();
  private static final OfaColorSettings colorSettings = new OfaColorSettings();
}
