package app.trendline;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

import app.anchor.AnchorPoint;
import app.config.ComponentSettings;

import com.melsanex.platform.common.Enums.Coordinate;
import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.ui.draw.Anchor;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.TextBox;
import com.melsanex.platform.ui.draw.component.DrawComponent;

/**
 * A horizontal line at one price, from its anchor to the right edge of the chart (or across the
 * whole chart when extended left), with the price as a label.
 */
public class PriceLine extends DrawComponent
{
  /** The settings of a price line: its anchor and style. */
  public static class Settings extends ComponentSettings
  {
    public Settings() {}

    public Settings(Anchor anchor, Class figureClass)
    {
      setCoordinate(Coordinate.CENTER, anchor);
      setComponentClass(figureClass);
    }
  }

  private AnchorPoint handle;
  private TextBox label;

  public PriceLine(DrawableArea area)
  {
    this(new Settings(((Graph)area).toDataPoint(new Point2D.Double(40, 60)), PriceLine.class), (Graph)area);
  }

  public PriceLine(Settings settings, Graph graph)
  {
    super(settings, graph, Feature.BASIC_COMPONENTS);
  }

  /** The price (and time) of the line. */
  public Anchor getAnchor() { return getSettings().getCoordinate(Coordinate.CENTER); }

  public double getPrice() { return getAnchor().getPrice(); }

  @Override
  public String getTypeName() { return localize("CMP_HORIZONTAL_LINE"); }

  @Override
  protected void createPoints()
  {
    handle = new AnchorPoint(this, getAnchor());
    addPoint(handle);
  }

  @Override
  protected void createLabels()
  {
    label = new TextBox();
    addLabel(label);
  }

  @Override
  protected void recalculate()
  {
    lines.clear();
    double y = handle.getY();
    double x0 = getSettings().isExtendLeft() ? getVisibleLeft() : handle.getX();
    lines.add(new Line2D.Double(x0, y, getExtendX(), y));
    Graph g = getGraph();
    label.setText(g == null || g.getMainPanel() == null ? String.valueOf(getPrice()) : g.getMainPanel().formatValue(getPrice()));
    label.setTextColor(getLineColor());
    label.pack();
    label.setLocation(getExtendX() - label.getWidth() - 2, y - label.getHeight());
    updateBounds();
  }
}
