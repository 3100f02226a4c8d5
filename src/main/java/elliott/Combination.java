package elliott;

/** An Elliott Combination wave drawn through its turning points (0-W-X-Y). */
public class Combination extends com.melsanex.platform.ui.draw.component.shape.WaveShape
{
  public Combination(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, new String[] { "0", "W", "X", "Y" }, false); }
  public Combination(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, new String[] { "0", "W", "X", "Y" }, false); }
}
