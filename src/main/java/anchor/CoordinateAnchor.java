package anchor;

import app.anchor.AnchorPoint;

import com.melsanex.platform.ui.draw.Anchor;
import com.melsanex.platform.ui.draw.Figure;

/** A corner handle of a channel, tied to one of its coordinates. */
public class CoordinateAnchor extends AnchorPoint
{
  public CoordinateAnchor(Figure owner, Anchor anchor)
  {
    super(owner, anchor);
  }
}
