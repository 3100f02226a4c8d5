package com.melsanex.platform.ui.draw;

import java.util.List;

/** Told when the selected figures of a chart change. */
public interface SelectionListener extends AreaSelectionListener
{
  void selected(List figures);
}
