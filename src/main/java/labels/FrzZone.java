package labels;

/** A zone filled between two prices named by CMP_FRZ_ZONE in its colour. */
public class FrzZone extends com.melsanex.platform.ui.draw.component.shape.LabelShape
{
  public FrzZone(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.ZONE, "CMP_FRZ_ZONE", new java.awt.Color(210, 0, 0), false, true); }
  public FrzZone(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.ZONE, "CMP_FRZ_ZONE", new java.awt.Color(210, 0, 0), false, true); }
}
