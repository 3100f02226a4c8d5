package general;

import app.config.WedgeData;
import app.trendline.Wedge;

import com.melsanex.platform.common.Enums.WedgeType;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Graph;

/** Two lines from a common point to two free points. */
public class FreeWedge extends Wedge
{
  public FreeWedge(DrawableArea area)
  {
    super(area);
    getWedgeData().setWedgeType(WedgeType.FREE_FORM);
  }

  public FreeWedge(WedgeData data, Graph graph) { super(data, graph); }
}
