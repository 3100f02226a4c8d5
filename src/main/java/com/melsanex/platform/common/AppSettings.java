package com.melsanex.platform.common;

public class AppSettings implements Commandable
{
  /**
   * Key names for settings entries; the string values, not the constant names, are what get
   * matched.
   */
  public static final String CONNECTION_KEY="connection";
  public static final String MID_KEY="mid";
  public static final String TRIAL_EXPIRES_KEY="trialExpires";
  public static final String TRIAL_EXPIRED_KEY="trialExpired";
  public static final String LEASE_EXPIRES_KEY="leaseExpires";

  /**
   * Starts false; any class can change it at runtime.
   */
  public static boolean brandingOverride=false;

  // Product name shown to the user, depending on the branded edition in use
  public static String getProductName() { return FeatureFlags.isTradingAnalysisEdition() ? "Trading Analysis Powered by ChartForge" : FeatureFlags.isPartnerEdition() ? "Birchwood Markets Powered by ChartForge" : "ChartForge"; }

}
