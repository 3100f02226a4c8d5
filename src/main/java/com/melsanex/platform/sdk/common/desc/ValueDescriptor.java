package com.melsanex.platform.sdk.common.desc;

import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Settings;

/**
 * A value a study exports per bar: the key it is stored under in the data series, its type, its
 * label and the settings whose values complete the label.
 */
public class ValueDescriptor
{
  private Object key;
  private Enums.ValueType type;
  private String label;
  private String[] labelSettings;

  public ValueDescriptor(Object key, String label, String[] labelSettings)
  {
    this(key, Enums.ValueType.DOUBLE, label, labelSettings);
  }

  public ValueDescriptor(Object key, Enums.ValueType type, String label, String[] labelSettings)
  {
    this.key = key;
    this.type = type;
    this.label = label;
    this.labelSettings = labelSettings;
  }

  public Object getKey() { return key; }

  /** The key as a name: an enum key gives its constant name. */
  public String getKeyAsString()
  {
    if (key instanceof Enum) return ((Enum)key).name();
    return String.valueOf(key);
  }

  public Enums.ValueType getType() { return type; }

  public String getLabel() { return label; }

  /** Lists show the value by its label. */
  @Override
  public String toString() { return label; }

  public String[] getLabelSettings() { return labelSettings; }

  /**
   * The label followed by the current values of its label settings, for example "MA (CLOSE, 20)".
   * Settings without a value are left out.
   */
  public String getLabel(Settings settings)
  {
    String values = Settings.format(settings, labelSettings);
    if (values.isEmpty()) return label;
    return label + " (" + values + ")";
  }
}
