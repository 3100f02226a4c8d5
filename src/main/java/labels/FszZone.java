package labels;

/** A zone filled between two prices named by CMP_FSZ_ZONE in its colour. */
public class FszZone extends com.melsanex.platform.ui.draw.component.shape.LabelShape
{
  public FszZone(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.ZONE, "CMP_FSZ_ZONE", new java.awt.Color(0, 90, 220), false, true); }
  public FszZone(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.ZONE, "CMP_FSZ_ZONE", new java.awt.Color(0, 90, 220), false, true); }
}
