package general;

/** A zone filled between two prices named by CMP_RESISTANCE_ZONE in its colour. */
public class TickConsumer extends com.melsanex.platform.ui.draw.component.shape.LabelShape
{
  public TickConsumer(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.ZONE, "CMP_RESISTANCE_ZONE", new java.awt.Color(210, 0, 0), false, true); }
  public TickConsumer(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.ZONE, "CMP_RESISTANCE_ZONE", new java.awt.Color(210, 0, 0), false, true); }
}
