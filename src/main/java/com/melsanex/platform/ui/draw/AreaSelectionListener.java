package com.melsanex.platform.ui.draw;

import java.util.List;

/** Told when the selected figures of a drawing area change. */
public interface AreaSelectionListener
{
  void selected(List figures);
}
