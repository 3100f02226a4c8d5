package com.melsanex.platform.sdk.common.desc;

/**
 * One setting shown in the study settings dialog: the key it is stored under, its label and its
 * default value.
 */
public abstract class SettingDescriptor
{
  private String name;
  private String label;
  private Object defaultValue;
  private boolean enabled = true;
  private int gridWidth = 1;

  protected SettingDescriptor(String name, String label, Object defaultValue)
  {
    this.name = name;
    this.label = label;
    this.defaultValue = defaultValue;
  }

  public String getName() { return name; }
  public String getLabel() { return label; }
  public Object getDefaultValue() { return defaultValue; }
  public void setDefaultValue(Object defaultValue) { this.defaultValue = defaultValue; }
  public boolean isEnabled() { return enabled; }
  public void setEnabled(boolean enabled) { this.enabled = enabled; }
  /** The number of dialog grid columns the editor spans. */
  public int getGridWidth() { return gridWidth; }
  public void setGridWidth(int gridWidth) { this.gridWidth = gridWidth; }
}
