package com.melsanex.platform.premium_study.hurst;

/**
 * The workspace's saved Hurst cycle study settings under the name the start and save call them
 * by; they are kept by HurstSettings.
 */
public class HurstStudies
{
  public static void load() { HurstSettings.load(); }

  public static void save() { HurstSettings.save(); }
}
