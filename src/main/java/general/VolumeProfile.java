package general;

/** The volume traded at each price over the bars between two points, the busiest price outlined. */
public class VolumeProfile extends com.melsanex.platform.ui.draw.component.shape.GeneralShape
{
  public VolumeProfile(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.VOLUME_PROFILE, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.VOLUME_PROFILE, false); }
  public VolumeProfile(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.VOLUME_PROFILE, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.VOLUME_PROFILE, false); }
}
