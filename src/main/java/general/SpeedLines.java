package general;

/** Speed resistance lines from the first point through one and two thirds of the move. */
public class SpeedLines extends com.melsanex.platform.ui.draw.component.shape.GeneralShape
{
  public SpeedLines(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.AUTO_LINE, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.SPEED_LINES, false); }
  public SpeedLines(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.AUTO_LINE, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.SPEED_LINES, false); }
}
