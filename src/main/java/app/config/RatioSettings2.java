package app.config;

import java.util.List;

import org.json.JSONObject;

import com.melsanex.platform.common.Enums.Coordinate;
import com.melsanex.platform.common.Enums.RatioOrigin;
import com.melsanex.platform.databean.DataBean;
import com.melsanex.platform.ui.draw.Anchor;

/**
 * The settings of a disjoint ratio: a source range (whose height the ratios are of) and a
 * measurement range elsewhere, the ratios its level handles were dragged to at either end (as a
 * part of the source height past the measurement's start or end), and how far right of the
 * measurement the level labels sit, in pixels.
 */
public class RatioSettings2 extends RatioSettings
{
  private double startRatio = 0, endRatio = 0, labelOffset = 100;

  public RatioSettings2() {}

  public RatioSettings2(Anchor srcStart, Anchor srcEnd, Anchor start, Anchor end)
  {
    setCoordinate(Coordinate.SRC_START, srcStart);
    setCoordinate(Coordinate.SRC_END, srcEnd);
    setCoordinate(Coordinate.START, start);
    setCoordinate(Coordinate.END, end);
  }

  public double getStartRatio() { return startRatio; }
  public void setStartRatio(double r) { startRatio = r; }
  public double getEndRatio() { return endRatio; }
  public void setEndRatio(double r) { endRatio = r; }
  public double getLabelOffset() { return labelOffset; }
  public void setLabelOffset(double x) { labelOffset = x; }

  /** Where the level lines start: at the measurement's start or end point. */
  public RatioOrigin getOrigin() { return getOrigin2(); }

  @Override
  public void copyFrom(DataBean obj)
  {
    super.copyFrom(obj);
    if (!(obj instanceof RatioSettings2)) return;
    RatioSettings2 s = (RatioSettings2)obj;
    startRatio = s.startRatio;
    endRatio = s.endRatio;
    labelOffset = s.labelOffset;
  }

  @Override
  public List getNVPs()
  {
    List l = super.getNVPs();
    l.add(nvp("startRatio", startRatio, 0d));
    l.add(nvp("endRatio", endRatio, 0d));
    l.add(nvp("labelOffset", labelOffset, 100d));
    return l;
  }

  @Override
  public void fromJSON(JSONObject json)
  {
    super.fromJSON(json);
    startRatio = json.getDouble("startRatio", 0d);
    endRatio = json.getDouble("endRatio", 0d);
    labelOffset = json.getDouble("labelOffset", 100d);
  }
}
