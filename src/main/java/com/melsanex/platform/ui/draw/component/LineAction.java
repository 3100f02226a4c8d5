package com.melsanex.platform.ui.draw.component;

import com.melsanex.platform.databean.DataBean;

/** A change a menu item makes to the line settings of the figure it was opened on. */
public interface LineAction
{
  void apply(DataBean settings);
}
