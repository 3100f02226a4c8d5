package elliott;

/** A falling Elliott TripleCombination wave drawn through its turning points (0-W-X-Y-X-Z). */
public class TripleCombinationBear extends com.melsanex.platform.ui.draw.component.shape.WaveShape
{
  public TripleCombinationBear(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, new String[] { "0", "W", "X", "Y", "X", "Z" }, true); }
  public TripleCombinationBear(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, new String[] { "0", "W", "X", "Y", "X", "Z" }, true); }
}
