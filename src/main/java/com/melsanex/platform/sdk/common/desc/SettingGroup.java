package com.melsanex.platform.sdk.common.desc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A titled group of rows in a settings tab; each row holds one or more settings side by side. */
public class SettingGroup
{
  private String label;
  private List<List<SettingDescriptor>> rows = new ArrayList<>();

  public SettingGroup(String label) { this.label = label; }

  public String getLabel() { return label; }

  public void addRow(SettingDescriptor... settings) { rows.add(new ArrayList<>(Arrays.asList(settings))); }

  public List<List<SettingDescriptor>> getRows() { return rows; }
}
