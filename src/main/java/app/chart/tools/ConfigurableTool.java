package app.chart.tools;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javafx.scene.input.MouseEvent;

import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Figure;

/**
 * A tool that places a new figure: the user drags a box (or just clicks, for single click tools)
 * and onMouseClick builds the figure in it. The figure takes the saved defaults of the tool.
 */
public abstract class ConfigurableTool extends ChartMouseTool
{
  private String defaultsId;
  private Point2D start, lastStart;

  public ConfigurableTool(CompositeGraph chart)
  {
    super(chart);
  }

  public String getDefaultsId() { return defaultsId; }
  public void setDefaultsId(String defaultsId) { this.defaultsId = defaultsId; }

  /** True when a plain click places the figure; false when the user drags its box first. */
  protected boolean isSingleClickTool() { return true; }

  @Override
  protected void mousePressed(DrawableArea area, MouseEvent e)
  {
    start = pointAt(e.getX(), e.getY());
    lastStart = start;
    busy = true;
    if (!isSingleClickTool()) area.startOverlay((int)e.getX(), (int)e.getY(), (int)e.getX(), (int)e.getY());
  }

  @Override
  public void mouseDragged(MouseEvent e)
  {
    DrawableArea area = areaOf(e);
    if (start == null || area == null || isSingleClickTool()) return;
    double x = Math.min(start.getX(), e.getX()), y = Math.min(start.getY(), e.getY());
    area.updateOverlay(new Rectangle2D.Double(x, y, Math.abs(e.getX() - start.getX()), Math.abs(e.getY() - start.getY())));
    area.repaintAll();
  }

  @Override
  public void mouseReleased(MouseEvent e)
  {
    DrawableArea area = areaOf(e);
    if (start == null || area == null) return;
    start = null;
    if (!isSingleClickTool()) onMouseClick(e, area);
  }

  @Override
  public void mouseClicked(MouseEvent e)
  {
    if (!isSingleClickTool()) return;
    DrawableArea area = areaOf(e);
    if (area != null) onMouseClick(e, area);
  }

  /** Where the last press (the start of the box being dragged) was. */
  protected Point2D getStart() { return lastStart; }

  /** Prepares a new figure before it is placed; tools with settings of their own override it. */
  protected void configure(Figure f) {}

  protected Point2D toPoint(double x, double y)
  {
    return pointAt(x, y);
  }

  /** Ends the placing; the chart goes back to its default tool when the settings ask for it. */
  protected void finishEdit()
  {
    busy = false;
    start = null;
    onFinish();
    if (AppSettings.isRevertToDefaultTool()) applyWindowCursor();
  }
}
