package general;

/** Tirone levels: the thirds and the middle of the range between two points. */
public class TironeLevels extends com.melsanex.platform.ui.draw.component.shape.GeneralShape
{
  public TironeLevels(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.AUTO_LINE, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.TIRONE_LEVELS, false); }
  public TironeLevels(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.AUTO_LINE, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.TIRONE_LEVELS, false); }
}
