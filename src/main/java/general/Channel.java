package general;

import app.config.ChannelSettings;
import app.trendline.ChannelComponent;

import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Graph;

/** A channel: a trend line with a parallel through a third point. */
public class Channel extends ChannelComponent
{
  public Channel(DrawableArea area) { super(area); }
  public Channel(ChannelSettings settings, Graph graph) { super(settings, graph); }
  /** Its line from p0 to p1, the parallel from p2 to p3 (pixels). */
  public Channel(Graph graph, java.awt.geom.Point2D p0, java.awt.geom.Point2D p1, java.awt.geom.Point2D p2, java.awt.geom.Point2D p3) { super(graph, p0, p1, p2, p3); }
}
