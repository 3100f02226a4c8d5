package app.config;

import java.util.List;

import org.json.JSONObject;

import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums.Coordinate;
import com.melsanex.platform.common.Enums.WedgeType;
import com.melsanex.platform.databean.DataBean;
import com.melsanex.platform.ui.draw.Anchor;

/**
 * The settings of a wedge: its origin and the ends of its two lines, its kind (free, square,
 * angle), whether the ratio lines are drawn by angle or by value, and whether its sub-lines show.
 */
public class WedgeData extends RatioSettings
{
  private WedgeType wedgeType = WedgeType.FREE_FORM;
  private boolean angleLines = true;
  private boolean showSubLines = false;

  public WedgeData() {}

  public WedgeData(Anchor origin, Anchor end1, Anchor end2, WedgeType type)
  {
    setCoordinate(Coordinate.ORIGIN, origin);
    setCoordinate(Coordinate.END_POINT1, end1);
    setCoordinate(Coordinate.END_POINT2, end2);
    if (type != null) wedgeType = type;
    // A new wedge draws its extra lines by the chart settings' wedge line method
    angleLines = AppSettings.isWedgeAngle();
  }

  public WedgeType getWedgeType() { return wedgeType; }
  public void setWedgeType(WedgeType t) { if (t != null) wedgeType = t; }
  public boolean isAngleLines() { return angleLines; }
  public void setAngleLines(boolean b) { angleLines = b; }
  public boolean isShowSubLines() { return showSubLines; }
  public void setShowSubLines(boolean b) { showSubLines = b; }
  /** Whether the area between the lines is filled. */
  public boolean isFilled() { return isShowFill(); }

  @Override
  public void copyFrom(DataBean obj)
  {
    super.copyFrom(obj);
    if (!(obj instanceof WedgeData)) return;
    WedgeData w = (WedgeData)obj;
    wedgeType = w.wedgeType;
    angleLines = w.angleLines;
    showSubLines = w.showSubLines;
  }

  @Override
  public List getNVPs()
  {
    List l = super.getNVPs();
    l.add(nvp("wedgeType", wedgeType));
    l.add(nvp("angleLines", angleLines, true));
    l.add(nvp("showSubLines", showSubLines, false));
    return l;
  }

  @Override
  public void fromJSON(JSONObject json)
  {
    super.fromJSON(json);
    if (json.has("wedgeType")) wedgeType = WedgeType.valueOf(json.str("wedgeType"));
    angleLines = json.is("angleLines", true);
    showSubLines = json.is("showSubLines", false);
  }
}
