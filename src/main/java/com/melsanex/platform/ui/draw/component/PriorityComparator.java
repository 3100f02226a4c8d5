package com.melsanex.platform.ui.draw.component;

import java.util.Comparator;

import app.config.OverlaySettings;
import app.config.StudyConfig;
import app.config.WaveData;

import com.melsanex.platform.databean.DataBean;

/**
 * Orders the stored items of a graph for loading: instrument overlays first, then studies on the
 * bars, then studies on other studies, then drawings, and waves last (they attach to each other).
 * Descending order reverses it (for saving or removing).
 */
public class PriorityComparator implements Comparator<DataBean>
{
  private final boolean ascending;

  public PriorityComparator(boolean ascending) { this.ascending = ascending; }

  @Override
  public int compare(DataBean a, DataBean b)
  {
    int c = Integer.compare(priority(a), priority(b));
    return ascending ? c : -c;
  }

  static int priority(DataBean b)
  {
    if (b instanceof OverlaySettings) return 0;
    if (b instanceof StudyConfig) return ((StudyConfig)b).getSourceId() == null ? 1 : 2;
    if (b instanceof WaveData) return 4;
    return 3;
  }
}
