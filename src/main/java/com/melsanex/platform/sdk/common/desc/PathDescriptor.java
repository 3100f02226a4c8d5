package com.melsanex.platform.sdk.common.desc;

import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.PathInfo;

import java.awt.Color;

/** A line (or point) setting; its default value is a PathInfo. */
public class PathDescriptor extends SettingDescriptor
{
  private boolean supportsDisable;
  private boolean supportsMaxPoints;
  private boolean supportsColorPolicy = true;

  public PathDescriptor(String name, String label, Color color, float width, float[] dash, boolean enabled, boolean continuous, boolean supportsDisable)
  {
    super(name, label, new PathInfo(color, width, dash, enabled, continuous));
    this.supportsDisable = supportsDisable;
  }

  public PathDescriptor(String name, String label, Color color, Enums.PointType pointType, Enums.Size pointSize, boolean enabled, boolean continuous, boolean supportsDisable)
  {
    super(name, label, new PathInfo(color, pointType, pointSize, enabled, continuous));
    this.supportsDisable = supportsDisable;
  }

  public boolean isSupportsDisable() { return supportsDisable; }
  public boolean isSupportsMaxPoints() { return supportsMaxPoints; }
  public void setSupportsMaxPoints(boolean supportsMaxPoints) { this.supportsMaxPoints = supportsMaxPoints; }
  public boolean isSupportsColorPolicy() { return supportsColorPolicy; }
  public void setSupportsColorPolicy(boolean supportsColorPolicy) { this.supportsColorPolicy = supportsColorPolicy; }
}
