package com.melsanex.platform.ui.draw.component.graph;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeListener;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.Enums.AlertInput;
import com.melsanex.platform.databean.Alert;
import com.melsanex.platform.databean.AlertDirectory;
import com.melsanex.platform.databean.DataBean;
import com.melsanex.platform.ui.draw.component.FeatureComponent;
import com.melsanex.platform.ui.draw.Graph;

/**
 * An alert's price on the price graph: a dashed line across the plot at the alert's target value,
 * labelled with the alert's label (or name) at the right end.
 */
public class AlertComponent extends FeatureComponent
{
  private static final Color LINE = new Color(255, 140, 0);
  private static final BasicStroke DASH = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 6, 4 }, 0f);

  private final Graph graph;
  private Alert alert;
  private double y = Double.NaN;
  /** The chart values the alert watches: its input and, when it has one, its target input. */
  private String input, targetInput;
  /** Whether the graph replayed at the last check: a cross starts afresh on the other series. */
  private boolean replaying;
  private final PropertyChangeListener valueListener = e -> checkAlert();

  public AlertComponent(Graph graph, Alert alert)
  {
    super(bean("alert:" + System.identityHashCode(alert)), graph, null);
    this.graph = graph;
    this.alert = alert;
    listen();
  }

  /**
   * Listens to the graph's values of the alert's input and target input (anew, as they may have
   * changed), and checks their current values: a cross starts from them.
   */
  private void listen()
  {
    unlisten();
    if (alert == null || graph == null) return;
    input = alert.getInput() == null ? AlertInput.LAST_PRICE.name() : alert.getInput();
    targetInput = alert.isUseTargetInput() ? alert.getTargetInput() : null;
    graph.addValueListener(input, valueListener);
    graph.addValueListener(targetInput, valueListener);
    replaying = graph.isReplaying();
    checkAlert();
  }

  private void unlisten()
  {
    if (graph == null) return;
    graph.removeValueListener(input, valueListener);
    graph.removeValueListener(targetInput, valueListener);
    input = targetInput = null;
  }

  /**
   * A chart value the alert watches changed: the alert, while it is registered, checks its input
   * against its target; a replaying chart checks only the alerts made on it.
   */
  void checkAlert()
  {
    if (alert == null || input == null || !AlertDirectory.getAll().contains(alert) || graph.isReplaying() && alert.getGraph() != graph) return;
    if (replaying != graph.isReplaying()) {
      replaying = !replaying;
      alert.start();
    }
    Object v = graph.getValue(input);
    Object t = targetInput == null ? Double.valueOf(alert.getTargetValue()) : graph.getValue(targetInput);
    if (v instanceof Number && t instanceof Number) alert.check(((Number)v).doubleValue(), ((Number)t).doubleValue());
  }

  /** Off the graph: it no longer watches the graph's values. */
  @Override
  public void detach()
  {
    unlisten();
    super.detach();
  }

  /** A bean with an id, so the figure is not stored among the graph's drawings. */
  static DataBean bean(String id)
  {
    DataBean b = new DataBean();
    b.setId(id);
    return b;
  }

  public Alert getAlert() { return alert; }

  /** An alert's line has no visibility rule (its model is a plain bean): the chart's menu offers none for it. */
  @Override public boolean supportsVisibility() { return false; }

  /** The alert's settings changed: the line moves to the new value. */
  public void refreshAlert()
  {
    listen();
    layoutFigures();
    refresh();
  }

  /** Places the line at the target value on the graph's scale. */
  public void layoutFigures()
  {
    Rectangle b = graph.getChartBounds();
    if (alert == null || b == null || graph.getMainPanel() == null) return;
    y = graph.getYForPrice(alert.getTargetValue());
    resizeTo(b.x, y - 3, b.width, 6);
  }

  @Override
  protected void paintContents(Graphics2D g)
  {
    if (alert == null || Double.isNaN(y) || !alert.isShowLine()) return;
    Rectangle2D r = getBounds();
    g.setColor(LINE);
    g.setStroke(DASH);
    int yy = (int)Math.round(y);
    g.drawLine((int)r.getMinX(), yy, (int)r.getMaxX(), yy);
    if (!alert.isShowLabel()) return;
    String text = CollectionUtil.isBlank(alert.getLabel()) ? alert.getName() : alert.getLabel();
    if (CollectionUtil.isBlank(text)) return;
    FontMetrics fm = g.getFontMetrics();
    g.drawString(text, (int)r.getMaxX() - fm.stringWidth(text) - 4, yy - 2);
  }
}
