package com.melsanex.platform.ui.draw.component.graph;

import java.awt.FontMetrics;
import java.awt.Graphics2D;

import app.ui.fonts.UIUtil;
import prefs.UIPrefs;

import com.melsanex.platform.databean.ChartTemplate;
import com.melsanex.platform.ui.draw.Graph;

/** The name of a chart template in use, listed at the top left of the price graph. */
public class TemplateFigure extends GraphFigure
{
  private final ChartTemplate template;
  private double x, y;

  public TemplateFigure(Graph graph, ChartTemplate template)
  {
    super(graph);
    this.template = template;
  }

  public ChartTemplate getTemplate() { return template; }

  public void setOffset(int x, int y)
  {
    this.x = x;
    this.y = y;
  }

  /** Sizes the figure to the template's name at its place. */
  public void layout()
  {
    FontMetrics fm = UIUtil.getFontMetrics(UIPrefs.getLegendFont());
    String name = template == null || template.getName() == null ? "" : template.getName();
    resizeTo(x, y, fm.stringWidth(name) + 4, fm.getHeight());
  }

  @Override
  protected void paintContents(Graphics2D g)
  {
    if (template == null || template.getName() == null) return;
    g.setFont(UIPrefs.getLegendFont());
    g.setColor(getGraph() == null ? java.awt.Color.GRAY : getGraph().getTheme().AXIS_TEXT);
    g.drawString(template.getName(), (int)x + 2, (int)y + g.getFontMetrics().getAscent());
  }
}
