package general;

import app.config.WedgeData;
import app.trendline.Wedge;

import com.melsanex.platform.common.Enums.WedgeType;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Graph;

/** Two lines from a common point, with the angle between them. */
public class AngleWedge extends Wedge
{
  public AngleWedge(DrawableArea area)
  {
    super(area);
    getWedgeData().setWedgeType(WedgeType.ANGLE);
  }

  public AngleWedge(WedgeData data, Graph graph) { super(data, graph); }
}
