package com.melsanex.platform.ui.draw.component;

import com.melsanex.platform.databean.DataBean;

/** A change a menu item makes to the settings of the figure it was opened on. */
public interface SettingsAction
{
  void apply(DataBean settings);
}
