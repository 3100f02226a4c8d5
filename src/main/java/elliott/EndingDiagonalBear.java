package elliott;

/** A falling Elliott EndingDiagonal wave drawn through its turning points (0-1-2-3-4-5). */
public class EndingDiagonalBear extends com.melsanex.platform.ui.draw.component.shape.WaveShape
{
  public EndingDiagonalBear(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, new String[] { "0", "1", "2", "3", "4", "5" }, true); }
  public EndingDiagonalBear(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, new String[] { "0", "1", "2", "3", "4", "5" }, true); }
}
