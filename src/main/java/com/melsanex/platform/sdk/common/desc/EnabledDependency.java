package com.melsanex.platform.sdk.common.desc;

/**
 * Enables the target settings only while the source setting is on (or off, when the enabling
 * value is false). With a second source, both must be on, or either with or-compare.
 */
public class EnabledDependency
{
  private boolean enableValue = true;
  private String source;
  private String source2;
  private boolean orCompare;
  private String[] targets;

  public EnabledDependency(String source, String... targets)
  {
    this(true, source, targets);
  }

  public EnabledDependency(boolean enableValue, String source, String... targets)
  {
    this.enableValue = enableValue;
    this.source = source;
    this.targets = targets;
  }

  public String getSource() { return source; }
  public String getSource2() { return source2; }
  public void setSource2(String source2) { this.source2 = source2; }
  public boolean isOrCompare() { return orCompare; }
  public void setOrCompare(boolean orCompare) { this.orCompare = orCompare; }
  public String[] getTargets() { return targets; }
  /** The source value that enables the targets. */
  public boolean getEnableValue() { return enableValue; }
}
