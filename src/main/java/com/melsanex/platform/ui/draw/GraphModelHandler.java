package com.melsanex.platform.ui.draw;

import java.util.List;

import model.ModelListener;

/**
 * Listens to the models of a chart's graphs: when drawings come or go (by the user, or by undo),
 * the chart updates what depends on them (the templates in use, the hidden components list).
 */
public class GraphModelHandler implements ModelListener
{
  private final CompositeGraph chart;

  public GraphModelHandler(CompositeGraph chart) { this.chart = chart; }

  @Override public void figuresAdded(List ids) { chart.onModelChanged(); }
  @Override public void figuresRemoved(List ids) { chart.onModelChanged(); }
  @Override public void figuresSelected(List ids, boolean anchor) {}
  @Override public void figureShown(Object id) { chart.onModelChanged(); }
  @Override public void figureHidden(Object id) { chart.onModelChanged(); }
}
