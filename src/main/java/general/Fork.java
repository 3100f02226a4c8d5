package general;

/** Andrews pitchfork: a median line from the first point through the middle of the other two, with parallels through them. */
public class Fork extends com.melsanex.platform.ui.draw.component.shape.GeneralShape
{
  public Fork(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.FORK, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.FORK, false); }
  public Fork(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.FORK, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.FORK, false); }
}
