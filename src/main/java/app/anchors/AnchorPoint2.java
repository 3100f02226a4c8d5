package app.anchors;

import app.anchor.AnchorPoint;

import com.melsanex.platform.ui.draw.Anchor;
import com.melsanex.platform.ui.draw.Figure;

/** An anchor handle of a range component: it snaps to the start of the bar it is moved over. */
public class AnchorPoint2 extends AnchorPoint
{
  public AnchorPoint2(Figure owner, Anchor anchor)
  {
    super(owner, anchor);
    setSnapToBar(true);
  }
}
