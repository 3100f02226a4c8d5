package com.melsanex.platform.sdk.common.desc;

public class BooleanDescriptor extends SettingDescriptor
{
  private boolean showLabel = true;

  public BooleanDescriptor(String name, String label, boolean defaultValue)
  {
    super(name, label, defaultValue);
  }

  /** showLabel false puts the check box in its row without a label column of its own. */
  public BooleanDescriptor(String name, String label, boolean defaultValue, boolean showLabel)
  {
    super(name, label, defaultValue);
    this.showLabel = showLabel;
  }

  public BooleanDescriptor(String name, String label, boolean defaultValue, boolean showLabel, int gridWidth)
  {
    this(name, label, defaultValue, showLabel);
    setGridWidth(gridWidth);
  }

  public boolean isShowLabel() { return showLabel; }
}
