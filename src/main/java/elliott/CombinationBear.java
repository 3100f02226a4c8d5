package elliott;

/** A falling Elliott Combination wave drawn through its turning points (0-W-X-Y). */
public class CombinationBear extends com.melsanex.platform.ui.draw.component.shape.WaveShape
{
  public CombinationBear(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, new String[] { "0", "W", "X", "Y" }, true); }
  public CombinationBear(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, new String[] { "0", "W", "X", "Y" }, true); }
}
