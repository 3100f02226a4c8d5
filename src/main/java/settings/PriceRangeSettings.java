package settings;

import java.util.List;

import org.json.JSONObject;

import com.melsanex.platform.common.Enums.Coordinate;
import com.melsanex.platform.databean.DataBean;
import com.melsanex.platform.ui.draw.Anchor;

/**
 * The settings of a price range: the source range (its top and bottom) and the projected range,
 * and how wide their bands are drawn, in pixels: the source band's left and right widths, the
 * projected band's right width and how far it reaches left.
 */
public class PriceRangeSettings extends app.config.RatioSettings
{
  private double srcLeftWidth = 20, srcRightWidth = 20, rightWidth = 40, leftExtent = 20;

  public PriceRangeSettings() {}

  public PriceRangeSettings(Anchor srcTop, Anchor srcBottom, Anchor top, Anchor bottom, boolean extended)
  {
    setCoordinate(Coordinate.SRC_TOP, srcTop);
    setCoordinate(Coordinate.SRC_BOTTOM, srcBottom);
    setCoordinate(Coordinate.TOP, top);
    setCoordinate(Coordinate.BOTTOM, bottom);
    setExtended(extended);
  }

  public double getSrcLeftWidth() { return srcLeftWidth; }
  public void setSrcLeftWidth(double w) { srcLeftWidth = Math.max(0, w); }
  public double getSrcRightWidth() { return srcRightWidth; }
  public void setSrcRightWidth(double w) { srcRightWidth = Math.max(0, w); }
  public double getRightWidth() { return rightWidth; }
  public void setRightWidth(double w) { rightWidth = Math.max(0, w); }
  public double getLeftExtent() { return leftExtent; }
  public void setLeftExtent(double w) { leftExtent = Math.max(0, w); }

  @Override
  public void copyFrom(DataBean obj)
  {
    super.copyFrom(obj);
    if (!(obj instanceof PriceRangeSettings)) return;
    PriceRangeSettings s = (PriceRangeSettings)obj;
    srcLeftWidth = s.srcLeftWidth;
    srcRightWidth = s.srcRightWidth;
    rightWidth = s.rightWidth;
    leftExtent = s.leftExtent;
  }

  @Override
  public List getNVPs()
  {
    List l = super.getNVPs();
    l.add(nvp("srcLeftWidth", srcLeftWidth, 20d));
    l.add(nvp("srcRightWidth", srcRightWidth, 20d));
    l.add(nvp("rightWidth", rightWidth, 40d));
    l.add(nvp("leftExtent", leftExtent, 20d));
    return l;
  }

  @Override
  public void fromJSON(JSONObject json)
  {
    super.fromJSON(json);
    srcLeftWidth = json.getDouble("srcLeftWidth", 20d);
    srcRightWidth = json.getDouble("srcRightWidth", 20d);
    rightWidth = json.getDouble("rightWidth", 40d);
    leftExtent = json.getDouble("leftExtent", 20d);
  }
}
