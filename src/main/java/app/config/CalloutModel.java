package app.config;

import java.awt.geom.Point2D;
import java.util.List;

import org.json.JSONObject;

import com.melsanex.platform.common.Enums.CalloutType;
import com.melsanex.platform.common.Enums.Coordinate;
import com.melsanex.platform.databean.DataBean;
import com.melsanex.platform.ui.draw.Anchor;

/**
 * The settings of a callout: its text box, the chart point its handle points to (HANDLE), and
 * the shape drawn around the text (balloon, leader line, box, annotation bracket, curly bracket).
 */
public class CalloutModel extends DrawingModel
{
  private CalloutType calloutType = CalloutType.BALLOON;
  /** Where a new callout's box goes, in pixels from its handle, until it is placed. */
  private transient Point2D boxOffset;

  public CalloutModel() {}

  public CalloutModel(Anchor handle, Point2D boxOffset, CalloutType type)
  {
    setCoordinate(Coordinate.HANDLE, handle);
    this.boxOffset = boxOffset;
    if (type != null) calloutType = type;
  }

  /** The user types a callout's text. */
  @Override
  public boolean isTextEditable() { return true; }

  public CalloutType getCalloutType() { return calloutType; }
  public void setCalloutType(CalloutType type) { if (type != null) calloutType = type; }

  public Point2D getBoxOffset() { return boxOffset; }

  /** Boxes and balloons may have rounded corners. */
  public boolean canRound() { return calloutType == CalloutType.BOX || calloutType == CalloutType.BALLOON; }

  /** Boxes and balloons may cast a shadow (brackets and lines have no area). */
  public boolean canShowShadow() { return canRound(); }

  @Override
  public void copyFrom(DataBean obj)
  {
    super.copyFrom(obj);
    if (obj instanceof CalloutModel) calloutType = ((CalloutModel)obj).calloutType;
  }

  @Override
  public List getNVPs()
  {
    List l = super.getNVPs();
    l.add(nvp("calloutType", calloutType));
    return l;
  }

  @Override
  public void fromJSON(JSONObject json)
  {
    super.fromJSON(json);
    if (json.has("calloutType")) calloutType = CalloutType.valueOf(json.str("calloutType"));
  }
}
