package general;

/** Modified Schiff pitchfork: a pitchfork whose median line starts halfway between its first two points. */
public class ModifiedSchiff extends com.melsanex.platform.ui.draw.component.shape.GeneralShape
{
  public ModifiedSchiff(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.FORK, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.SCHIFF, false); }
  public ModifiedSchiff(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.FORK, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.SCHIFF, false); }
}
