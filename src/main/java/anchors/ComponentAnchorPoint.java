package anchors;

import app.anchor.AnchorPoint;

import com.melsanex.platform.ui.draw.Anchor;
import com.melsanex.platform.ui.draw.Figure;

/** A free anchor handle of a component: it keeps the exact time and price it is moved to. */
public class ComponentAnchorPoint extends AnchorPoint
{
  public ComponentAnchorPoint(Figure owner, Anchor anchor)
  {
    super(owner, anchor);
  }
}
