package com.melsanex.platform.ui.draw.component;

import java.util.ArrayList;
import java.util.List;

import com.melsanex.platform.common.Enums.AlertOperator;
import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.DataBean;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.NVP;
import com.melsanex.platform.ui.draw.FigureHost;
import com.melsanex.platform.ui.draw.Graph;

/**
 * A chart component that belongs to a feature and lives on a graph's bar data: it can
 * carry alerts on its lines, be highlighted, and take part in the price range of the graph.
 */
public abstract class FeatureComponent extends AnalysisComponent
{
  private Feature feature;
  private boolean highlighted = false;
  private int layer = 0;
  private int order = 0;
  private List alertValues = new ArrayList();

  public FeatureComponent(DataBean bean, FigureHost graph, Feature feature)
  {
    super(bean, graph);
    this.feature = feature;
  }

  public Feature getFeature() { return feature; }

  public boolean isHighlighted() { return highlighted; }
  public void setHighlighted(boolean h)
  {
    if (highlighted == h) return;
    highlighted = h;
    refresh();
  }

  /** The alert values (line names with their conditions) set on the component. */
  public List getAlertValues() { return alertValues; }
  public void setAlertValues(List values) { alertValues = values == null ? new ArrayList() : values; }

  /** The points the user can put an alert on. */
  public List getPoints() { return getResizePoints() == null ? new ArrayList() : new ArrayList(getResizePoints()); }

  /**
   * The alert operators the line named by the pair offers; empty when it has none of its own, and
   * the alert editor then offers the general conditions.
   */
  public List<AlertOperator> getValues(NVP line) { return new ArrayList<>(); }

  public int getLayer() { return layer; }
  public void setLayer(int layer) { this.layer = layer; }
  /** The place of the figure among the figures of its layer. */
  public int getDrawingOrder() { return order; }
  public void setDrawingOrder(int order) { this.order = order; }

  public boolean isTransparent() { return false; }
  /** Hidden with the chart's trend lines (Show Trend Lines). */
  public boolean isLineFigure() { return false; }
  /** Hidden with the chart's analysis (Show Analysis): every drawing but the trading ones (orders, trade history). */
  public boolean isOverlayFigure() { return feature != null && feature != Feature.TRADE; }
  /** Hidden with the chart's commentary (Show Commentary). */
  public boolean isTextFigure() { return feature == Feature.COMMENTARY; }

  /** The value range the component covers, so the scale can make room; NaN when none. */
  public double getMinValue() { return Double.NaN; }
  public double getMaxValue() { return Double.NaN; }

  /** The last bar index the component reaches. */
  public long getMaxIndex() { return -1; }

  public boolean isVisibleOn(Graph g) { return !isHidden(); }

  /** Lays the component out again after the graph's scale changed. */
  public void layoutFigures() { relayout(0); }
  public void relayout(int flags) { refresh(); }

  public void onBarSizeChanged(BarSize oldSize, BarSize newSize) { relayout(0); }
  public void onBarsUpdated() { relayout(0); }
  public void update(Bar bar) {}
  public void removeBar(Bar bar) {}
}
