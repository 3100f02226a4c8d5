/*
 * A line or point setting whose default PathInfo is built either from color, width and dash or
 * from a point type and size. The constructors only fill that PathInfo and the disable option; the
 * other option flags are changed through their setters afterwards and never touch the PathInfo.
 */
package com.melsanex.platform.sdk.common.desc;

import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.PathInfo;

import java.awt.Color;

/** A line (or point) setting; its default value is a PathInfo. */
public class PathDescriptor extends SettingDescriptor
{
  private boolean supportsDisable;
  private boolean supportsMaxPoints;
  /**
   * Color policy, shade type and show points are offered unless switched off; disable and max
   * points are off unless switched on.
   */
  private boolean supportsColorPolicy = true;
  private boolean supportsShadeType = true;
  private boolean supportsShowPoints = true;

  public PathDescriptor(String name, String label, Color color, float width, float[] dash, boolean enabled, boolean continuous, boolean supportsDisable)
  {
    // The same as the next constructor with showPoints false.
    this(name, label, color, width, dash, enabled, continuous, false, supportsDisable);
  }

  /** showPoints marks each value with a point as well. */
  public PathDescriptor(String name, String label, Color color, float width, float[] dash, boolean enabled, boolean continuous, boolean showPoints, boolean supportsDisable)
  {
    // The PathInfo constructor takes no showPoints, so it is set on the new default right after.
    super(name, label, new PathInfo(color, width, dash, enabled, continuous));
    ((PathInfo)getDefaultValue()).setShowPoints(showPoints);
    this.supportsDisable = supportsDisable;
  }

  /**
   * Point-based form: the PathInfo gets a point type and size instead of a width and dash, and
   * showPoints is left as PathInfo sets it.
   */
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
  public boolean isSupportsShadeType() { return supportsShadeType; }
  public void setSupportsShadeType(boolean supportsShadeType) { this.supportsShadeType = supportsShadeType; }
  public boolean isSupportsShowPoints() { return supportsShowPoints; }
  public void setSupportsShowPoints(boolean supportsShowPoints) { this.supportsShowPoints = supportsShowPoints; }
}
