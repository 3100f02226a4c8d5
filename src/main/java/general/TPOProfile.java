package general;

/** The number of bars that traded at each price (time at price) between two points. */
public class TPOProfile extends com.melsanex.platform.ui.draw.component.shape.GeneralShape
{
  public TPOProfile(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.VOLUME_PROFILE, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.TPO, false); }
  public TPOProfile(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.VOLUME_PROFILE, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.TPO, false); }
}
