package general;

/** A zone filled between two prices named by CMP_SUPPORT_ZONE in its colour. */
public class SupportZone extends com.melsanex.platform.ui.draw.component.shape.LabelShape
{
  public SupportZone(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.ZONE, "CMP_SUPPORT_ZONE", new java.awt.Color(0, 160, 0), false, true); }
  public SupportZone(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.ZONE, "CMP_SUPPORT_ZONE", new java.awt.Color(0, 160, 0), false, true); }
}
