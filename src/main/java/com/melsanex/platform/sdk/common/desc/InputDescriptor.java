package com.melsanex.platform.sdk.common.desc;

import com.melsanex.platform.sdk.common.Enums;

/**
 * The value a study is computed from. By default the choices are the bar inputs; overlay studies
 * may also offer other studies' values. A descriptor built with its own list of choices is
 * discrete and keeps that list.
 */
public class InputDescriptor extends SettingDescriptor
{
  private Object[] inputs;
  private boolean discreteValues;

  public InputDescriptor(String name, String label, Object defaultValue)
  {
    super(name, label, defaultValue);
    inputs = Enums.BarInput.values();
  }

  public InputDescriptor(String name, String label, Object[] inputs, Object defaultValue)
  {
    super(name, label, defaultValue);
    this.inputs = inputs;
    discreteValues = true;
  }

  public Object[] getInputs() { return inputs; }
  public void setInputs(Object[] inputs) { this.inputs = inputs; }
  public boolean isDiscreteValues() { return discreteValues; }
}
