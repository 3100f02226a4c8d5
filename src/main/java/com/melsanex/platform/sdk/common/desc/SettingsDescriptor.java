package com.melsanex.platform.sdk.common.desc;

import java.util.ArrayList;
import java.util.List;

/** Describes the settings of a study: tabs of groups of settings, and which enable which. */
public class SettingsDescriptor
{
  private List<SettingTab> tabs = new ArrayList<>();
  private List<EnabledDependency> dependencies = new ArrayList<>();

  public void addTab(SettingTab tab) { tabs.add(tab); }

  /** Adds a new tab with the given name and returns it. */
  public SettingTab addTab(String name)
  {
    SettingTab tab = new SettingTab(name);
    addTab(tab);
    return tab;
  }

  public List<SettingTab> getTabs() { return tabs; }

  public void addDependency(EnabledDependency dependency) { dependencies.add(dependency); }

  public List<EnabledDependency> getDependencies() { return dependencies; }

  /** All settings in tab, group and row order. */
  public List<SettingDescriptor> getSettings()
  {
    List<SettingDescriptor> list = new ArrayList<>();
    for(SettingTab tab : tabs)
      for(SettingGroup group : tab.getGroups())
        for(List<SettingDescriptor> row : group.getRows())
          list.addAll(row);
    return list;
  }

  /** The setting stored under the given key, or null. */
  public SettingDescriptor getSetting(String name)
  {
    for(SettingDescriptor sd : getSettings())
      if (sd.getName() != null && sd.getName().equals(name)) return sd;
    return null;
  }
}
