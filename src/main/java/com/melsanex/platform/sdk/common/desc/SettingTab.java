package com.melsanex.platform.sdk.common.desc;

import java.util.ArrayList;
import java.util.List;

/** A tab of the study settings dialog. */
public class SettingTab
{
  private String name;
  private List<SettingGroup> groups = new ArrayList<>();

  public SettingTab(String name) { this.name = name; }

  public String getName() { return name; }

  public void addGroup(SettingGroup group) { groups.add(group); }

  /** Adds a new group with the given label and returns it. */
  public SettingGroup addGroup(String label)
  {
    SettingGroup group = new SettingGroup(label);
    addGroup(group);
    return group;
  }

  public List<SettingGroup> getGroups() { return groups; }
}
