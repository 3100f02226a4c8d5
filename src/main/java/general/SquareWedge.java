package general;

import app.config.WedgeData;
import app.trendline.Wedge;

import com.melsanex.platform.common.Enums.WedgeType;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Graph;

/** Two lines from a common point whose ends stay level with each other. */
public class SquareWedge extends Wedge
{
  public SquareWedge(DrawableArea area)
  {
    super(area);
    getWedgeData().setWedgeType(WedgeType.SQUARE);
  }

  public SquareWedge(WedgeData data, Graph graph) { super(data, graph); }
}
