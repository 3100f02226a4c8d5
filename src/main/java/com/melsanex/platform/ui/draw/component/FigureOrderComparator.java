package com.melsanex.platform.ui.draw.component;

import java.util.Comparator;

import app.config.StudyConfig;
import app.selsarix.StudyWrapper2;

import com.melsanex.platform.ui.draw.Figure;

/**
 * Orders figures for removal: studies computed from another study come first, then the studies
 * they use, then every other figure, so nothing is removed while something still reads from it.
 */
public class FigureOrderComparator implements Comparator<Figure>
{
  @Override
  public int compare(Figure a, Figure b) { return Integer.compare(rank(a), rank(b)); }

  private static int rank(Figure f)
  {
    if (!(f instanceof StudyWrapper2)) return 2;
    StudyConfig c = ((StudyWrapper2)f).getConfig();
    return c != null && c.getSourceId() != null ? 0 : 1;
  }
}
