/*
 * Adds two guide heights, one for the projected range and one for the source range, to the ratio
 * settings, and carries them through copying, name-value export and JSON reading after the
 * superclass has handled its own state.
 */
package app.config;

import java.util.List;

import org.json.JSONObject;

import com.melsanex.platform.common.Enums.Coordinate;
import com.melsanex.platform.databean.DataBean;
import com.melsanex.platform.ui.draw.Anchor;

/**
 * The settings of a time range ratio: the source range and the projected range (their start and
 * end points), and how high their guides rise above the points, in pixels.
 */
public class TimeRangeSettings extends RatioSettings
{
  /**
   * Both start at 40; the setters clamp negatives to zero, so setGuideHeight(-5) stores 0.
   */
  private double guideHeight = 40, sourceGuideHeight = 40;

  public TimeRangeSettings() {}

  public TimeRangeSettings(Anchor srcStart, Anchor srcEnd, Anchor start, Anchor end, boolean extended)
  {
    setCoordinate(Coordinate.SRC_START, srcStart);
    setCoordinate(Coordinate.SRC_END, srcEnd);
    setCoordinate(Coordinate.START, start);
    setCoordinate(Coordinate.END, end);
    setExtended(extended);
  }

  public double getGuideHeight() { return guideHeight; }
  public void setGuideHeight(double h) { guideHeight = Math.max(0, h); }
  public double getSourceGuideHeight() { return sourceGuideHeight; }
  public void setSourceGuideHeight(double h) { sourceGuideHeight = Math.max(0, h); }

  @Override
  public void copyFrom(DataBean obj)
  {
    super.copyFrom(obj);
    // The superclass copy runs first; the heights change only when the source is also a
    // TimeRangeSettings.
    if (!(obj instanceof TimeRangeSettings)) return;
    guideHeight = ((TimeRangeSettings)obj).guideHeight;
    sourceGuideHeight = ((TimeRangeSettings)obj).sourceGuideHeight;
  }

  @Override
  public List getNVPs()
  {
    List l = super.getNVPs();
    // The third argument is the same 40 that fromJSON falls back to.
    l.add(nvp("guideHeight", guideHeight, 40d));
    l.add(nvp("sourceGuideHeight", sourceGuideHeight, 40d));
    return l;
  }

  @Override
  public void fromJSON(JSONObject json)
  {
    super.fromJSON(json);
    // A missing key yields 40.
    guideHeight = json.getDouble("guideHeight", 40d);
    sourceGuideHeight = json.getDouble("sourceGuideHeight", 40d);
  }
}
