/*
 * Builds a square wedge that extends to the right edge by setting its WedgeData after the Wedge
 * constructor has run.
 */
package general;

import app.config.WedgeData;
import app.trendline.Wedge;

import com.melsanex.platform.common.Enums.WedgeType;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Graph;

/** A square wedge whose lines run to the right edge. */
public class ExtendedSquareWedge extends Wedge
{
  public ExtendedSquareWedge(DrawableArea area)
  {
    super(area);
    // Both setters act on the WedgeData held after super(area). They run only for a new drawing.
    getWedgeData().setWedgeType(WedgeType.SQUARE);
    getWedgeData().setExtend(true);
  }

  /**
   * The saved data is taken as given, and type and extend are not forced here.
   */
  public ExtendedSquareWedge(WedgeData data, Graph graph) { super(data, graph); }
}
