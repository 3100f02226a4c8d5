/*
 * Builds an angle wedge that extends to the right edge by setting its WedgeData after the Wedge
 * constructor has run.
 */
package general;

import app.config.WedgeData;
import app.trendline.Wedge;

import com.melsanex.platform.common.Enums.WedgeType;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Graph;

/** An angle wedge whose lines run to the right edge. */
public class ExtendedAngleWedge extends Wedge
{
  public ExtendedAngleWedge(DrawableArea area)
  {
    super(area);
    // Both setters act on the WedgeData held after super(area). They run only for a new drawing.
    getWedgeData().setWedgeType(WedgeType.ANGLE);
    getWedgeData().setExtend(true);
  }

  /**
   * The saved data is taken as given, and type and extend are not forced here.
   */
  public ExtendedAngleWedge(WedgeData data, Graph graph) { super(data, graph); }
}
