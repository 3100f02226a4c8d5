package com.melsanex.platform.ui.draw;

import java.util.ArrayList;
import java.util.List;

import app.config.ComponentSettings;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.databean.Analysis;
import com.melsanex.platform.ui.draw.component.shape.CalloutShape;
import com.melsanex.platform.ui.draw.component.shape.LabelShape;

import studies.StrategyStudy;

/**
 * The chart menu's actions on an analysis and its figures (the drawing actions under the name
 * the menus use): cut, copy, paste, select and delete figures, export, print and save the chart.
 */
public class AnalysisActions extends DrawActions
{
  /** Selects every figure of every graph that can be selected. */
  public static void selectAll(CompositeGraph chart)
  {
    if (chart == null) return;
    for (Graph g : chart.getGraphs()) {
      List<Figure> l = new ArrayList<>();
      for (Figure f : g.getFigures()) if (f.isClickable() && !f.isHidden()) l.add(f);
      if (!l.isEmpty()) g.selectFigures(l, l.get(0));
    }
  }

  /** Selects the commentary: callouts, labels and other figures that show a text. */
  public static void selectAllCommentary(CompositeGraph chart)
  {
    if (chart == null) return;
    for (Graph g : chart.getGraphs()) {
      List<Figure> l = new ArrayList<>();
      for (Figure f : g.getFigures()) if (isText(f)) l.add(f);
      if (!l.isEmpty()) g.selectFigures(l, l.get(0));
    }
  }

  public static void selectAllOfType(CompositeGraph chart, Class type) { selectFiguresOfType(chart, type); }

  private static boolean isText(Figure f)
  {
    if (f instanceof CalloutShape || f instanceof LabelShape) return true;
    ComponentSettings s = f.getAttributes();
    return s != null && !CollectionUtil.isBlank(s.getText());
  }

  /** Whether a selected figure shows a text (so its font can be made larger or smaller). */
  public static boolean hasTextFigures(CompositeGraph chart)
  {
    if (chart == null) return false;
    for (Object f : chart.getSelectedFigures()) if (f instanceof Figure && isText((Figure)f)) return true;
    return false;
  }

  /** Deletes the selected figures of every graph; a strategy goes as removeStrategy takes it (an active one stays, with a warning). */
  public static void deleteSelected(CompositeGraph chart)
  {
    if (chart == null) return;
    List<StrategyStudy> strategies = new ArrayList<>();
    for (Graph g : chart.getGraphs()) {
      List sel = g.getSelectedFigures();
      if (CollectionUtil.isEmpty(sel)) continue;
      sel = new ArrayList(sel);
      for (Object f : sel) if (f instanceof StrategyStudy) strategies.add((StrategyStudy)f);
      sel.removeAll(strategies);
      if (!sel.isEmpty()) g.deleteFigures(sel);
    }
    for (StrategyStudy s : strategies) chart.removeStrategy(s);
  }

  /** Writes the chart's current analysis to a file the user picks. */
  public static void exportAnalysis(CompositeGraph chart)
  {
    if (chart == null || chart.getAnalysis() == null) return;
    exportAnalysis(getExportedAnalysis(chart));
  }

  /** The analysis as the chart shows it, saved or not (its stored data is null until the first save). */
  public static Analysis getExportedAnalysis(CompositeGraph chart)
  {
    Analysis a = new Analysis(chart.getAnalysis().getCurrentAnalysis().getName(), chart.getInstrument());
    a.setData(chart.toJSONString());
    return a;
  }

  public static void print(CompositeGraph chart) { print2(chart); }
}
